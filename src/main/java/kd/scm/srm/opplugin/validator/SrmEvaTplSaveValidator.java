/*
 * For each evaluation template being saved that has a scheme, loads the scheme's index rows from
 * srm_scheme and checks the template's rows with SrmBillVerifyUtil.verifyScorerEntry. This is the
 * same check the evaluation-plan validator runs on its entry_scorer rows. Each newline-separated
 * line of a failure message becomes a separate error, and templates whose scheme id is 0 are
 * skipped.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

public class SrmEvaTplSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : extendedDataEntities) {
            DynamicObject obj = rowDataEntity.getDataEntity();
            // Here the scorer rows are the template's top-level entryentity, unlike the plan bill,
            // which keeps them in entry_scorer.
            DynamicObjectCollection scorerRows = obj.getDynamicObjectCollection("entryentity");
            long schemeId = SrmCommonUtil.getPkValue(obj.getDynamicObject("scheme"));
            if (schemeId == 0) {
               continue;
            }
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
            DynamicObjectCollection indexRows = schemeObj.getDynamicObjectCollection("entryentity");
            Map<String, Object> resultMap = SrmBillVerifyUtil.verifyScorerEntry(indexRows, scorerRows);
            if (!(boolean) resultMap.get("succed")) {
                String[] messages = resultMap.get("message").toString().split("\n");
                Stream.of(messages).forEach(message -> {
                    this.addErrorMessage(rowDataEntity, message);
                });
            }
        }
    }
}
