/*
 * Keeps the input of one data-handle task as a mutable bean whose fields are reached only through
 * their getter and setter pairs. No setter checks its value, so any field may stay null.
 */
package kd.scm.common.helper.datahandle;

/**
 * Input of a purchase data-handle task: the task configuration (pbd_srmdatasetting id) and the
 * source bill it works on. Sent to the data-handle service as JSON.
 */
public class PurDataHandleArgs {
    private Long taskConfigId;
    private Long supId;
    private String sourceBillType;
    /**
     * The source bill id is kept as text, unlike the Long ids above, so callers convert it
     * themselves.
     */
    private String sourceBillId;
    private String sourceBillkey;
    /**
     * The accessors keep the spelling sourceBillResultFiled, so callers must use that same
     * spelling.
     */
    private String sourceBillResultFiled;

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public Long getSupId() {
        return supId;
    }

    public void setSupId(Long supId) {
        this.supId = supId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillkey() {
        return sourceBillkey;
    }

    public void setSourceBillkey(String sourceBillkey) {
        this.sourceBillkey = sourceBillkey;
    }

    public String getSourceBillResultFiled() {
        return sourceBillResultFiled;
    }

    public void setSourceBillResultFiled(String sourceBillResultFiled) {
        this.sourceBillResultFiled = sourceBillResultFiled;
    }
}
