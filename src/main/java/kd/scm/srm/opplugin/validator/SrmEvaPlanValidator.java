/*
 * Validates evaluation-plan bills one by one, and adds errors without stopping, so one bill can
 * collect several messages. A bill with no supplier rows or no scheme is skipped. Otherwise its
 * scheme is loaded to get its index rows, and the bill is checked for: validity dates, the finish
 * date against the bill date, the order of the evaluation period, duplicate evaluation objects,
 * supplier enable and status flags, scorer rows against the scheme, required period dates for
 * auto-score indexes, and material sub-rows under method B. Duplicate checking uses the local
 * isRepeatForEntry on bizbillno for method C and SrmCommonUtil's version on supplier otherwise.
 */
package kd.scm.srm.opplugin.validator;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

public class SrmEvaPlanValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject obj = rowDataEntity.getDataEntity();
            String evamethod = obj.getString("evamethod");
            DynamicObjectCollection supplierRows = obj.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection scorerRows = obj.getDynamicObjectCollection("entry_scorer");

            // An empty supplier entry skips every check below for this bill, including the date
            // checks.
            if (supplierRows == null || supplierRows.size() == 0) {
                continue;
            }
            long schemeId = SrmCommonUtil.getPkValue(obj.getDynamicObject("scheme"));
            // When getPkValue yields 0 the bill is skipped, because later checks need the loaded
            // scheme and its index rows.
            if (schemeId == 0) {
                continue;
            }
            // The flag is read through the scheme reference held on the bill, not from the scheme
            // loaded below.
            boolean synsupgrade = obj.getBoolean("scheme.synsupgrade"); // 级联取
            if (synsupgrade) {
                //  有效日期从维护
                Date datetimefrom = obj.getDate("datetimefrom");
                Date datetimeto = obj.getDate("datetimeto");
                if (datetimefrom == null || datetimeto == null) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请维护“有效日期从”和“有效日期至”字段。", "SrmEvaPlanValidator_10", "scm-srm-opplugin"));
                }
            }
            // One load per bill; the scheme's entryentity supplies the index rows used for scorer
            // and auto-score checks.
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
            DynamicObjectCollection indexRows = schemeObj.getDynamicObjectCollection("entryentity");

            //预计完成日期>=评估日期
            Date finishDate = obj.getDate("finishdate");
            Date billDate = obj.getDate("billdate");
            // A missing finish or bill date ends this bill's validation with continue, so the
            // duplicate, supplier, scorer and material checks are also skipped.
            if (Objects.isNull(finishDate) || Objects.isNull(billDate)) {
                continue;
            }
            // Formatting the bill date with the platform date pattern and parsing it back cuts it
            // to that pattern's precision. With a date-only pattern, a bill dated 10:30 and a
            // finish date at midnight on the same day pass. If parsing fails, the raw bill date is
            // compared.
            String date = TimeServiceHelper.formatDate(billDate);
            SimpleDateFormat sdf = new SimpleDateFormat(TimeServiceHelper.getDateFormatString());
            Date parabillDate = null;
            try {
                parabillDate = sdf.parse(date);
            } catch (ParseException e) {
                parabillDate = billDate;
            }
            if (finishDate.before(parabillDate)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("“预计完成日期”应大于等于“评估日期”。", "SrmEvaPlanValidator_11", "scm-srm-opplugin"));
            }

            //评估期间从不能大于期末。
            Date datefrom = obj.getDate("datefrom");
            Date dateto = obj.getDate("dateto");
            // Because the test is !after, equal start and end dates are also rejected, and the
            // check is skipped when either date is empty.
            if (Objects.nonNull(datefrom) && Objects.nonNull(dateto) && !dateto.after(datefrom))
            {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("评估期间至应大于评估期间从。", "SrmEvaPlanValidator_1", "scm-srm-opplugin"));
            }
            Map<String, Object> resultMap;

            // Method C treats rows as business documents keyed on bizbillno; every other method
            // keys duplicates on the supplier reference.
            if ("C".equals(evamethod)) {
                resultMap = this.isRepeatForEntry(supplierRows, "bizbillno");
            } else {
                resultMap = SrmCommonUtil.isRepeatForEntry(supplierRows, "supplier", null, null);
            }
            if (!(boolean) resultMap.get("succed")) {
                Object messageObj = resultMap.get("message");
                if (Objects.nonNull(messageObj)) {
                    // Newlines are removed so the helper's multi-line message becomes a single
                    // error after the prefix.
                    String s = messageObj.toString().replaceAll("\n", "");
                    this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("评估对象 %1",
                            "SrmEvaPlanValidator_12", "scm-srm-opplugin"), "SrmEvaPlanValidator_6", "scm-srm-opplugin", s));
                }
            }

            for (DynamicObject supplier : supplierRows) {
                String enable = supplier.getString("supplier.enable");
                String status = supplier.getString("supplier.status");
                String supllierName = supplier.getString("supplier.name");
                // Only the disabled flag "0" is rejected; any other or missing value passes.
                if (Objects.nonNull(enable) && "0".equals(enable)) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager
                                    .loadKDString("供应商 (%1) 为禁用状态，不能作为评估对象。", "SrmEvaPlanValidator_4", "scm-srm-opplugin"),
                            "SrmEvaPlanValidator_4", "scm-srm-opplugin", supllierName));
                }
                // Suppliers with status A or B are rejected; other or empty statuses pass.
                if (Objects.nonNull(status) && ("A".equals(status) || "B".equals(status))) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager
                                    .loadKDString("供应商“%1”不是“审核”状态，不能作为评估对象。", "SrmEvaPlanValidator_5", "scm-srm-opplugin"),
                            "SrmEvaPlanValidator_5", "scm-srm-opplugin", supllierName));
                }
            }
            // resultMap is reused, and each newline-separated line of a failure message becomes
            // its own error.
            resultMap = SrmBillVerifyUtil.verifyScorerEntry(indexRows, scorerRows);
            if (!(boolean) resultMap.get("succed")) {
                String[] messages = resultMap.get("message").toString().split("\n");
                Stream.of(messages).forEach(message -> {
                    this.addErrorMessage(rowDataEntity, message);
                });
            }

            //方案中有“自动评分”的类型指标，“评估期间从”和“评估期间从至”本字段必录。
            List<DynamicObject> autoScoreIndexs = indexRows.stream().map((x) -> {
                return x.getDynamicObject("index");
            }).filter((x) -> {
                return Objects.nonNull(x) ? "9".equals(x.getString("scoretype")) : false;
            }).collect(Collectors.toList());
            if (autoScoreIndexs.size() > 0) {
                Date dateform = obj.getDate("datefrom");
                Date dateto1 = obj.getDate("dateto");
                if (Objects.isNull(dateform) || Objects.isNull(dateto1)) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.
                            loadKDString("“评估方案”中有“自动评分”的类型指标，“评估期间从”和“评估期间至”信息必录，请重新填写。", "SrmEvaPlanValidator_8", "scm-srm-opplugin")
                            , "SrmEvaPlanValidator_8", "scm-srm-opplugin"));
                }
            }
            // Under method B, each supplier row with a non-blank supplier name must have at least
            // one subentryentity row. Rows without a name are not checked.
            if ("B".equals(evamethod)){
                //判断出指标与物料为一对多的时候有无物料的分录
                DynamicObjectCollection supplierEntryentitys = obj.getDynamicObjectCollection("entryentity");
                for (DynamicObject supplierEntryentity : supplierEntryentitys) {
                    DynamicObjectCollection subentryentity = supplierEntryentity.getDynamicObjectCollection("subentryentity");
                    String supplierName = supplierEntryentity.getString("supplier.name");
                    if (CollectionUtils.isEmpty(subentryentity)&&!StringUtils.isEmpty(supplierName)){
                        this.addMessage(rowDataEntity,ResManager.
                                loadResFormat(ResManager.loadKDString("请维护供应商: %1 “评估物料”信息。","SrmEvaPlanValidator_9",
                                                "scm-srm-opplugin"),
                                "SrmEvaPlanValidator_9", "scm-srm-opplugin",supplierName),ErrorLevel.Error );
                    }
                }
            }
        }
    }


    /**
     * Counts occurrences of each non-blank key1 value and lists a row number for each repeat. It
     * returns a map with succed true and an empty message when no value repeats. The counter i
     * advances only on non-blank rows, so with keys "", "A", "A" the repeat is reported as row 2,
     * not the third physical row.
     */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String key1) {
        Map<String, Object> resultMap = new HashMap();
        resultMap.put("succed", Boolean.valueOf(true));
        resultMap.put("message", "");
        boolean succed = true;
        Map<String, Integer> countMap = new HashMap();
        StringBuilder message = new StringBuilder();
        int i = 1;
        Iterator<DynamicObject> rowIterator = rows.iterator();

        while (rowIterator.hasNext()) {
            DynamicObject row = rowIterator.next();
            String key;
            key = row.getString(key1);
            if (key != null && !key.trim().equals("")) {
                Integer count = countMap.get(key);
                if (count != null) {
                    // The first and later entries use separate resource keys, and entries are
                    // appended with no separator of their own.
                    if (message.length() == 0) {
                        message.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "SrmEvaPlanValidator_13", "scm-srm-opplugin"), String.valueOf(i)));
                    } else {
                        message.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "SrmEvaPlanValidator_14", "scm-srm-opplugin"), String.valueOf(i)));
                    }

                    countMap.put(key, count.intValue() + 1);
                    succed = false;
                } else {
                    countMap.put(key, 1);
                }

                ++i;
            }
        }

        // The header and the row list are joined by a newline; the caller strips newlines before
        // showing the message.
        if (!succed) {
            resultMap.put("succed", Boolean.valueOf(false));
            resultMap.put("message", ResManager.loadKDString("行数据重复，请检查：", "SrmEvaPlanValidator_15", "scm-srm-opplugin") + "\n" + message);
        }

        return resultMap;
    }
}
