package kd.scm.srm.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;

/**
 * Decides whether the admission step of one node bill type is complete for an aptitude exam. A bill of the type
 * passes when its result field holds "1" (subclasses name the field; none means every audited bill passes).
 */
public abstract class AbstractSrmIsNodeCompleted {
    private final String entity;
    private final String resultField;

    protected AbstractSrmIsNodeCompleted(String entity, String resultField) {
        this.entity = entity;
        this.resultField = resultField;
    }

    /**
     * With category configuration: every category row (material row for category type "A") of the aptitude exam
     * has a passed bill of this type that is audited or among billNos, the bills being audited now.
     */
    public Boolean isStepCompleted(Long aptitudeId, String[] billNos) {
        List<String> auditing = Arrays.asList(billNos);
        String audited = SrmSupplierStatusEnum.AUDIT.getValue();
        Set<String> done = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, select("billno,auditstatus,entryentity.category,entryentity.material"),
                new QFilter("aptitudeno", "=", aptitudeId).toArray())) {
            if ((auditing.contains(row.getString("billno")) || audited.equals(row.getString("auditstatus"))) && isPassed(row)) {
                done.add("B" + row.getLong("entryentity.category"));
                done.add("A" + row.getLong("entryentity.material"));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("srm_aptitudeexam",
                "entryentity.categorytype,entryentity.category,entryentity.material", new QFilter("id", "=", aptitudeId).toArray())) {
            String key = "A".equals(row.getString("entryentity.categorytype")) ? "A" + row.getLong("entryentity.material")
                    : "B" + row.getLong("entryentity.category");
            // A row without category and material is no category to admit.
            if (!"A0".equals(key) && !"B0".equals(key) && !done.contains(key)) {
                return false;
            }
        }
        return true;
    }

    /** Without category configuration the bill alone decides: all its results passed. */
    public Boolean isStepCompletedWhenUnUseCategoryParam(String entity, long billId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, select("id"), new QFilter("id", "=", billId).toArray());
        return !rows.isEmpty() && rows.stream().allMatch(this::isPassed);
    }

    private String select(String fields) {
        return resultField == null ? fields : fields + "," + resultField;
    }

    private boolean isPassed(DynamicObject row) {
        return resultField == null || "1".equals(row.getString(resultField));
    }
}
