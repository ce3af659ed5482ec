// Stand-in of the platform enum: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, MainNewTabPage
}
