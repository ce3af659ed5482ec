// Stand-in of the platform class: the metadata of an app.
package kd.bos.entity;

public class AppInfo implements java.io.Serializable {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
