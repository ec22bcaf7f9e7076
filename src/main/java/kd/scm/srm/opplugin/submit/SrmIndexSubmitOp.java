/*
 * Submit plugin for index bills. It declares the header, entry and sub-entry fields to load and
 * registers SrmIndexValidator to check them. No bill data is changed here.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmIndexValidator;

/**
 * @Description:  指标 提交操作插件类
 */
public class SrmIndexSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("indexclass");
		fieldKeys.add("indextype");
		fieldKeys.add("property");
		fieldKeys.add("score");
		fieldKeys.add("entryentity1");
		fieldKeys.add("entryentity1.isgenericrule");
		fieldKeys.add("entryentity1.category");
		fieldKeys.add("entryentity1.material");
		// The subentryentity1 item, range, formula, score, veto and note fields are loaded
		// alongside the entryentity1 fields so the validator can read them.
		fieldKeys.add("subentryentity1.item1");
		fieldKeys.add("subentryentity1.accordance1");
		fieldKeys.add("subentryentity1.valuefrom1");
		fieldKeys.add("subentryentity1.valueto1");
		fieldKeys.add("subentryentity1.formula1");
		fieldKeys.add("subentryentity1.itemscore1");
		fieldKeys.add("subentryentity1.veto1");
		fieldKeys.add("subentryentity1.note1");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator is the only check this plugin adds.
		e.addValidator(new SrmIndexValidator());
	}
}
