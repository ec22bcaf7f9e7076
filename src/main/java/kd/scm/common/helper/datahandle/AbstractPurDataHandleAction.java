package kd.scm.common.helper.datahandle;

import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * One step of a purchase data-handle task. The task runner creates the action by class name
 * (public no-arg constructor) and calls execute(context); the step has failed when it throws.
 */
public abstract class AbstractPurDataHandleAction {
    protected PurDataHandleContext context;
    protected Map<String, Object> resultMap;

    public abstract void doExecute();

    /**
     * Runs the step on the context.
     */
    public void execute(PurDataHandleContext context) {
        this.context = context;
        doExecute();
    }

    /**
     * Fails the step with the result map's message.
     */
    protected void throwException() {
        throw new KDBizException(String.valueOf(resultMap.get("message")));
    }
}
