// Stand-in for the host platform: where a basedata record is referenced ("<entity>,<field>" of the first reference found).
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final Object refenceKey;

    public BaseDataCheckRefrenceResult(Object refenceKey) {
        this.refenceKey = refenceKey;
    }

    public Object getRefenceKey() {
        return refenceKey;
    }
}
