/*
 * Validation checks for admission, exit, scoring and blacklist bills. Each returns either a
 * boolean or a succed/message map whose problems are joined by newlines. Most checks query
 * existing records and read only what the caller passes in. The local result treats a blank
 * message as success, unlike SrmApproveUtil.result, which needs null.
 */
package kd.scm.srm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.scm.srm.opplugin.validator.SrmSampleExamSubmitValidator;

/**
 * 单据校验工具；结果集合含 succed、message（多条问题以换行分隔）
 */
public class SrmBillVerifyUtil {
    /**
     * Resource project under which the localized messages are looked up.
     */
    private static final String PROJECT = "scm-srm-common";

    /** 旧准入流程：节点单据 → 资质审查单上的步骤（is需要 / has已完成） */
    private static final Map<String, String> STEPS = new HashMap<>(8);

    static {
        // Both sample bills map to the same sample step, so a notice and an exam check the same
        // issample and hassample flags.
        STEPS.put("srm_sceneexam", "scene");
        STEPS.put("srm_sampleexam", "sample");
        STEPS.put("srm_samplenotify", "sample");
        STEPS.put("srm_materialexam", "material");
        STEPS.put("srm_supapprove", "approve");
    }

    /**
     * 供应商存在、已审核且未禁用
     */
    public static boolean verifySupplierId(String entity, long supplierId) {
        // Passes only for a supplier with status C and enable 1, and a missing id returns false.
        return QueryServiceHelper.exists("srm_supplier", new QFilter[]{new QFilter("id", "=", supplierId)
                .and("status", "=", "C").and("enable", "=", "1")});
    }

    /**
     * 旧准入流程：资质审查单已审核未结束，需要该单据对应的准入步骤且该步骤未完成
     */
    public static Map<String, Object> verifyAptitudeNo(String billEntity, long aptitudeId) {
        // An entity outside the map leaves step null, so only the audit-status check applies.
        String step = STEPS.get(billEntity);
        DynamicObject aptitude = QueryServiceHelper.queryOne("srm_aptitudeexam",
                "id,billno,auditstatus,isscene,issample,ismaterial,isapprove,hasscene,hassample,hasmaterial,hasapprove",
                new QFilter[]{new QFilter("id", "=", aptitudeId)});
        if (aptitude == null) {
            return result(ResManager.loadKDString("资质审查单不存在。", "SrmBillVerifyUtil_0", PROJECT));
        }
        String message = "";
        // The checks are exclusive, and the first one that fails sets the message. For example, an
        // audited exam with isscene and hasscene both true, checked for srm_sceneexam, gets the
        // step-already-completed message.
        if (!SrmSupplierStatusEnum.AUDIT.getValue().equals(aptitude.getString("auditstatus"))) {
            message = ResManager.loadKDString("资质审查单%1未审核或准入已结束。", "SrmBillVerifyUtil_1", PROJECT);
        } else if (step != null && !aptitude.getBoolean("is" + step)) {
            message = ResManager.loadKDString("资质审查单%1不需要该准入步骤。", "SrmBillVerifyUtil_2", PROJECT);
        } else if (step != null && aptitude.getBoolean("has" + step)) {
            message = ResManager.loadKDString("资质审查单%1的该准入步骤已完成。", "SrmBillVerifyUtil_3", PROJECT);
        }
        // The exam's bill number is filled into the %1 placeholder of whichever message was
        // chosen.
        message = ResManager.loadResFormat(message, "SrmBillVerifyUtil_1", PROJECT, aptitude.getString("billno"));
        return result(message);
    }

    /**
     * 组织按品类准入时：分录不能为空，每行要有品类，物料类型（A）要有物料，品类变更单要有变更后状态
     */
    public static boolean verifyCategoryEntry(String entity, DynamicObjectCollection rows, ExtendedDataEntity dataEntity) {
        // Orgs not set up for admission by category skip all entry checks.
        if (!SrmCategoryConfigUtil.isCategory(dataEntity.getDataEntity().getDynamicObject("org"))) {
            return true;
        }
        if (rows.isEmpty()) {
            return false;
        }
        // A row fails when it lacks a category, when it is of type A without a material, or when a
        // category change row has no new status. The first failing row ends the check.
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("category") == null
                    || "A".equals(row.getString("categorytype")) && row.getDynamicObject("material") == null
                    || "srm_categorychg".equals(entity) && StringUtils.isBlank(row.getString("categorystatus"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 同一供应商、同一组织已有未结束的资质审查单
     */
    public static Map<String, Object> aptitudeRepeatCheck(DynamicObject bill) {
        // Another exam counts when it has the same supplier and org and any status except E. The
        // bill's own id is excluded, so saving it again is not seen as a duplicate.
        DynamicObject other = QueryServiceHelper.queryOne("srm_aptitudeexam", "billno", new QFilter[]{
                new QFilter("supplier", "=", bill.getLong("supplier_id")).and("org", "=", bill.getLong("org_id"))
                        .and("auditstatus", "!=", "E").and("id", "!=", bill.getLong("id"))});
        // No match gives an empty message, which the local result reads as success.
        return result(other == null ? "" : ResManager.loadResFormat(ResManager.loadKDString("供应商已有进行中的资质审查单%1，不能重复准入。",
                "SrmBillVerifyUtil_5", PROJECT), "SrmBillVerifyUtil_5", PROJECT, other.getString("billno")));
    }

    /**
     * 供应商未在该组织被整体退出（没有其他已审核的整体退出单）
     */
    public static boolean quitOrgValid(DynamicObject bill) {
        // Only audited exit bills with scope 1 for the same supplier and org block the bill, and
        // the bill itself is excluded.
        return !QueryServiceHelper.exists("srm_supquit", new QFilter[]{new QFilter("supplier", "=", bill.getLong("supplier_id"))
                .and("org", "=", bill.getLong("org_id")).and("scope", "=", "1")
                .and("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue()).and("id", "!=", bill.getLong("id"))});
    }

    /**
     * 部分退出时至少有一行勾选退出且录入了退出组织
     */
    public static boolean verifyQuitOrgEntry(String entity, DynamicObjectCollection rows, String scope) {
        // Scope 1 passes without looking at rows. Otherwise an empty row list fails.
        return "1".equals(scope) || rows.stream().anyMatch(r -> r.getBoolean("isquit") && r.getDynamicObject("quitorg") != null);
    }

    /**
     * 评分人分录要有评分人和指标分类；非自动评分（9）的指标要有匹配其指标分类或指标类型的评分人
     */
    public static Map<String, Object> verifyScorerEntry(DynamicObjectCollection indexRows, DynamicObjectCollection scorerRows) {
        StringBuilder message = new StringBuilder();
        // Scorer rows are checked first, and each incomplete row is reported with its 1-based row
        // number.
        for (int i = 0; i < scorerRows.size(); i++) {
            DynamicObject row = scorerRows.get(i);
            if (row.getDynamicObject("scorer") == null || row.getDynamicObject("indexclass") == null) {
                message.append(ResManager.loadResFormat(ResManager.loadKDString("评分人分录第%1行：请录入指标分类和评分人。",
                        "SrmBillVerifyUtil_6", PROJECT), "SrmBillVerifyUtil_6", PROJECT, i + 1)).append('\n');
            }
        }
        for (int i = 0; i < indexRows.size(); i++) {
            DynamicObject index = indexRows.get(i).getDynamicObject("index");
            // Rows without an index, and indexes scored automatically, need no scorer.
            if (index == null || "9".equals(index.getString("scoretype"))) {
                continue;
            }
            long classId = index.getLong("indexclass.id");
            long typeId = index.getLong("indextype.id");
            // A scorer row matches when its indexclass id equals either the index's class id or
            // its type id. For example, an index of class 10 and type 20 is covered by a scorer
            // row whose indexclass is 20.
            boolean matched = scorerRows.stream().anyMatch(r -> r.getDynamicObject("indexclass") != null
                    && (r.getLong("indexclass.id") == classId || r.getLong("indexclass.id") == typeId));
            if (!matched) {
                message.append(ResManager.loadResFormat(ResManager.loadKDString("指标分录第%1行：指标“%2”没有分配评分人。",
                        "SrmBillVerifyUtil_7", PROJECT), "SrmBillVerifyUtil_7", PROJECT, i + 1, index.getString("name"))).append('\n');
            }
        }
        // Trimming removes the last newline, so a check that found no problems yields a blank
        // message and success.
        return result(message.toString().trim());
    }

    /**
     * 样品考察前送样通知单须经供应商确认：关联的通知单，或该资质审查单下的通知单
     */
    public static Map<String, Object> sampleNotifyHaveCfm(long aptitudeId, long notifyId) {
        // Without a linked notice, a notice under this exam whose cfmstatus is A is used. If none
        // exists, the id stays 0 and is passed on as 0.
        if (notifyId == 0L) {
            DynamicObject notify = QueryServiceHelper.queryOne("srm_samplenotify", "id", new QFilter[]{
                    new QFilter("aptitudeno", "=", aptitudeId).and("cfmstatus", "=", "A")});
            notifyId = notify == null ? 0L : notify.getLong("id");
        }
        // The confirmation check is delegated to the sample exam submit validator, and its map is
        // returned as it is.
        return new SrmSampleExamSubmitValidator().sampleNotifyHaveCfm(notifyId);
    }

    /**
     * 准入要求样品/物料考察时，每行的样品检测结果/物料试用结果须为合格（1）
     */
    public static Map<String, Object> verifyApproveEntry(DynamicObjectCollection rows, boolean issample, boolean ismaterial) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // A row can report both failures, and any result other than 1, blank included, counts
            // as failed.
            if (issample && !"1".equals(row.getString("testresult"))) {
                message.append(ResManager.loadResFormat(ResManager.loadKDString("第%1行：样品考察未合格。", "SrmBillVerifyUtil_8",
                        PROJECT), "SrmBillVerifyUtil_8", PROJECT, i + 1)).append('\n');
            }
            if (ismaterial && !"1".equals(row.getString("tryresult"))) {
                message.append(ResManager.loadResFormat(ResManager.loadKDString("第%1行：物料试用未合格。", "SrmBillVerifyUtil_9",
                        PROJECT), "SrmBillVerifyUtil_9", PROJECT, i + 1)).append('\n');
            }
        }
        return result(message.toString().trim());
    }

    /**
     * 黑名单人员：拉黑人员（人员黑名单单据本身）与关联人员分录的身份证号码是否已在人员黑名单中；
     * 解除单（blacktype 2）列的正是被解除拉黑的人员，不校验
     */
    public static Map<String, Object> blackListCheck(DynamicObject bill) {
        StringBuilder message = new StringBuilder();
        // Bills without a blacktype property are always checked, and only blacktype 2 is skipped
        // with success.
        if (bill.containsProperty("blacktype") && "2".equals(bill.getString("blacktype"))) {
            return result("");
        }
        long pk = bill.getLong("id");
        // The bill's own number is checked only on srm_blackperson bills. Other bill types check
        // only their related-person rows.
        if ("srm_blackperson".equals(bill.getDynamicObjectType().getName()) && isBlackPerson(bill.getString("number"), pk)) {
            message.append(ResManager.loadResFormat(ResManager.loadKDString("身份证号码“%1”已被拉黑。\n", "SrmBillVerifyUtil_10",
                    PROJECT), "SrmBillVerifyUtil_10", PROJECT, bill.getString("number")));
        }
        int index = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity_p")) {
            // Each related-person row is checked the same way, and its 1-based position is
            // reported.
            if (isBlackPerson(row.getString("pnumber"), pk)) {
                message.append(ResManager.loadResFormat(ResManager.loadKDString("关联人员分录：第%1行身份证号码“%2”已被拉黑。\n",
                        "SrmBillVerifyUtil_11", PROJECT), "SrmBillVerifyUtil_11", PROJECT, index, row.getString("pnumber")));
            }
            index++;
        }
        return result(message.toString());
    }

    private static boolean isBlackPerson(String number, long pk) {
        // A number counts as blacklisted when another person record with auditstatus B or C has
        // it. The bill's own id is excluded, so the bill never matches itself.
        return QueryServiceHelper.exists("srm_blackperson", new QFilter[]{new QFilter("number", "=", number)
                .and("id", "!=", pk).and(new QFilter("auditstatus", "=", "B").or("auditstatus", "=", "C"))});
    }

    private static Map<String, Object> result(String message) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // A null or blank message means success, and the message is stored unchanged.
        resultMap.put("succed", StringUtils.isBlank(message));
        resultMap.put("message", message);
        return resultMap;
    }
}
