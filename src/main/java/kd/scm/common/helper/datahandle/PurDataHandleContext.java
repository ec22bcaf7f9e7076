package kd.scm.common.helper.datahandle;

/**
 * What a data-handle action works on: the task's input args.
 */
public class PurDataHandleContext {
    private final PurDataHandleArgs inputArgs;

    public PurDataHandleContext(PurDataHandleArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public PurDataHandleArgs getInputArgs() {
        return inputArgs;
    }
}
