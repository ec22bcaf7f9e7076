/*
 * Checks SRM bill fields, gathering each problem as one line of a shared StringBuilder through
 * line() and answering through SrmCommonUtil.result, so succed is true only when no line was
 * written. The helpers has, text and rows let supRegValidator run on entities that lack a field: a
 * missing header field reads as null and a missing entry as an empty collection, so its check is
 * passed over. countTrue is also used by SrmCommonUtil.haveLeader.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Field rules of SRM bills. Problems are collected, one a line, in "message".
 */
public class SrmCommonValidator {
    /**
     * Resource project of every message in this class.
     */
    private static final String PROJECT = "scm-common";

    /**
     * The field rules of a supplier registration: name and credit code filled, phone and e-mail
     * well formed, registration and listing dates not in the future (listing not before
     * registration), share ratios 0-100 and at most 100 in all, provinces of the business scope
     * not repeated, at most one default contact and bank account, certificates not issued after
     * they expire. Fields the entity lacks are not checked.
     */
    public static Map<String, Object> supRegValidator(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        StringBuilder msg = new StringBuilder();
        if (StringUtils.isBlank(text(bill, "name"))) {
            line(msg, ResManager.loadKDString("请填写企业名称。", "SrmCommonValidator_0", PROJECT));
        }
        if (StringUtils.isBlank(text(bill, "societycreditcode"))) {
            line(msg, ResManager.loadKDString("请填写统一社会信用代码。", "SrmCommonValidator_1", PROJECT));
        }
        String phone = text(bill, "phone");
        if (StringUtils.isNotBlank(phone) && !ValidateMatchUtil.isMobileExact(phone) && !ValidateMatchUtil.isTel(phone)) {
            line(msg, ResManager.loadResFormat(ResManager.loadKDString("联系电话%1格式不正确。", "SrmCommonValidator_2", PROJECT), "SrmCommonValidator_2", PROJECT, phone));
        }
        String email = text(bill, "email");
        if (StringUtils.isNotBlank(email) && !StringUtils.isEmail(email)) {
            line(msg, ResManager.loadResFormat(ResManager.loadKDString("邮箱%1格式不正确。", "SrmCommonValidator_3", PROJECT), "SrmCommonValidator_3", PROJECT, email));
        }
        // Registration and listing dates count as in the future only when after the value
        // DateUtil.formatEndDate gives for now.
        Date today = DateUtil.formatEndDate(new Date());
        Date regdate = has(bill, "regdate") ? bill.getDate("regdate") : null;
        Date listeddate = has(bill, "listeddate") ? bill.getDate("listeddate") : null;
        // One message covers both dates, so a late registration date and a late listing date still
        // give a single line.
        if ((regdate != null && regdate.after(today)) || (listeddate != null && listeddate.after(today))) {
            line(msg, ResManager.loadKDString("注册日期和上市日期不能晚于当前日期。", "SrmCommonValidator_4", PROJECT));
        }
        // Checked only when both dates are set; before() is strict, so a listing on the
        // registration day passes.
        if (regdate != null && listeddate != null && listeddate.before(regdate)) {
            line(msg, ResManager.loadKDString("上市日期不能早于注册日期。", "SrmCommonValidator_5", PROJECT));
        }
        // The total adds every ratio, including rows already flagged, so rows of 60 and 50 each
        // pass the row check but give 110 and the sum message.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal hundred = BigDecimal.valueOf(100);
        for (DynamicObject row : rows(bill, "regstockentry")) {
            BigDecimal ratio = row.getBigDecimal("stockratio");
            total = total.add(ratio);
            // Both bounds are inclusive: 0 and 100 pass, while -1 or 100.5 give a line naming the
            // row's seq.
            if (ratio.signum() < 0 || ratio.compareTo(hundred) > 0) {
                line(msg, ResManager.loadResFormat(ResManager.loadKDString("股东信息第%1行：持股比例应在0到100之间。", "SrmCommonValidator_6", PROJECT), "SrmCommonValidator_6", PROJECT, row.getInt("seq")));
            }
        }
        if (total.compareTo(hundred) > 0) {
            line(msg, ResManager.loadKDString("股东信息的持股比例合计不能超过100。", "SrmCommonValidator_7", PROJECT));
        }
        // With only the province key this goes to the single-key SrmEvaPlanValidator check; its
        // newlines are removed so the repeat report stays one line of msg.
        Map<String, Object> repeat = SrmCommonUtil.isRepeatForEntry(rows(bill, "scopeentity"), "province", null, null);
        if (!(Boolean) repeat.get("succed")) {
            line(msg, ResManager.loadKDString("经营区域：", "SrmCommonValidator_8", PROJECT) + repeat.get("message").toString().replace("\n", ""));
        }
        // Only more than one default is an error; no default contact passes, unlike the
        // exactly-one rule of haveLeader.
        if (countTrue(rows(bill, "entry_link"), "isdefault_link") > 1) {
            line(msg, ResManager.loadKDString("联系人信息只能有一个默认联系人。", "SrmCommonValidator_9", PROJECT));
        }
        if (countTrue(rows(bill, "entry_bank"), "isdefault") > 1) {
            line(msg, ResManager.loadKDString("银行信息只能有一个默认账户。", "SrmCommonValidator_10", PROJECT));
        }
        for (DynamicObject row : rows(bill, "entry_aptitude")) {
            Date issuedate = row.getDate("issuedate");
            Date dateto = row.getDate("dateto");
            // after() is strict, so a certificate issued on its expiry day passes.
            if (issuedate != null && dateto != null && issuedate.after(dateto)) {
                line(msg, ResManager.loadResFormat(ResManager.loadKDString("资质信息第%1行：发证日期不能晚于有效期至。", "SrmCommonValidator_11", PROJECT), "SrmCommonValidator_11", PROJECT, row.getInt("seq")));
            }
        }
        return SrmCommonUtil.result(msg.length() == 0, msg.toString());
    }

    /** Every row needs the date; one line per row without it. */
    public static Map<String, Object> sampleDateValidator(DynamicObjectCollection rows, String dateField) {
        StringBuilder msg = new StringBuilder();
        if (rows != null) {
            // The row number shown is the position in the collection plus one, not the seq field
            // used by the other row messages.
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getDate(dateField) == null) {
                    line(msg, ResManager.loadResFormat(ResManager.loadKDString("第%1行：请填写日期。", "SrmCommonValidator_12", PROJECT), "SrmCommonValidator_12", PROJECT, i + 1));
                }
            }
        }
        return SrmCommonUtil.result(msg.length() == 0, msg.toString());
    }

    private static boolean has(DynamicObject bill, String field) {
        return bill.getDynamicObjectType().getProperty(field) != null;
    }

    private static String text(DynamicObject bill, String field) {
        return has(bill, field) ? bill.getString(field) : null;
    }

    /**
     * Returning an empty collection makes the loops and countTrue run zero times for an entry the
     * entity lacks.
     */
    private static DynamicObjectCollection rows(DynamicObject bill, String entry) {
        return has(bill, entry) ? bill.getDynamicObjectCollection(entry) : new DynamicObjectCollection();
    }

    /**
     * Counts the rows whose flag reads true, e.g. flags true, false, true give 2.
     */
    static int countTrue(DynamicObjectCollection rows, String flag) {
        int count = 0;
        for (DynamicObject row : rows) {
            count += row.getBoolean(flag) ? 1 : 0;
        }
        return count;
    }

    /**
     * A newline goes only between entries, so two problems give "A\nB" with no leading or trailing
     * break.
     */
    private static void line(StringBuilder msg, String text) {
        msg.append(msg.length() > 0 ? "\n" : "").append(text);
    }
}
