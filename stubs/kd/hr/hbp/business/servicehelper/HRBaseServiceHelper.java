// Stand-in of the platform class: data access on one entity, served by the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter[] {new QFilter("id", QCP.equals, pk)};
    }

    private static QFilter[] byPks(Object[] pks) {
        return new QFilter[] {new QFilter("id", QCP.in, Arrays.asList(pks))};
    }

    private static QFilter[] of(QFilter filter) {
        return filter == null ? null : new QFilter[] {filter};
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return DataStore.newObject(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        return first(DataStore.load(entityName, byPk(pk), null));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(DataStore.load(entityName, of(filter), null));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(DataStore.load(entityName, filters, null));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return DataStore.load(entityName, byPks(pks), null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return DataStore.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return DataStore.select(entityName, fields, filters, orderBy, false).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return first(DataStore.select(entityName, fields, byPk(pk), null, false));
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return first(DataStore.select(entityName, fields, filters, null, false));
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return first(DataStore.select(entityName, fields, byPk(pk), null, true));
    }

    public DynamicObject queryOriginalOne(String fields, QFilter filter) {
        return first(DataStore.select(entityName, fields, of(filter), null, true));
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalArray(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        return DataStore.select(entityName, fields, filters, orderBy, true).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return new DynamicObjectCollection(null, null, DataStore.select(entityName, fields, filters, orderBy, true));
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.load(entityName, filters, null).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(of(filter));
    }

    public int count(String entityName, QFilter[] filters) {
        return DataStore.load(entityName, filters, null).size();
    }

    public DynamicObject[] save(DynamicObject[] objects) {
        return DataStore.save(entityName, objects);
    }

    public DynamicObject[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        return save(new DynamicObject[] {object})[0];
    }

    public DynamicObject[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public Object updateOne(DynamicObject object) {
        return saveOne(object);
    }

    public void delete(Object[] pks) {
        DataStore.delete(entityName, byPks(pks));
    }

    public void deleteOne(Object pk) {
        DataStore.delete(entityName, byPk(pk));
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, filters);
    }
}
