/*
 * Stops a supplier from registering again in the wrong organisation when life-cycle management is
 * on: for each bill with an org it asks SupplierLifeCycleManagerUtil for the orgs where the
 * enterprise's other records quit or were invalidated, and reports an error unless the bill's org
 * is one of them.
 */
package kd.scm.common.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;

/**
 * With life-cycle management on, a supplier that has quit or been invalidated in some organisations
 * may register again only with one of those organisations as its audit org.
 */
public class SupplierCheckAuditOrgIsQuitOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        // With the life-cycle switch off no bill is checked.
        if (!SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager()) {
            return;
        }
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject bill = rowDataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            // A bill without an org is not checked.
            if (org == null) {
                continue;
            }
            Set<Long> quitOrgSet = SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgExcludeCurBillSet(
                    bill.getString("name"), bill.getString("societycreditcode"), bill.getPkValue());
            // An empty set means no restriction; with quit orgs {A, B}, org A passes and org C is
            // reported by name.
            if (!quitOrgSet.isEmpty() && !quitOrgSet.contains(org.getLong("id"))) {
                addErrorMessage(rowDataEntity, ResManager.loadResFormat(
                        ResManager.loadKDString("供应商未退出审核组织“%1”，不能在该组织重新注册。",
                                "SupplierCheckAuditOrgIsQuitOrgValidator_0", "scm-common"),
                        "SupplierCheckAuditOrgIsQuitOrgValidator_0", "scm-common", org.getString("name")));
            }
        }
    }
}
