// Stand-in for the pbd application's purchase data-handle service: runs the steps of a task configuration (pbd_srmdatasetting) on a bill.
package kd.scm.pbd.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.common.helper.datahandle.PurDataHandleContext;
import kd.scm.common.helper.datahandle.TaskStatusEnum;

public class PurDataHandleService {
    /** Tasks wait until the operation that dispatched them has committed (the real service runs them as background tasks). */
    private static final List<PurDataHandleArgs> PENDING = new ArrayList<>();

    public void doPurDataHandle(String json) {
        try {
            PurDataHandleArgs args = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(json, PurDataHandleArgs.class);
            synchronized (PENDING) {
                PENDING.add(args);
            }
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the waiting tasks of these bills, once the operation on them has committed. */
    public static void runPending(String entity, List<Object> pkIds) {
        dropPending(entity, pkIds).forEach(PurDataHandleService::run);
    }

    /** Takes the waiting tasks of these bills off the queue and gives them back. */
    public static List<PurDataHandleArgs> dropPending(String entity, List<Object> pkIds) {
        List<PurDataHandleArgs> due = new ArrayList<>();
        synchronized (PENDING) {
            for (PurDataHandleArgs args : new ArrayList<>(PENDING)) {
                if (entity.equals(args.getSourceBillkey()) && pkIds.stream().anyMatch(pk -> String.valueOf(pk).equals(args.getSourceBillId()))) {
                    PENDING.remove(args);
                    due.add(args);
                }
            }
        }
        return due;
    }

    /** Runs the steps in order, recording each in a pbd_schandleresult; the first failing step ends the task. */
    private static void run(PurDataHandleArgs args) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(args.getTaskConfigId(), "pbd_srmdatasetting");
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("pbd_schandleresult");
        result.set("sourcebillid", args.getSourceBillId());
        result.set("sourcebilltype", args.getSourceBillType());
        result.set("createtime", new Date());
        result.set("context", config.getString("number"));
        result.set("status", TaskStatusEnum.TASK_DOING.getValue());
        DynamicObjectCollection rows = result.getDynamicObjectCollection("entryentity");
        List<DynamicObject> steps = new ArrayList<>(config.getDynamicObjectCollection("entryentity"));
        steps.sort((a, b) -> a.getInt("seq") - b.getInt("seq"));
        for (DynamicObject step : steps) {
            DynamicObject row = rows.addNew();
            row.set("subtask", step.getString("subtask"));
            row.set("substatus", TaskStatusEnum.TASK_NOSTART.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {result});
        writeResult(args, TaskStatusEnum.TASK_DOING);
        TaskStatusEnum outcome = TaskStatusEnum.TASK_SUCCESS;
        for (int i = 0; i < steps.size(); i++) {
            DynamicObject row = rows.get(i);
            try {
                AbstractPurDataHandleAction action = (AbstractPurDataHandleAction) Class.forName(steps.get(i).getString("actionclass"))
                    .getDeclaredConstructor().newInstance();
                action.execute(new PurDataHandleContext(args));
                row.set("substatus", TaskStatusEnum.TASK_SUCCESS.getValue());
            } catch (ReflectiveOperationException | RuntimeException e) {
                LogFactory.getLog(PurDataHandleService.class).error(steps.get(i).getString("actionclass") + ": " + e.getMessage(), e);
                row.set("substatus", TaskStatusEnum.TASK_FAIL.getValue());
                row.set("detail", e.getMessage() == null ? e.toString() : e.getMessage());
                outcome = TaskStatusEnum.TASK_FAIL;
                break;
            }
        }
        result.set("status", outcome.getValue());
        SaveServiceHelper.save(new DynamicObject[] {result});
        writeResult(args, outcome);
    }

    /** Writes the task's state ("2" running, "3" failed, "4" done) to the source bill's result field. */
    private static void writeResult(PurDataHandleArgs args, TaskStatusEnum status) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.getSourceBillId(), args.getSourceBillkey());
        if (bill != null) {
            bill.set(args.getSourceBillResultFiled(), status.getValue());
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }
}
