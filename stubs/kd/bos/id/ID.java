// Stand-in of the platform class: ids from the one id counter.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    public static long genLongId() {
        return DB.genGlobalLongId();
    }
}
