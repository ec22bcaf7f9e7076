package kd.scm.srm.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BOTPUtil;

/**
 * Pushes the follow-up bills of passed aptitude exams. The old flow pushes by the exam's flags; the access node
 * services of the new flow push their own bill through {@link #pushBill(String, List)}.
 */
public class SrmAptitudeAuditBotpUtil {
    /** Exam flag -> bill it asks for. */
    private static final String[][] FLAG_BILLS = {{"isscene", "srm_sceneexam"}, {"issample", "srm_samplenotify"},
            {"issample", "srm_sampleexam"}, {"ismaterial", "srm_materialexam"}, {"isapprove", "srm_supapprove"}};

    /** Old flow: for each exam with result "0" (passed), the bills its flags ask for. */
    public void aptitudePushBill(Object[] pks) {
        for (DynamicObject exam : BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("srm_aptitudeexam"))) {
            if ("0".equals(exam.getString("examresult"))) {
                for (String[] flagBill : FLAG_BILLS) {
                    if (exam.getBoolean(flagBill[0])) {
                        pushBill(flagBill[1], Collections.singletonList(exam));
                    }
                }
            }
        }
    }

    /** Pushes a bill of the target entity from each exam that has none yet, linked through aptitudeno. */
    public static void pushBill(String targetEntity, List<DynamicObject> aptitudeExams) {
        for (DynamicObject exam : aptitudeExams) {
            if (QueryServiceHelper.exists(targetEntity, new QFilter("aptitudeno", "=", exam.getPkValue()).toArray())) {
                continue;
            }
            Map<String, Object> values = new HashMap<>(2);
            values.put("aptitudeno", exam.getPkValue());
            Map<String, Object> result = BOTPUtil.pushBill("srm_aptitudeexam", targetEntity, exam, values);
            if (!(Boolean) result.get("succed")) {
                throw new KDBizException(String.valueOf(result.get("message")));
            }
        }
    }
}
