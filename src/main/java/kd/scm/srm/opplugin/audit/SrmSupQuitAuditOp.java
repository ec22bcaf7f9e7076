/*
 * Runs the supplier quit audit. Before the transaction, the operation is cancelled if a valid bill
 * has no supplier. At the start of the transaction, each bill is removed from the category
 * library; a failure throws KDBizException, and otherwise the bill's audit status is set. At the
 * end of the transaction, each bill yields a parameter map of base supplier numbers and org
 * numbers to disable, which goes to updateEASSupStatus. The srm supplier ids collected across all
 * bills are then recomputed in one updateSupplierStatus call.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.srm.common.SrmApproveUtil;
import kd.scm.srm.common.SrmCategoryLibUtil;
import kd.scm.srm.opplugin.validator.SrmSupQuitAuditValidator;

/**
 * 供应商退出审核操作插件
 */
public class SrmSupQuitAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(SrmSupQuitAuditOp.class);

    /**
     * Fields from the first six keys are added only when absent. supplier.createorg and the org
     * keys are needed by endOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        if (! fieldKeys.contains("auditstatus")) {
            e.getFieldKeys().add("auditstatus");
        }
        if (! fieldKeys.contains("supplier")) {
            e.getFieldKeys().add("supplier");
        }
        if (! fieldKeys.contains("isquit")) {
            e.getFieldKeys().add("isquit");
        }
        if (! fieldKeys.contains("quitorg")) {
            e.getFieldKeys().add("quitorg");
        }
        if (! fieldKeys.contains("scope")) {
            e.getFieldKeys().add("scope");
        }
        if (! fieldKeys.contains("entryentity")) {
            e.getFieldKeys().add("entryentity");
        }
        e.getFieldKeys().add("supplier.createorg");
        fieldKeys.add("supplier.id");
        fieldKeys.add("supplier.name");
        fieldKeys.add("org");
        fieldKeys.add("org.id");
        fieldKeys.add("org.name");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            long supplierId = obj.getLong("supplier_id");
            ((Long)obj.getPkValue()).longValue();
            // return stops at the first bill without a supplier, and the rest are not checked.
            if (supplierId == 0L) {
                e.cancel = true;
                e.setCancelMessage(ResManager.loadKDString("供应商为空，不能进行处理。", "SrmSupQuitAuditOp_0", "scm-srm-opplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * Here a failure throws instead of setting cancel, so the exception leaves the transaction
     * callback and no later bill in the array is processed.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            Long billId = (Long)obj.getPkValue();
            // The helper returns a map with a "succed" Boolean and a "message" used in the
            // exception text.
            Map<String,Object> resultMap = SrmCategoryLibUtil.exitFromCategoryLib("srm_supquit", billId.longValue());
            if (!(Boolean)resultMap.get("succed")) {
                throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("审核操作失败，错误原因：%1", "SrmSupQuitAuditOp_1", "scm-srm-opplugin", new Object[0]), "SrmSupQuitAuditOp_1", "scm-srm-opplugin", new Object[] {resultMap.get("message")}));
            }
            obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Shared across all bills and filled only through the scope "1" branch.
        List<Long> srmSupplierPkIds = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            // param and both sets are new for each bill, so one bill's org numbers never go to
            // another bill's call.
            Map<String, Object> param = new HashMap<>();
            Set<String> numberSet = new HashSet<>();
            Set<String> orgNumber = new HashSet<>();
            Long orgId = bill.getLong("org_id");
            DynamicObject org = bill.getDynamicObject("org");
            // When the bill's supplier has no linked base supplier, numberSet stays empty.
            DynamicObject bdSupplier = bill.getDynamicObject("supplier.supplier");
            Long createOrgId = bill.getLong("supplier.createorg.id");
            if (bdSupplier != null) {
                String bdSupplierNumber = bdSupplier.getString("number");
                numberSet.add(bdSupplierNumber);
            }
            // scope 为 1 时整单退出，否则按分录中勾选的退出组织处理
            param.put("quit", "0");
            // 1.整单
            if ("1".equals(bill.getString("scope"))) {
                QFilter qFilter = new QFilter("supplier", "=", bill.getLong("supplier_id"));
                DynamicObject[] categorys = null;
                // When org_id is null, nothing is added to orgNumber or srmSupplierPkIds for this
                // bill.
                if (orgId != null) {
                    // For the root org, quit becomes "1" and no category query runs, so orgNumber
                    // stays empty.
                    if (orgId.equals(OrgUnitServiceHelper.getRootOrgId())) {
                        // 根组织退出
                        param.put("quit", "1");
                    } else {
                        List<Long> curOrgList = new ArrayList<>(10);
                        curOrgList.add(orgId);
                        // Collects the org numbers of the supplier's srm_supcategory records
                        // within the subordinate orgs of the bill org in view "02".
                        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("02", curOrgList, true);
                        qFilter.and("org.id", "in", allSubordinateOrgs);
                        categorys = BusinessDataServiceHelper.load("srm_supcategory", "org.number", new QFilter[] { qFilter });
                        if (categorys != null) {
                            Arrays.stream(categorys).forEach(info -> orgNumber.add(info.getString("org.number")));
                        }
                    }
                    // A supplier id is collected only when the bill org is the supplier's create
                    // org. At the root org it is added directly; below the root it is added only
                    // when addSrmDisableIds finds no valid category elsewhere.
                    if (orgId.equals(createOrgId) && orgId.equals(OrgUnitServiceHelper.getRootOrgId())) {
                        srmSupplierPkIds.add(Long.valueOf(bill.getLong("supplier_id")));
                    } else if (orgId.equals(createOrgId) && ! orgId.equals(OrgUnitServiceHelper.getRootOrgId())) {
                        addSrmDisableIds(orgId, Long.valueOf(bill.getLong("supplier_id")), srmSupplierPkIds);
                    }
                }
            } else {
                // 2.按分录
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
                // In entry mode, only entries with isquit ticked add their quit org number, and no
                // supplier id is collected for this bill.
                entryCol.stream().forEach(entry -> {
                    if (entry.getBoolean("isquit")) {
                        DynamicObject quitorg = entry.getDynamicObject("quitorg");
                        orgNumber.add(quitorg.getString("number"));
                    }
                });
            }
            param.put("numbers", numberSet);
            param.put("operate", "disable");
            param.put("org", orgNumber);
            // One updateEASSupStatus call per bill, with the quit flag, the numbers, the operate
            // value "disable" and the org numbers.
            SrmApproveUtil.updateEASSupStatus(param);
        }
        // 更新采方供应商整体状态
        SrmApproveUtil.updateSupplierStatus(srmSupplierPkIds);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmSupQuitAuditValidator());
    }

    /**
     * Adds supplierId only when the supplier has no VALID srm_supcategory record in any superior
     * org of orgId, or in any org at the same level in view "02". For example, if the bill org
     * sits at level 3 and the supplier is still valid under a sibling org at level 3, nothing is
     * added.
     */
    private void addSrmDisableIds(Long orgId, Long supplierId, List<Long> srmSupplierPkIds) {
        List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgId);
        QFilter structureFilter = new QFilter("org", "=", orgId).and(new QFilter("view.number", "=", "02"));
        DynamicObject orgStructure = QueryServiceHelper.queryOne("bos_org_structure", "id,org,level,view", new QFilter[] { structureFilter });
        if (Objects.nonNull(orgStructure)) {
            int level = orgStructure.getInt("level");
            List<Long> orgByLevel = OrgUnitServiceHelper.getOrgByLevel("02", level, false, false);
            // Same-level orgs are added only when a structure row for orgId exists in view "02".
            allSuperiorOrgs.addAll(orgByLevel);
        }
        if (! CollectionUtils.isEmpty(allSuperiorOrgs)) {
            // orgId is a Long, so this calls remove(Object) and removes by value, not by index.
            allSuperiorOrgs.remove(orgId);
            boolean exists = QueryServiceHelper.exists("srm_supcategory", new QFilter[] {
                    (new QFilter("org.id", "in", allSuperiorOrgs))
                            .and(new QFilter("supplier", "=", supplierId))
                            .and(new QFilter("auditstatus", "=", SrmCategoryEnum.VALID.getVal()))
            });
            if (! exists) {
                srmSupplierPkIds.add(supplierId);
            }
        }
    }
}
