// Stand-in of the platform class: whether a base-data row is referenced by rows of other entities.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final boolean refence;

    public BaseDataCheckRefrenceResult(boolean refence) {
        this.refence = refence;
    }

    public boolean isRefence() {
        return refence;
    }
}
