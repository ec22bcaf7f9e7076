package kd.scm.common.helper.datahandle;

/**
 * Status of a sub-task of a data-handle result (pbd_schandleresult.entryentity.substatus); the codes
 * match the source bill's execute result ("2" running, "3" failed, "4" completed).
 */
public enum TaskStatusEnum {
    TASK_NOSTART("1"),
    TASK_DOING("2"),
    TASK_FAIL("3"),
    TASK_SUCCESS("4");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
