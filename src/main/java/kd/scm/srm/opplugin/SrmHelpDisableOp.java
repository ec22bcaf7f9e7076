/*
 * Refuses to disable records of this entity when the operation would leave none with status "1".
 * It counts the enabled records across the whole entity and compares that count with the selected
 * records that are currently enabled.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmHelpDisableOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(SrmHelpEnableOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("status");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // Only selected rows whose status is still "1" lower the enabled count; rows that are
        // already disabled do not.
        List<ExtendedDataEntity> forbitEntities = validExtDataEntities.stream().filter(row -> "1".equals(row.getValue("status"))).collect(Collectors.toList());

        List<Long> enablePkIds = new ArrayList<>();
        // All enabled ids of the entity are read, not just those of the selected rows.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),billEntityType.getName(), "id", new QFilter[]{new QFilter("status", QCP.equals, "1")},"id")) {
            dataSet.forEach(row -> enablePkIds.add(row.getLong("id")));
        }
        // Example: with three enabled records and two of them selected, one remains and the
        // operation proceeds, but selecting all three leaves none and cancels it. When no record
        // is enabled at all, nothing is cancelled.
        if (!enablePkIds.isEmpty() && enablePkIds.size() - forbitEntities.size() < 1) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("至少保留一条启用协议。", "SrmHelpDisableOp_0", "scm-srm-opplugin", new Object[0]));
        }
    }
}
