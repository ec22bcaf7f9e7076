package kd.scm.srm.service;

/** Supplier approval step: every audited approval passes. */
public class SrmSupApproveIsNodeCompleted extends AbstractSrmIsNodeCompleted {
    public SrmSupApproveIsNodeCompleted() {
        super("srm_supapprove", null);
    }
}
