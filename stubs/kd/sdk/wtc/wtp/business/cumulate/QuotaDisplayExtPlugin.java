// Stand-in of the platform interface: the extension point that sets the scale of displayed quota.
package kd.sdk.wtc.wtp.business.cumulate;

public interface QuotaDisplayExtPlugin {
    void setUseableScale(SetScaleQuotaEvent event);
}
