package kd.scm.srm.service;

/** Sample exam step: a sample row passes with testresult "1". */
public class SrmSampleIsNodeCompleted extends AbstractSrmIsNodeCompleted {
    public SrmSampleIsNodeCompleted() {
        super("srm_sampleexam", "entryentity.testresult");
    }
}
