// Stand-in of the platform class: the size of a shown form (only the height is kept).
package kd.bos.form;

public class StyleCss implements java.io.Serializable {
    private String height;

    public void setWidth(String width) {
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
