// Stand-in of the platform class: one page of query records.
package kd.wtc.wtbs.common.model;

import java.util.List;

public class Page<T> {
    private final List<T> listRecords;

    public Page(List<T> listRecords) {
        this.listRecords = listRecords;
    }

    public List<T> getListRecords() {
        return listRecords;
    }
}
