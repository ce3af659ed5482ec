// Stand-in of the platform class: the metadata of an app.
package kd.bos.entity;

public class AppInfo implements java.io.Serializable {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
