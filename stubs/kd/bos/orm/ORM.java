// Stand-in of the platform class: ids from the one id counter.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genGlobalLongIds(count);
    }
}
