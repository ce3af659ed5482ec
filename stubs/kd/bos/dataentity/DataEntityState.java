// Stand-in of the platform class: the load state of a data object (whether it came from the database).
package kd.bos.dataentity;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
