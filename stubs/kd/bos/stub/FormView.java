// Stand-in of the platform's form view: holds the model, the page cache, the show parameter and the
// controls, and records what was shown (forms, tips, errors, confirmations, refreshed keys, visibility of
// controls) so a caller can read it back. A shown form gets a page id and a child view reachable through getView.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private static int pageSeq;
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final FormShowParameter formShowParameter;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, IFormView> views = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();

    public FormView(IDataModel model) {
        this(model, new FormShowParameter());
    }

    public FormView(IDataModel model, FormShowParameter formShowParameter) {
        this.model = model;
        this.formShowParameter = formShowParameter;
    }

    public <T extends Control> T addControl(T control) {
        controls.put(control.getKey(), control);
        return control;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pageSeq));
        }
        shownForms.add(parameter);
        // Unlike the platform, which sends the form to the client to open, this stub only records
        // the parameter and builds a child view over an empty data object of the form id.
        views.put(parameter.getPageId(), new FormView(new DataModel(new DynamicObject(parameter.getFormId())), parameter));
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Whether the control was last set visible; null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    private final List<String> confirms = new ArrayList<>();

    @Override
    public void showConfirm(String message, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmCallBackListener callBackListener) {
        // The options and callback listener are ignored, so no confirm callback ever fires here,
        // unlike the platform, which calls the listener back with the user's answer.
        confirms.add(message);
    }

    /** The entity of the form's data. */
    @Override
    public String getEntityId() {
        return model.getDataEntity().getDataEntityType().getName();
    }

    public List<String> getConfirms() {
        return confirms;
    }
}
