/*
 * Holds one label and value pair for a quota detail; detailId links it to the owning detail's id,
 * and such rows are collected in QTLineDetail's sign list.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

/**
 * 明细个性化字段（wtp_qtdetailsign 的一行）
 */
public class QTLineDetailSign {

    private long id;
    private long detailId;
    private String label;
    private String value;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
