// Stand-in of the platform class: the margins of a control's style.
package kd.bos.metadata.form;

public class Margin {
    private String top;
    private String bottom;

    public void setTop(String top) {
        this.top = top;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getTop() {
        return top;
    }

    public String getBottom() {
        return bottom;
    }
}
