/*
 * Un-audit operation plugin that overrides nothing and keeps the inherited behaviour.
 */
package kd.scm.srm.opplugin.unaudit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SrmSupplierRegUnAuditOp extends AbstractOperationServicePlugIn {
}
