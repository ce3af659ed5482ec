// Stand-in of the platform interface: a form view with its model, page cache, controls and shown forms.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener);

    String getEntityId();
}
