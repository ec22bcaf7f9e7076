/*
 * Audits enterprise blacklist bills, with the behaviour chosen by blacktype. For type "1", the
 * bill is added to the blacklist before the transaction and any blacklist bills whose sourceid is
 * this bill are auto-audited. The linked supplier may also be disabled in EAS, and the bill is
 * then either marked audited or rolled back out of both blacklists with the operation cancelled.
 * For type "2", beginOperationTransaction sets auditstatus "E" on the bill and on the source
 * blacklist bills named by sourceblackbillid, saving those sources in one call. Both events depend
 * on blacktype, supplier and sourceblackbillid being prepared by onPreparePropertys.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierUtil;
import kd.scm.srm.common.BlackEnterpriseUtil;
import kd.scm.srm.common.SrmBlackListUtil;

public class SrmBlackEnterpriseAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Also loads the entryentity_e rows and their enumber so the entries are available to the
     * audit helpers.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        if (!(fieldKeys.contains("id")))
            e.getFieldKeys().add("id");
        if (!(fieldKeys.contains("auditstatus")))
            e.getFieldKeys().add("auditstatus");
        if (!(fieldKeys.contains("supplier")))
            e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("entryentity_e");
        e.getFieldKeys().add("entryentity_e.enumber");
        e.getFieldKeys().add("blacktype");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("sourceblackbillid");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("number");
    }

    /**
     * Bills of any blacktype other than "1" pass through this step unchanged.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            String blacktype = obj.getString("blacktype");
            if ("1".equals(blacktype)) {
                long billId = SrmCommonUtil.getPkValue(obj);
                SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
                // The "succed" flag of this result, read as a Boolean, decides whether the
                // generated bills are auto-audited.
                Map<String, Object> resultMap = SrmBlackListUtil.addToBlackList("srm_blackenterprise", SrmCommonUtil.getPkValue(obj));
                if (((Boolean) resultMap.get("succed")).booleanValue()) {
                    // Finds bills generated from this one, matched by sourceid equal to this
                    // bill's id, in both the enterprise and person blacklists.
                    QFilter[] filters = {new QFilter("sourceid", "=", Long.valueOf(billId))};
                    DynamicObject[] rows = BusinessDataServiceHelper.load("srm_blackenterprise", "id", filters);
                    if (rows != null && rows.length > 0) {
                        for (DynamicObject row : rows) {
                            // Each auto-audit result replaces resultMap, so only the last row's
                            // outcome reaches the final success check.
                            resultMap = SrmCommonUtil.autoAuditOp("srm_blackenterprise", row.getLong("id"));
                        }
                    }
                    rows = BusinessDataServiceHelper.load("srm_blackperson", "id", filters);
                    if (rows != null && rows.length > 0) {
                        for (DynamicObject row : rows) {
                            resultMap = SrmCommonUtil.autoAuditOp("srm_blackperson", row.getLong("id"));
                        }
                    }
                }
                // The EAS step runs whatever the blacklist result was, but only when the bill has
                // a supplier whose supplier.id is non-zero.
                if (obj.getDynamicObject("supplier") != null && obj.getDynamicObject("supplier").getLong("supplier.id") != 0L) {
                    // The EAS disable requires both the isuseeas parameter and an existing EAS API
                    // configuration.
                    boolean isEAS = ((Boolean) SrmCommonUtil.getSrmParameter().get("isuseeas")).booleanValue();
                    if (isEAS && ApiConfigUtil.hasEASConfig()) {
                        List<DynamicObject> datas = new ArrayList<>();
                        datas.add(BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("supplier").getString("supplier.id"), EntityMetadataCache.getDataEntityType("bd_supplier")));
                        Map<String, Object> disableEasSupplier = SupplierUtil.synDisableEasSupplier(datas);
                        // When the sync reports succed as "false", its message replaces the result
                        // so the audit is cancelled below.
                        if ("false".equals(disableEasSupplier.get("succed"))) {
                            resultMap.put("succed", Boolean.FALSE);
                            resultMap.put("message", disableEasSupplier.get("message"));
                        }
                    }
                }
                // On success the bill is marked audited and its supplier is updated. On failure
                // the entries added above are removed from both blacklists, keyed by this bill's
                // id, before the whole operation is cancelled with the failure message.
                if (((Boolean) resultMap.get("succed")).booleanValue()) {
                    obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
                    BlackEnterpriseUtil.auditUpdateSup(new DynamicObject[]{obj});
                } else {
                    SrmBlackListUtil.deleteFromBlackList("srm_blackenterprise", billId);
                    SrmBlackListUtil.deleteFromBlackList("srm_blackperson", billId);
                    e.setCancelMessage(ResManager.loadResFormat(
                            ResManager.loadKDString("审核处理失败，错误原因：%1", "SrmBlackEnterpriseAuditOp_0", "scm-srm-opplugin", new Object[0]),
                            "SrmBlackEnterpriseAuditOp_0", "scm-srm-opplugin",
                            new Object[]{
                                    resultMap.get("message")
                            }));
                    e.cancel = true;
                }
            }
        }
    }

    /**
     * Handles release bills (blacktype "2") inside the transaction. The bill is set to audit
     * status "E", and its source enterprise blacklist bill is set to "E" as well.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> releaseBillIds = new ArrayList<Long>(10);
        for (DynamicObject data : dataEntities) {
            String blacktype = data.getString("blacktype");
            if ("2".equals(blacktype)) {
                String sourceblackbillid = data.getString("sourceblackbillid");
                // A blank or "0" source id is skipped, so only real source bill ids go into the
                // lookup.
                if (StringUtils.isNotBlank(sourceblackbillid) && !"0".equals(sourceblackbillid))
                    releaseBillIds.add(Long.valueOf(Long.parseLong(sourceblackbillid)));
                data.set("auditstatus", "E");
            }
        }
        // With no release ids the in-filter gets an empty list. The save runs only when at least
        // one source bill was loaded.
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("srm_blackenterprise", "id,auditstatus", new QFilter[]{
                new QFilter("id", "in", releaseBillIds)
        });
        if (sourceBills.length > 0) {
            for (DynamicObject sourceBill : sourceBills)
                sourceBill.set("auditstatus", "E");
            SaveServiceHelper.save(sourceBills);
        }
    }
}
