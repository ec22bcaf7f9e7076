// Stand-in for the host platform: the conversion report of one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    /** Why the bill was not converted; "" when it was. */
    public String getFailMessage() {
        return failMessage;
    }
}
