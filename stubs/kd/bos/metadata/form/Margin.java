// Stand-in of the platform class: the margins of a control's style (the stand-in draws nothing, so
// they are not kept).
package kd.bos.metadata.form;

public class Margin {
    public void setTop(String top) {
    }

    public void setBottom(String bottom) {
    }
}
