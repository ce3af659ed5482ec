// Stand-in of the platform's database: one in-memory store of data objects by entity name, behind
// every data call of the stand-in platform. Saves and loads copy; ids come from DB.genGlobalLongId.
// The preset rows are in place from the start and after clear(): the application's own
// (data/preset.json, shipped with the main code) and the platform's shared base data (preset.json here).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    /** The references that the code saves as plain ids ("entity.field"), with the entity each refers to, as the
     * platform's metadata knows them: a load gives such a field as the referenced row. */
    private static final Map<String, String> ID_REFERENCES = Map.of("wtp_qtlinedetail.attfilebo", "wtp_attfilebase",
        "wtp_perattperiodcut.perattperiod", "wtp_perattperiod");

    private static final String[] PRESETS = {"/data/preset.json", "/kd/bos/stub/preset.json"};

    static {
        loadPresets();
    }

    private DataStore() {
    }

    /** The stored rows of an entity, live. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> new ArrayList<>());
    }

    /** The names of the entities that have (or had) stored rows. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static synchronized void clear() {
        TABLES.clear();
        loadPresets();
    }

    /** Saves the rows of each preset file, {"entity": [row, ...]}: an object is a base-data reference, an array entry rows. */
    private static void loadPresets() {
        for (String file : PRESETS) {
            try (InputStream in = DataStore.class.getResourceAsStream(file)) {
                JSONObject tables = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                tables.forEach((entity, rows) -> save(entity,
                    ((JSONArray) rows).stream().map(DataStore::presetValue).toArray(DynamicObject[]::new)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static Object presetValue(Object value) {
        if (value instanceof JSONObject) {
            DynamicObject dy = new DynamicObject();
            ((JSONObject) value).forEach((name, v) -> dy.set(name, presetValue(v)));
            return dy;
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((JSONArray) value).forEach(v -> rows.add((DynamicObject) presetValue(v)));
            return rows;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    public static DynamicObject newObject(String entity) {
        DynamicObject dy = new DynamicObject(entity);
        dy.set("id", 0L);
        return dy;
    }

    /** Copies of the rows that match all filters, in the order given ("f1 desc, f2"). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = rows(entity).stream().filter(dy -> QFilter.testAll(filters, dy))
            .map(dy -> withReferences(entity, dy.copy())).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(comparator(orderBy));
        }
        return found;
    }

    /** The object with each reference saved as a plain id replaced by the referenced row (by the id alone if none). */
    private static DynamicObject withReferences(String entity, DynamicObject dy) {
        ID_REFERENCES.forEach((field, refEntity) -> {
            String name = field.substring(field.indexOf('.') + 1);
            Object id = dy.get(name);
            if (field.startsWith(entity.toLowerCase() + ".") && id instanceof Number
                && ((Number) id).longValue() != 0L) {
                DynamicObject ref = TABLES.getOrDefault(refEntity, new ArrayList<>()).stream()
                    .filter(row -> QFilter.compare(row.get("id"), id) == 0).findFirst().map(DynamicObject::copy)
                    .orElseGet(() -> new DynamicObject(refEntity));
                ref.set("id", id);
                dy.set(name, ref);
            }
        });
        return dy;
    }

    /** The matching rows cut to a select list: nested (entries kept as rows) or flat (one row per entry row). */
    public static List<DynamicObject> select(String entity, String select, QFilter[] filters, String orderBy,
        boolean flat) {
        List<DynamicObject> loaded = load(entity, filters, null);
        List<DynamicObject> result = new ArrayList<>();
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            result = loaded;
        } else {
            List<String[]> fields = Arrays.stream(select.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(s -> s.split("(?i)\\s+as\\s+")).collect(Collectors.toList());
            for (DynamicObject src : loaded) {
                if (flat) {
                    result.addAll(flatten(entity, src, fields));
                } else {
                    DynamicObject out = new DynamicObject(entity);
                    out.set("id", src.get("id"));
                    fields.forEach(f -> project(src, out, f[0], f.length > 1 ? f[1] : null));
                    result.add(out);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return result;
    }

    private static void project(DynamicObject src, DynamicObject out, String path, String alias) {
        if (alias != null) {
            out.set(alias, plainValue(src.get(path)));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0 || src.containsProperty(path)) {
            out.set(path, src.get(path));
            return;
        }
        String head = path.substring(0, dot);
        Object value = src.get(head);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = out.getDynamicObjectCollection(head);
            DynamicObjectCollection srcRows = (DynamicObjectCollection) value;
            for (int i = 0; i < srcRows.size(); i++) {
                if (rows.size() <= i) {
                    rows.addNew().set("id", srcRows.get(i).get("id"));
                }
                project(srcRows.get(i), rows.get(i), path.substring(dot + 1), null);
            }
        } else if (value instanceof DynamicObject) {
            DynamicObject sub = out.get(head) instanceof DynamicObject ? (DynamicObject) out.get(head)
                : new DynamicObject(((DynamicObject) value).entityName());
            sub.set("id", ((DynamicObject) value).get("id"));
            project((DynamicObject) value, sub, path.substring(dot + 1), null);
            out.set(head, sub);
        } else if (value != null && "id".equalsIgnoreCase(path.substring(dot + 1))) {
            out.set(path, value);
        } else {
            out.set(head, null);
        }
    }

    private static List<DynamicObject> flatten(String entity, DynamicObject src, List<String[]> fields) {
        // the entry is the first path prefix that holds entry rows, also through a reference (period.attperiodentry)
        String entryHead = null;
        for (String[] f : fields) {
            for (int dot = f[0].indexOf('.'); dot > 0 && entryHead == null; dot = f[0].indexOf('.', dot + 1)) {
                if (src.get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entryHead = f[0].substring(0, dot);
                }
            }
        }
        List<DynamicObject> entryRows = new ArrayList<>();
        if (entryHead == null || src.getDynamicObjectCollection(entryHead).isEmpty()) {
            entryRows.add(null);
        } else {
            entryRows.addAll(src.getDynamicObjectCollection(entryHead));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            DynamicObject row = new DynamicObject(entity);
            for (String[] f : fields) {
                Object value;
                if (entryHead != null && f[0].toLowerCase().startsWith(entryHead.toLowerCase() + ".")) {
                    value = entryRow == null ? null : entryRow.get(f[0].substring(entryHead.length() + 1));
                } else {
                    value = src.get(f[0]);
                }
                row.set(f.length > 1 ? f[1] : f[0], plainValue(value));
            }
            out.add(row);
        }
        return out;
    }

    private static Object plainValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Saves the objects: rows (and entry rows) with id 0 get a new id; their properties are written to the stored row. */
    public static synchronized DynamicObject[] save(String entity, DynamicObject[] objects) {
        List<DynamicObject> rows = rows(entity);
        for (DynamicObject dy : objects) {
            dy.entityName(entity);
            assignIds(dy);
            Object id = dy.get("id");
            DynamicObject stored = rows.stream().filter(row -> QFilter.compare(row.get("id"), id) == 0)
                .findFirst().orElse(null);
            DynamicObject copy = dy.copy();
            if (stored == null) {
                rows.add(copy);
            } else {
                // the platform writes the properties the object holds: a queried subset keeps the rest
                copy.propertyNames().forEach(name -> stored.set(name, copy.get(name)));
            }
        }
        return objects;
    }

    private static void assignIds(DynamicObject dy) {
        if (DynamicObject.toLong(dy.get("id")) == 0L) {
            dy.set("id", DB.genGlobalLongId());
        }
        for (String name : new ArrayList<>(dy.propertyNames())) {
            Object value = dy.get(name);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = rows(entity);
        int before = rows.size();
        rows.removeIf(dy -> QFilter.testAll(filters, dy));
        return before - rows.size();
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return result;
    }
}
