/*
 * Sets up the supplier registration save. It asks for the listed fields to be loaded with every
 * record. It adds two validators: the registration submit check and the check on whether the audit
 * organization is a quit organization.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.common.validator.SupplierCheckAuditOrgIsQuitOrgValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegSubmitValidator;

/**
 * 注册资料保存
 */
public class SrmSupplierRegSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("auditopinion");
		fieldKeys.add("auditstatus");
		fieldKeys.add("name");
		fieldKeys.add("societycreditcode");
		fieldKeys.add("phone");
		fieldKeys.add("linkman");
		fieldKeys.add("org");
		fieldKeys.add("curr");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SrmSupplierRegSubmitValidator());

		e.addValidator(new SupplierCheckAuditOrgIsQuitOrgValidator());
	}

}
