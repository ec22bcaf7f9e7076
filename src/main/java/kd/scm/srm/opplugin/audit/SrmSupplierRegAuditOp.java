package kd.scm.srm.opplugin.audit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 供应商档案审核引入操作事件
 */
public class SrmSupplierRegAuditOp extends AbstractOperationServicePlugIn {

}
