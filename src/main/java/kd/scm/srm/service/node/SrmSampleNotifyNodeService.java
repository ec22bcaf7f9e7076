package kd.scm.srm.service.node;

/** Access node of the sample notice: an audited notice marks the approval rows of its categories "1". */
public class SrmSampleNotifyNodeService extends AbstractSrmAccessNodeService {
}
