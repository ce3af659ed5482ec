// Stand-in of the platform class: the event before an F7 selection list opens, with the list's show parameter.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private kd.bos.dataentity.metadata.IDataEntityProperty property;
    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter,
        kd.bos.dataentity.metadata.IDataEntityProperty property) {
        this(source, formShowParameter);
        this.property = property;
    }

    /** The property of the field whose selection list opens. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }

    /** Filters added to the selection list. */
    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
