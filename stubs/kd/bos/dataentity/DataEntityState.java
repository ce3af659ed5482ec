// Stand-in of the platform class: the load state of a data object.
package kd.bos.dataentity;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
