// Stand-in for the host platform: the conversion report of one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    /** Why the bill was not converted; "" when it was. */
    public String getFailMessage() {
        return failMessage;
    }
}
