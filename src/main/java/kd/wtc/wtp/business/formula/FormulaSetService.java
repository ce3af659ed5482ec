/*
 * Builds the tree of items shown when editing a calculation formula, and the list of result items
 * a formula can write to, from stored records. For a scene code, buildCalItemByScene loads a
 * preset retrieval rule and collects its categories and fields. It turns the matching scene field
 * config records into category nodes, walking up through their parent categories, and into leaf
 * calculation items. It then sorts them by category index and rule order. In scene "1" it also
 * appends attendance items and constant parameters, adding a suffix to any name that is already
 * taken. getSlResultItemList produces result items per scene, and checkAndFillResultItem uses them
 * to seed a form model's cache when the model cannot resolve the chosen result item by itself.
 */
package kd.wtc.wtp.business.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.wtbd.common.enums.constparam.ConstParamTypeEnum;
import kd.wtc.wtp.constants.formula.FormulaConstants;

/**
 * description: 计算公式设置领域服务
 */
public class FormulaSetService implements FormulaConstants {


    /**
     * Singleton fetched from the application context; the methods below call back through
     * getInstance rather than this, so those calls go through the bean.
     */
    private static final FormulaSetService INSTANCE = WTCAppContextHelper.getBean(FormulaSetService.class);

    public static FormulaSetService getInstance(){
        return INSTANCE;
    }

    /**
     * Static and shared by every call; bound to the wtp_calelement entity, which
     * getCalElementDyList queries.
     */
    private final static HRBaseServiceHelper CALELEMENTHELPER = new HRBaseServiceHelper("wtp_calelement");


    /**
     * Returns raw rows with a fixed field list for a single caller filter;
     * excludeWithoutChildrenCategory uses it to find the children of a set of categories.
     */
    public DynamicObjectCollection getCalElementDyList(QFilter filter) {
        return CALELEMENTHELPER.queryOriginalCollection(
                "id,name,longnumber,uniquecode,number,parent,datatype",
                new QFilter[]{filter});
    }

    /**
     * Caller filters go first, then a fixed filter requiring status C and the current version is
     * appended. Null or empty varargs leave only the fixed filter. The caller chooses the selected
     * fields, so the rows contain only those columns.
     */
    public DynamicObjectCollection getAttItemDyList(String selectFields, QFilter... otherFilters) {
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(4);
        if(otherFilters != null && otherFilters.length > 0){
            filterList.addAll(Arrays.asList(otherFilters));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_attitem");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        filterList.add(filter);

        return helper.queryOriginalCollection(
                selectFields,
                filterList.toArray(new QFilter[0]));
    }

    /**
     * Same pattern as getAttItemDyList, for wtbd_constparam; the fixed filter also requires enable
     * equal to "1".
     */
    public DynamicObjectCollection getConstParamDyList(String selectFields, QFilter... otherFilters) {
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(4);
        if(otherFilters != null && otherFilters.length > 0){
            filterList.addAll(Arrays.asList(otherFilters));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_constparam");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        filter.and(new QFilter("enable", "=", "1"));
        filterList.add(filter);
        return helper.queryOriginalCollection(selectFields, filterList.toArray(new QFilter[0]));
    }

    /**
     * 过滤没有下级分类的数据
     * @param allEleCategoryList 只可传入当前节点分类
     * @return 有下级或有元素的分类
     */
    public List<DynamicObject> excludeWithoutChildrenCategory(List<DynamicObject> allEleCategoryList){
        //有子级的元素分类
        List<Long> idList = allEleCategoryList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // One query fetches every element whose parent is any of the given category ids, which
        // avoids a query per category.
        DynamicObjectCollection calElementDyList = FormulaSetService.getInstance().getCalElementDyList(new QFilter("parent","in",idList));

        // When no category has any child, the input list comes back untouched, so no category is
        // removed in that case.
        if (WTCCollections.isEmpty(calElementDyList)){
            return allEleCategoryList;
        }

        //下级或有元素的分类
        Set<Long> hasChildrenCategoryIdSet = calElementDyList.stream()
                .map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "parent")).collect(Collectors.toSet());
        //属性结果集分类始终保留
        hasChildrenCategoryIdSet.add(CALELEMENT_OF_ATTRESULT);

        //移除没有子级的分类
        Iterator<DynamicObject> iterator = allEleCategoryList.iterator();
        // Removal goes through the iterator, so the caller's list is changed in place and must be
        // modifiable; the same list object is returned. Example: categories 10 and 20, with child
        // rows whose parent is 10 only: 20 is removed unless it is the attribute result category.
        while (iterator.hasNext()){
            long id = iterator.next().getLong("id");
            if ( !hasChildrenCategoryIdSet.contains(id)){
                iterator.remove();
            }
        }

        return allEleCategoryList;
    }

    /**
     * A blank scene yields an empty list; any other scene runs the full build. The Optional
     * returned here is never empty.
     */
    public Optional<List<TreeNodeItem>> getCalItemList(String scene, DynamicObject dataEntity) {
        if (HRStringUtils.isEmpty(scene)) {
            return Optional.of(new ArrayList<>(0));
        }
        List<TreeNodeItem> treeNodeItems = buildCalItemByScene(scene, dataEntity);
        return Optional.of(treeNodeItems);
    }

    /**
     * Same build as getCalItemList but without the blank-scene guard.
     */
    public List<TreeNodeItem> initItemTree(String scene, DynamicObject dataEntity) {
        return buildCalItemByScene(scene, dataEntity);
    }

    /**
     * 根据场景构建计算项
     * @param scene 检索场景
     * @return 计算项集合
     */
    private List<TreeNodeItem> buildCalItemByScene(String scene, DynamicObject dataEntity) {
        // 加载场景编码配置
        Long sceneId = HRStringUtils.equals("1", scene) ? PRESET_RETRIEVALRULE_AE_1070_S : PRESET_RETRIEVALRULE_QE_1080_S;
        // Scene "1" selects one preset rule id and every other value selects the other. The rule's
        // entries give the categories (inputobject) and their sub-entries give the fields.
        QFilter filter = new QFilter("id", "=", sceneId);
        DynamicObject rule = new HRBaseServiceHelper("wtbd_scenerulecfg").loadDynamicObject(new QFilter[]{filter});
        // The rule record is read directly, so the preset rule with this id has to exist.
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");

        // 取得分类ID
        Set<Long> categoryIds = entries.stream().map(entry -> entry.getLong("inputobject.id")).collect(Collectors.toSet());

        // itemIds removes duplicates for node building, while sortedItemIds keeps the rule order,
        // duplicates included, for the later sort. idToDisplayNameMap holds the rule's display
        // names, which override the record names.
        Set<Long> itemIds = new HashSet<>(16);
        List<Long> sortedItemIds = new ArrayList<>(16);
        Map<Long, String> idToDisplayNameMap = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            subEntries.forEach(subEntry -> {
                long fieldId = subEntry.getLong("fieldid.id");
                // Sub-entries without a field have id 0 and are skipped; the return only leaves
                // the lambda for this sub-entry.
                if (Objects.equals(fieldId, 0L)) {
                    return;
                }
                itemIds.add(fieldId);
                sortedItemIds.add(fieldId);
                // Only non-empty display names are stored, so for a field listed twice, the last
                // non-empty name wins.
                if (HRStringUtils.isNotEmpty(subEntry.getString("fielddisplayname"))) {
                    idToDisplayNameMap.put(fieldId, subEntry.getString("fielddisplayname"));
                }
            });
        }

        // 取得scenefieldcfg
        DynamicObject[] allItems = new HRBaseServiceHelper("wtbd_scenefieldcfg").loadDynamicObjectArray(new QFilter[0]);

        // allItems, loaded with no filter, is every scene field config record; it serves as the id
        // lookup for categories, items, parents and category names.
        List<TreeNodeItem> treeNodeItems = new LinkedList<>();
        buildCalItem(allItems, categoryIds, itemIds, treeNodeItems, scene, sortedItemIds, idToDisplayNameMap);
        // 处理特殊项
        if (HRStringUtils.equals("1", scene)) {
            // Keys are ids as strings, matching TreeNodeItem parent ids. On a duplicate id the
            // first name is kept. The map supplies category names for renaming duplicated names.
            Map<String, String> idToNameMap = Arrays.stream(allItems)
                    .collect(Collectors.toMap(dy -> dy.getString("id"), dy->dy.getString("name"),(oldVal, newVal) -> oldVal));
            // Attendance items are added before constant parameters, so a constant is checked for
            // duplicate names against the attendance items as well.
            buildCalItemForAttItem(treeNodeItems, dataEntity, idToNameMap);
            buildCalItemForConstParam(treeNodeItems, dataEntity, idToNameMap);
        }
        return treeNodeItems;
    }

    /**
     * 构建常量设置作为计算项
     */
    private void buildCalItemForConstParam(List<TreeNodeItem> treeNodeItems, DynamicObject dataEntity, Map<String, String> idToNameMap) {
        // 按创建组织过滤基础数据
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("wtbd_constparam",
                WTCDynamicObjectUtils.getBaseDataId(dataEntity, "createorg"));
        // 获取到常量设置
        DynamicObjectCollection constParamList = FormulaSetService.getInstance()
                .getConstParamDyList("id,name,number,type,description", baseDataFilter);
        // 获取到命名重复的常量设置ID集合
        List<Long> nameRepeatIdList = getNameRepeatAttItemIdList(treeNodeItems, constParamList);
        // Each enabled constant of the creating organisation becomes a leaf under the
        // constant-parameter category, with a type suffix added to its name by getConstParamName.
        for (DynamicObject dy : constParamList) {
            CalItem calItem = new CalItem();
            calItem.setItemCategory("AE");
            calItem.setId(String.valueOf(dy.getLong("id")));
            calItem.setParentId(String.valueOf(FormulaConstants.CALELEMENT_CATEGORY_OF_CONSTPARAM));
            String type = dy.getString("type");
            String name = getConstParamName(type, dy.getString("name"));
            String number = dy.getString("number");
            // The parent id is always set to the constant-parameter category just above, so
            // hasParent depends only on whether that id is a key of idToNameMap.
            boolean hasParent = WTCStringUtils.isNotEmpty(calItem.getParentId()) && idToNameMap.containsKey(calItem.getParentId());
            // The duplicate check uses the raw record name, while the typed name is what gets
            // suffixed. Example: a repeated constant with number 007 becomes
            // typedName_categoryName if its category is known, otherwise typedName_007.
            calItem.setName(nameRepeatIdList.contains(dy.getLong("id")) ? (hasParent ? name + "_" + idToNameMap.get(calItem.getParentId()) : name + "_" + number) : name);
            // The unique code is the fixed prefix FM$B$wtbd_constparam$ followed by the record id.
            calItem.setUniqueCode("FM$B$wtbd_constparam$" + dy.getLong("id"));
            // The BOOLEAN check is an exact, case-sensitive match and maps to TEXT; every other
            // type is resolved by DataTypeEnum.getDataType.
            calItem.setDataType("BOOLEAN".equals(type) ? DataTypeEnum.TEXT : DataTypeEnum.getDataType(type));
            treeNodeItems.add(calItem);
        }
    }

    /**
     * 获取到包含类型名称的名称
     *
     * @param type 类型
     * @param name 名称
     * @return 组装类型的名称 文本
     */
    private String getConstParamName(String type, String name) {
        // Type codes are matched case-insensitively, and the name is put into a localized pattern
        // with its own resource key. A type matching no code returns the name unchanged.
        if(ConstParamTypeEnum.STRING.getCode().equalsIgnoreCase(type)){
            name = ResManager.loadKDString("%1$s_文本", "FormulaSetService_1", "wtc-wtp-business", name);
        }else if(ConstParamTypeEnum.NUMBER.getCode().equalsIgnoreCase(type)){
            name = ResManager.loadKDString("%1$s_数值", "FormulaSetService_2", "wtc-wtp-business", name);
        }else if(ConstParamTypeEnum.DATE.getCode().equalsIgnoreCase(type)){
            name = ResManager.loadKDString("%1$s_日期", "FormulaSetService_3", "wtc-wtp-business", name);
        }else if(ConstParamTypeEnum.BOOLEAN.getCode().equalsIgnoreCase(type)){
            name = ResManager.loadKDString("%1$s_布尔", "FormulaSetService_4", "wtc-wtp-business", name);
        }
        return name;
    }

    /**
     * 构建考勤项目作为计算项
     */
    private void buildCalItemForAttItem(List<TreeNodeItem> treeNodeItems, DynamicObject dataEntity, Map<String, String> idToNameMap) {
        // 按创建组织过滤基础数据
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("wtbd_attitem",
                WTCDynamicObjectUtils.getBaseDataId(dataEntity, "createorg"));
        // 获取到所有可用考勤项目
        DynamicObjectCollection attItemList = FormulaSetService.getInstance()
                .getAttItemDyList("id,name,number,isorginattitem,issyspreset,description", baseDataFilter);
        // 获取到命名重复的考勤项目ID集合
        List<Long> nameRepeatIdList = getNameRepeatAttItemIdList(treeNodeItems, attItemList);
        // 组装数据
        for (DynamicObject dy : attItemList) {
            // 排除预置的考勤结果项目
            long id = dy.getLong("id");
            // The preset result item is left out of the tree; getSlResultItemList offers it as the
            // only result item of scene "2".
            if (Objects.equals(id, PRESET_QT_RESULTITEM_ID)) {
                continue;
            }
            CalItem calItem = new CalItem();
            calItem.setItemCategory("AE");
            calItem.setId(String.valueOf(dy.getLong("id")));
            // The flags pick exactly one category: preset and not original goes to preset, not
            // preset goes to custom, and preset and original goes to original. Every combination
            // sets a parent.
            if (dy.getBoolean("issyspreset") && !dy.getBoolean("isorginattitem")) {
                calItem.setParentId(String.valueOf(FormulaConstants.CALELEMENT_CATEGORY_OF_PRESET_ITEM));
            } else if (!dy.getBoolean("issyspreset")) {
                calItem.setParentId(String.valueOf(FormulaConstants.CALELEMENT_CATEGORY_OF_CUSTOM_ITEM));
            } else if (dy.getBoolean("isorginattitem")) {
                calItem.setParentId(String.valueOf(FormulaConstants.CALELEMENT_CATEGORY_OF_ORIGINAL_ITEM));
            }
            String name = dy.getString("name");
            String number = dy.getString("number");
            // 1. 父级ID不为空
            // 2. 父级ID在分类中存在
            boolean hasParent = WTCStringUtils.isNotEmpty(calItem.getParentId()) && idToNameMap.containsKey(calItem.getParentId());
            // Same renaming rule as for constants, without a type suffix: repeated names get the
            // category name, or the number when the category is unknown.
            calItem.setName(nameRepeatIdList.contains(dy.getLong("id")) ? (hasParent ? name + "_" + idToNameMap.get(calItem.getParentId()) : name + "_" + number) : name);
            calItem.setUniqueCode("FM$B$wtbd_attitem$" + dy.getLong("id"));
            // Every attendance item is offered as a number.
            calItem.setDataType(DataTypeEnum.NUM);
            treeNodeItems.add(calItem);
        }
    }

    /**
     * Builds the category nodes and the rule's field items, then sorts them; attendance items and
     * constants are appended after this sort.
     */
    private void buildCalItem(DynamicObject[] allItems, Set<Long> categoryIds, Set<Long> itemIds, List<TreeNodeItem> treeNodeItems, String scene,
                              List<Long> sortedItemIds, Map<Long, String> idToDisplayNameMap) {
        // Record id to record; a later duplicate id replaces an earlier one.
        Map<Long, DynamicObject> idToDyMap = new HashMap<>();
        Arrays.stream(allItems).forEach(item -> {
            idToDyMap.put(item.getLong("id"), item);
        });
        // Scene "1" always shows the five fixed categories, even when the rule does not list them.
        // Each must be present in allItems, because buildCalItemForCategory looks every id up
        // there.
        if (HRStringUtils.equals("1", scene)) {
            // 构建默认element分类 : 属性结果集、原始字段项目、预置字段项目、自定义字段项目、常量设置
            categoryIds.add(FormulaConstants.CALELEMENT_OF_ATTRESULT);
            categoryIds.add(FormulaConstants.CALELEMENT_CATEGORY_OF_ORIGINAL_ITEM);
            categoryIds.add(FormulaConstants.CALELEMENT_CATEGORY_OF_PRESET_ITEM);
            categoryIds.add(FormulaConstants.CALELEMENT_CATEGORY_OF_CUSTOM_ITEM);
            categoryIds.add(FormulaConstants.CALELEMENT_CATEGORY_OF_CONSTPARAM);
        }
        // 包含父级分类的ID列表,用于排序
        List<Long> categoryIdsWithParent = new ArrayList<>(categoryIds);
        // categoryIdsWithParent starts as the listed categories, and the recursion appends their
        // ancestors so that every node it adds gets a sort position.
        buildCalItemForCategory(categoryIds, treeNodeItems, idToDyMap, categoryIdsWithParent);
        // Leaf items come after all category nodes in the list until the sort reorders them.
        buildCalItem(itemIds, treeNodeItems, idToDyMap, idToDisplayNameMap);
        // 重新对结果集进行排序
        sortCalItem(categoryIdsWithParent, sortedItemIds, treeNodeItems, idToDyMap);
    }

    /**
     * Each node's position is its index in the categories, ordered by their index field, followed
     * by the item ids in rule order. Example: categories A with index 2 and B with index 1, then
     * items x and y, give B=0, A=1, x=2, y=3.
     */
    private void sortCalItem(List<Long> categoryIdsWithParent, List<Long> sortedItemIds, List<TreeNodeItem> treeNodeItems, Map<Long, DynamicObject> idToDyMap) {
        List<Long> allSortIds = new ArrayList<>(10);
        // A category missing from the config map sorts as if its index were 0.
        List<Long> sortedCategoryIds = categoryIdsWithParent.stream()
                .sorted(Comparator.comparingInt(categoryId -> idToDyMap.containsKey(categoryId) ? idToDyMap.get(categoryId).getInt("index") : 0))
                .collect(Collectors.toList());
        allSortIds.addAll(sortedCategoryIds);
        allSortIds.addAll(sortedItemIds);
        Map<String, Integer> idToIndexMap = new HashMap<>(16);
        // An id listed more than once keeps its last position, because a later put overwrites the
        // earlier one; nodes whose id is not listed sort as position 0.
        for (int i = 0; i < allSortIds.size(); i++) {
            idToIndexMap.put(String.valueOf(allSortIds.get(i)), i);
        }
        // 排序
        treeNodeItems.sort(Comparator.comparingInt(node -> idToIndexMap.getOrDefault(node.getId(), 0)));
    }

    /**
     * Recursive: each category becomes a node whose unique code is its numberx. A category with a
     * parent takes the parent's numberx as item category, or an empty string when the parent is
     * not in the map, and records the parent. The next call then builds the collected parents. The
     * recursion stops when a level has only top-level categories. Every id passed in must be a key
     * of idToDyMap.
     */
    private void buildCalItemForCategory(Set<Long> categoryIds, List<TreeNodeItem> treeNodeItems, Map<Long, DynamicObject> idToDyMap, List<Long> categoryIdsWithParent) {
        // 父级分类ID
        Set<Long> parentCategoryIds = new HashSet<>();
        for (Long categoryId : categoryIds) {
            DynamicObject dy = idToDyMap.get(categoryId);
            long parentId = dy.getLong("parent.id");
            TreeNodeItem treeNodeItem = new TreeNodeItem();
            treeNodeItem.setId(String.valueOf(dy.getLong("id")));
            treeNodeItem.setName(dy.getString("name"));
            treeNodeItem.setUniqueCode(dy.getString("numberx"));
            // Parent id 0 marks a top-level category, which gets no parent id and no item
            // category.
            if (!Objects.equals(parentId, 0L)) {
                DynamicObject parent = idToDyMap.get(parentId);
                treeNodeItem.setItemCategory(parent != null ? parent.getString("numberx") : "");
                treeNodeItem.setParentId(String.valueOf(parentId));
                parentCategoryIds.add(parentId);
            }
            treeNodeItems.add(treeNodeItem);
        }
        // 如果存在父级,则递归获取父级元素
        if (!parentCategoryIds.isEmpty()) {
            // Ancestors are added to the sort list before their nodes are built, so the sort can
            // place them.
            categoryIdsWithParent.addAll(parentCategoryIds);
            buildCalItemForCategory(parentCategoryIds, treeNodeItems, idToDyMap, categoryIdsWithParent);
        }
    }

    /**
     * Each field becomes a leaf. The parent id is stored as text even when it is 0, the rule's
     * display name takes precedence over the record name, and the data type comes from the
     * record's type.
     */
    private void buildCalItem(Set<Long> itemIds, List<TreeNodeItem> treeNodeItems, Map<Long, DynamicObject> idToDyMap, Map<Long, String> idToDisplayNameMap) {
        for (Long itemId : itemIds) {
            DynamicObject dy = idToDyMap.get(itemId);
            long parentId = dy.getLong("parent.id");
            CalItem calItem = new CalItem();
            if (!Objects.equals(parentId, 0L)) {
                DynamicObject parent = idToDyMap.get(parentId);
                // The item category is the first dot-separated segment of the parent's longnumber;
                // for example, A.B.C gives A. This requires the parent record to be present in the
                // map.
                calItem.setItemCategory(parent.getString("longnumber").split("\\.")[0]);
            }
            long id = dy.getLong("id");
            calItem.setId(String.valueOf(id));
            calItem.setParentId(String.valueOf(parentId));
            calItem.setName(idToDisplayNameMap.containsKey(id) ? idToDisplayNameMap.get(id) : dy.getString("name"));
            calItem.setUniqueCode(dy.getString("uniquecode"));
            calItem.setDataType(retrievalItemTypeToCalItemType(dy.getString("type")));
            // Date items are flagged with setCheckHourMinSec(true); no other type sets this flag.
            if (DataTypeEnum.DATE.equals(calItem.getDataType())) {
                calItem.setCheckHourMinSec(true);
            }
            treeNodeItems.add(calItem);
        }
    }

    /**
     * Matching is exact and case-sensitive; for example, Date or Number fall to the default and
     * map to OBJECT.
     */
    private DataTypeEnum retrievalItemTypeToCalItemType(String type) {
        // (检索项字段类型 -> 计算项字段类型)
        // number|dynamicObject -> num;string|enum|boolean -> text;date -> date;array -> array_object;其他 -> object
        switch (type) {
            case "number":
            case "dynamicObject":
                return DataTypeEnum.NUM;
            case "string":
            case "enum":
            case "boolean":
                return DataTypeEnum.TEXT;
            case "date":
                return DataTypeEnum.DATE;
            case "array":
                return DataTypeEnum.ARRAY_OBJECT;
            default:
                return DataTypeEnum.OBJECT;
        }
    }

    /**
     * 获取到考勤项目集合中命名重复的考勤项目
     *
     * @param attItemList 考勤项目列表
     * @return 命名重复的考勤项目列表
     */
    @Deprecated
    public List<Long> getNameRepeatAttItem(DynamicObjectCollection attItemList) {
        // With no tree nodes, only repeats within the given list are reported.
        return getNameRepeatAttItemIdList(Collections.emptyList(), attItemList);
    }

    /**
     * 获取到考勤项目+计算要素集合中命名重复的考勤项目
     *
     * @param attItemList 考勤项目列表
     * @return 命名重复的考勤项目列表
     */
    public List<Long> getNameRepeatAttItemIdList(List<TreeNodeItem> treeNodeItems, DynamicObjectCollection attItemList) {

        // The set starts with the names already in the tree, and each record's name is added after
        // it is checked. A record is reported when its name is in the tree or appeared earlier in
        // the list. Example: tree has A, records A(1), B(2), B(3) give [1, 3].
        Set<String> nameSet = treeNodeItems.stream().map(Item::getName).collect(Collectors.toSet());

        List<Long> attItemIdList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject attItem : attItemList) {
            String name = attItem.getString("name");
            if (nameSet.contains(name)) {
                attItemIdList.add(attItem.getLong("id"));
            }
            nameSet.add(name);
        }
        return attItemIdList;
    }

    /**
     * Scene "1" offers every enabled attendance item as a numeric result with length 19 and scale
     * 6. Scene "2" offers only the preset result item. Any other scene, or a null query result in
     * scene "1", gives an empty Optional.
     */
    public Optional<List<ResultItem>> getSlResultItemList(String scene) {
        // 获取到结果项数据集合
        if (HRStringUtils.equals("1", scene)) {
            // 获取到可用的考勤项目
            QFilter filter = new QFilter("enable", "=", "1");
            DynamicObjectCollection slDyList = FormulaSetService.getInstance()
                    .getAttItemDyList("id,name,number,isorginattitem,issyspreset,description",  filter);
            if (Objects.nonNull(slDyList)) {
                List<ResultItem> resultItems = new ArrayList<>(slDyList.size());
                for (DynamicObject item : slDyList) {
                    ResultItem resultItem = new ResultItem();
                    resultItem.setItemCategory("wtbd_attitem");
                    resultItem.setId(String.valueOf(item.getLong("id")));
                    resultItem.setName(item.getString("name"));
                    resultItem.setUniqueCode("FM$B$wtbd_attitem$" + item.getLong("id"));
                    resultItem.setDataType(DataTypeEnum.NUM);
                    resultItem.setEntityNumber("wtbd_attitem");
                    resultItem.setDataLength(19);
                    resultItem.setScale(6);
                    resultItems.add(resultItem);
                }
                return Optional.of(resultItems);
            }
        } else if (HRStringUtils.equals("2", scene)) {
            // 过滤条件为考勤结果
            QFilter filter = new QFilter("boid", "in", Lists.newArrayList(PRESET_QT_RESULTITEM_ID));
            // Only the first matching row is used, and only for its name; the id is the preset
            // constant, and the unique code and array type are fixed.
            List<ResultItem> resultItems = new ArrayList<>(1);
            DynamicObjectCollection slDyList = FormulaSetService.getInstance()
                    .getAttItemDyList("id,name,number,isorginattitem,issyspreset,description", filter);
            if (WTCCollections.isNotEmpty(slDyList)) {
                DynamicObject qtAttItem = slDyList.get(0);
                ResultItem resultItem = new ResultItem();
                resultItem.setItemCategory("wtbd_attitem");
                resultItem.setId( String.valueOf(PRESET_QT_RESULTITEM_ID));
                resultItem.setName(qtAttItem.getString("name"));
                resultItem.setUniqueCode("FM$A$A$3101_S");
                resultItem.setDataType(DataTypeEnum.ARRAY_OBJECT);
                resultItems.add(resultItem);
            }
            return Optional.of(resultItems);
        }
        return Optional.empty();
    }

    /**
     * 校验并且填充结果项
     */
    public void checkAndFillResultItem(IDataModel model, long attItemId, String scene) {
        // An id of 0 means no result item, so the model is left unchanged.
        if (Objects.equals(0L, attItemId)) {
            return;
        }
        // If the model can resolve the id by itself, the reference is filled in and nothing more
        // is needed.
        model.setValue("resultitem", attItemId);
        // 当前单据缓存不存在这条数据
        DynamicObject resultItemDy = model.getDataEntity().getDynamicObject("resultitem");
        if (null != resultItemDy) {
            return;
        }
        // 参数不存在这条数据
        Map<String, DynamicObject> dyMap = getResultItemDyMap(model, getSlResultItemList(scene).orElseGet(Collections::emptyList));
        // Otherwise, records are built in memory for the scene's result items. The one matching
        // the id is put into the DataEntityCacheManager for the result item's entity type, and the
        // value is set again so the model can resolve it from there. An id not offered by the
        // scene leaves the reference unresolved.
        BasedataProp property = (BasedataProp)model.getProperty("resultitem");
        IDataEntityType dynamicObjectType = property.getComplexType();
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dynamicObjectType);
        if (dyMap.containsKey(String.valueOf(attItemId))) {
            cacheManager.put(new Object[]{dyMap.get(String.valueOf(attItemId))});
            model.setValue("resultitem", attItemId);
        }
    }

    /**
     * 构建结果项ID与动态对象的映射
     */
    private Map<String, DynamicObject> getResultItemDyMap(IDataModel model, List<ResultItem> resultItems) {
        // With no result items the map is empty, so the caller's containsKey check fails and
        // nothing is cached.
        if (WTCCollections.isEmpty(resultItems)) {
            return Collections.emptyMap();
        }
        BasedataProp property = (BasedataProp)model.getProperty("resultitem");
        IDataEntityType dynamicObjectType = property.getComplexType();
        Map<String,DynamicObject>dyMap=new HashMap<>(resultItems.size());
        resultItems.forEach(resultItem -> {
            String uniqueCode = resultItem.getUniqueCode();
            // Items with an empty unique code or the code "0" are skipped. Keys are the item id
            // strings, which match String.valueOf(attItemId) in checkAndFillResultItem.
            if (HRStringUtils.isNotEmpty(uniqueCode) && !"0".equals(uniqueCode)) {
                String id = resultItem.getId();
                DynamicObject data = new DynamicObject((DynamicObjectType)dynamicObjectType);
                data.set("id", id);
                data.set("name", resultItem.getName());
                data.set("itemcategory", resultItem.getItemCategory());
                data.set("number", uniqueCode);
                data.set("uniquecode", uniqueCode);
                data.set("datatype", resultItem.getDataType().name());
                data.set("datalength", resultItem.getDataLength());
                data.set("scale", resultItem.getScale());
                // The proportion flag is stored as "1" or "0".
                data.set("issubsectionitem", resultItem.isCalProportionItem() ? "1" : "0");
                data.set("entitynumber", resultItem.getEntityNumber());
                data.set("propertyfield", resultItem.getPropertyField());
                // The entity state is marked as coming from the database, as a loaded base data
                // record would be, rather than as a newly created one.
                data.getDataEntityState().setFromDatabase(true);
                dyMap.put(id, data);
            }
        });
        return dyMap;
    }
}
