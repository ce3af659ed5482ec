// Stand-in of the platform interface: entry-row operations of a form model.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    void setEntryCurrentRowIndex(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);
}
