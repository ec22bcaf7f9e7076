/*
 * Checks access nodes on aptitude exam bills, but adds SrmAptitudeExamNodeValidator only when
 * SrmCommonUtil reports the new access flow as enabled. Otherwise this plugin adds no validator at
 * all.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.opplugin.validator.SrmAptitudeExamNodeValidator;

/**
 * 功能描述：资质审查单准入节点校验，仅在启用新准入流程时生效
 */
public class SrmAptitudeExamNodeOp extends AbstractOperationServicePlugIn {

    public SrmAptitudeExamNodeOp() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("entertype");
        // The key is built as entry name, a dot, then field name, which addresses a field inside
        // the entry rows.
        fieldKeys.add(SrmConstant.ENTRY_NODE + "." + SrmConstant.ACCESS_NODE);
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if(enableNewAccessFlow){
            e.addValidator(new SrmAptitudeExamNodeValidator());
        }
    }
}
