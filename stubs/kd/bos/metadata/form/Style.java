// Stand-in of the platform class: the style of a control (the stand-in draws nothing, so it is not kept).
package kd.bos.metadata.form;

public class Style {
    public void setMargin(Margin margin) {
    }
}
