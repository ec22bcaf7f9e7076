/*
 * Runs before the operation's transaction and pushes each bill that passed validation into an
 * "srm_supchange" bill through SrmSupChgUtil. onPreparePropertys adds supplier, partner, scope,
 * date and stock fields so they are loaded on the entities the push reads. Validators registered
 * in onAddValidators decide which bills appear in getValidExtDataEntities.
 */
package kd.scm.srm.opplugin.botp;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.SrmSupChgUtil;
import kd.scm.srm.opplugin.validator.SrmSupChgFilterValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegValidator;

public class SrmSupplierChgBotpOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("supplier");
        fieldKeys.add("bizpartner");
        fieldKeys.add("scopeentity");
        fieldKeys.add("scopeentity.province");
        fieldKeys.add("listeddate");
        fieldKeys.add("regdate");
        fieldKeys.add("regstockentry");
        fieldKeys.add("regstockentry.stockratio");
    }

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            Map<String, Object> resultMap = SrmSupChgUtil.pushSupChgBill(extendedDataEntity.getDataEntity(), "srm_supchange", "2");
            // The result map must hold a boolean "succed" and a "message". A failing push cancels
            // the operation, but the loop goes on, so the last failing bill's message is the one
            // shown.
            if (!(boolean) resultMap.get("succed")) {
                e.setCancel(true);
                e.setCancelMessage(resultMap.get("message").toString());
            }
        }

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Bills rejected by either validator are left out of the valid entities, so no change bill
		// is pushed for them.
		e.addValidator(new SrmSupplierRegValidator());
		e.addValidator(new SrmSupChgFilterValidator());
	}
}
