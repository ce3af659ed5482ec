// Stand-in of the platform class: the load state of a data object; nothing reads it back here, so
// nothing is kept.
package kd.bos.dataentity;

public class DataEntityState implements java.io.Serializable {
    public void setFromDatabase(boolean fromDatabase) {
    }
}
