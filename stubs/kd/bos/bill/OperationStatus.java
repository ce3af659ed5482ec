// Stand-in of the platform enum: the status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    EDIT, VIEW
}
