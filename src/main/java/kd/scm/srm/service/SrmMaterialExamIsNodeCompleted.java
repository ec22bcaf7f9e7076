package kd.scm.srm.service;

/** Material exam step: a bill passes with tryresult "1". */
public class SrmMaterialExamIsNodeCompleted extends AbstractSrmIsNodeCompleted {
    public SrmMaterialExamIsNodeCompleted() {
        super("srm_materialexam", "tryresult");
    }
}
