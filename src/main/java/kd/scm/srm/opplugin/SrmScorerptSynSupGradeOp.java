/*
 * Turns score reports into supplier grade records and synchronizes them to basic data, covering
 * only reports whose scheme has synsupgrade enabled. When ECServiceSwitch is open, the report ids
 * go to a transaction service. Otherwise the built records are sent directly to the pbd service.
 * If no report qualifies, only a log line is written.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * srm-评估报告同步供应商评级分数
 */
public class SrmScorerptSynSupGradeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys cover every value read below, including the nested ids of category, supplier,
        // org and auditgrade.
        e.getFieldKeys().add("datetimefrom");
        e.getFieldKeys().add("datetimeto");
        e.getFieldKeys().add("auditgrade");
        e.getFieldKeys().add("category");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("scheme");
        e.getFieldKeys().add("id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        ArrayList<HashMap<String, Object>> supplierGradeModels = new ArrayList<>();
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {

            DynamicObject scheme = dataEntity.getDynamicObject("scheme");
            // Reports without a scheme are skipped and add neither an id nor a record.
            if (Objects.isNull(scheme))
                continue;
            Boolean synsupgrade = scheme.getBoolean("synsupgrade");
            if (!synsupgrade)
                continue;
            HashMap<String, Object> supplierGradeModel = new HashMap<>(12);
            long id = dataEntity.getLong("id");
            ids.add(id);
            // Reference fields are read as their ids; an unset reference yields 0 here.
            long category = dataEntity.getLong("category.id");
            long supplier = dataEntity.getLong("supplier.id");
            long org = dataEntity.getLong("org.id");
            long calgrade = dataEntity.getLong("auditgrade.id");
            Date datetimefrom = dataEntity.getDate("datetimefrom");
            Date datetimeto = dataEntity.getDate("datetimeto");
            String billno = dataEntity.getString("billno");
            // Each record uses sourcetype "B" with the report's bill number as the source. The
            // report org serves as both create org and use org.
            supplierGradeModel.put("sourcetype", "B");
            supplierGradeModel.put("source", billno);
            supplierGradeModel.put("category_id", category);
            supplierGradeModel.put("bdsupplier_id", supplier);
            supplierGradeModel.put("createorg_id", org);
            supplierGradeModel.put("useorg_id", org);
            supplierGradeModel.put("evagrade_id", calgrade);
            supplierGradeModel.put("datetimefrom", datetimefrom);
            supplierGradeModel.put("datetimeto", datetimeto);
            supplierGradeModels.add(supplierGradeModel);
        }
        if (supplierGradeModels.size() > 0) {
            // On this path only the collected report ids are passed, as businesskeys; the built
            // record maps are not sent.
            if (ECServiceSwitch.isOpened()) {
                CommonParam commonParam = new CommonParam();
                commonParam.put("businesskeys", ids);
                ECServiceHelper.execute("srm_supgrade_syn", " bd_suppliergrade_syn", "scm","srm","SupplierGradeService",commonParam);

            } else {
                // Sends the whole record list in one call. A result with success false is only
                // logged with its message, and no exception is thrown.
                HashMap<String, Object> result = (HashMap)DispatchServiceHelper.invokeBizService("bd", "pbd",
                        "PbdSupplierGradeService", "synchroSupplierGrade", new Object[]{supplierGradeModels});
                if (!((Boolean)result.get("success"))) {
                    if (Objects.nonNull(result.get("message"))) {
                        BizLog.log("SrmScorerptSynSupGradeOp" + result.get("message").toString());
                    }
                }
            }

        } else {
            BizLog.log("SrmScorerptSynSupGradeOp  supplierGradeModels is null");
        }
    }

}
