/*
 * Validates a group evaluation plan bill and adds an error to the bill for each rule it breaks, so
 * one bill can collect several messages. It first checks the evaluation-organization entries for
 * presence, duplicate orgs and missing org or person. Unless avgcal is set, it also checks that
 * their weights sum to exactly 100. For type "2" it checks the supplier rows and then, when a
 * scheme is set and both finish and bill dates exist, loads that scheme. With the scheme it checks
 * the dates, duplicate or unusable suppliers, scorer rows against the scheme's index rows, the
 * period needed by score type "9" indexes, and material subentries under method "B". For type "4"
 * it only requires the evaluation-object entry.
 */
package kd.scm.srm.opplugin.validator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

/**
 * 集团评估方案提交
 *
 */
public class SrmGroupEvaPlanSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Each bill is checked on its own, and every failed rule adds its own message to that
        // bill's entity.
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject obj = rowDataEntity.getDataEntity();
            //供应商分录集合
            DynamicObjectCollection supplierRows = obj.getDynamicObjectCollection("entryentity");
            //评分人评分项集合
            DynamicObjectCollection scorerRows = obj.getDynamicObjectCollection("entry_scorer");
            //评估组织集合
            DynamicObjectCollection orgEntry = obj.getDynamicObjectCollection("entryentity1");
            if (orgEntry == null || orgEntry.size() == 0) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写评估组织和评估负责人。", "SrmGroupEvaPlanSubmitValidator_0", "scm-srm-opplugin", new Object[0]));
            } else {
                // Org ids already seen in this bill. The first repeated org adds the duplicate
                // error once, and the break then stops the scan, so rows after it get no missing
                // org or person check.
                Set<Long> evaOrgIdSet = new HashSet<>(16);
                for (DynamicObject entryRow : orgEntry) {
                    DynamicObject evaorg = entryRow.getDynamicObject("evaorg");
                    DynamicObject evaperson = entryRow.getDynamicObject("evaperson");
                    if (evaorg != null) {
                        long orgId = evaorg.getLong("id");
                        if (evaOrgIdSet.contains(orgId)) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("评估组织存在重复项，请修改。", "SrmGroupEvaPlanSubmitValidator_3", "scm-srm-opplugin", new Object[0]));
                            break;
                        }
                        evaOrgIdSet.add(orgId);
                    }
                    // Each incomplete row adds the same message again, so three rows without a
                    // person give three identical errors.
                    if (evaorg == null || evaperson == null) {
                        this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写评估组织和评估负责人。", "SrmGroupEvaPlanSubmitValidator_0", "scm-srm-opplugin", new Object[0]));
                    }
                }
            }
            // Weights are summed only when avgcal is false. compareTo ignores scale, so 100 and
            // 100.00 both pass; for example 60 + 40 passes while 60 + 30 is reported.
            boolean avgcal = obj.getBoolean("avgcal");
            if (!avgcal) {
                BigDecimal allWeight = BigDecimal.ZERO;
                for (DynamicObject orgRow : orgEntry) {
                    BigDecimal orgweight = orgRow.getBigDecimal("orgweight");
                    allWeight = allWeight.add(orgweight);
                }
                if (allWeight.compareTo(new BigDecimal(100)) != 0) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("各评估组织权重加和需要等于100%。", "SrmGroupEvaPlanSubmitValidator_2", "scm-srm-opplugin", new Object[0]));
                }
            }
            // Only types "2" and "4" get further checks; any other type is finished after the org
            // and weight checks.
            String type = obj.getString("type");
            if (type.equals("2")) {
                if (supplierRows == null || supplierRows.size() == 0) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写供应商分录的供应商。", "SrmGroupEvaPlanSubmitValidator_1", "scm-srm-opplugin", new Object[0]));
                } else {
                    for (DynamicObject entryRow : supplierRows) {
                        DynamicObject supplier = entryRow.getDynamicObject("supplier");
                        if (supplier == null) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写供应商分录的供应商。", "SrmGroupEvaPlanSubmitValidator_1", "scm-srm-opplugin", new Object[0]));
                        }
                    }
                }
                // When schemeId is 0, everything in this block is skipped, including the date,
                // duplicate-supplier, supplier-status and scorer checks.
                long schemeId = SrmCommonUtil.getPkValue(obj.getDynamicObject("scheme"));
                if (schemeId != 0) {
                    DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
                    DynamicObjectCollection indexRows = schemeObj.getDynamicObjectCollection("entryentity");
                    Date finishDate = obj.getDate("finishdate");
                    Date billDate = obj.getDate("billdate");
                    // All remaining type "2" checks, including the period and supplier-status
                    // checks, run only when both finish date and bill date are set.
                    if (!Objects.isNull(finishDate) && !Objects.isNull(billDate)) {
                        // Formatting the bill date and parsing it back with the same pattern drops
                        // whatever the pattern does not carry, such as time of day if it holds
                        // none. If parsing fails, the raw bill date is used instead.
                        String date = TimeServiceHelper.formatDate(billDate);
                        SimpleDateFormat sdf = new SimpleDateFormat(TimeServiceHelper.getDateFormatString());
                        Date parabillDate = null;
                        try {
                            parabillDate = sdf.parse(date);
                        } catch (ParseException e) {
                            parabillDate = billDate;
                        }
                        // before is strict, so a finish date equal to the parsed bill date passes.
                        if (finishDate.before(parabillDate)) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("要求完成日期 应大于等于 评估日期。", "SrmGroupEvaPlanSubmitValidator_5", "scm-srm-opplugin", new Object[0]));
                        }
                        Date datefrom = obj.getDate("datefrom");
                        Date dateto = obj.getDate("dateto");
                        // !after means equal dates fail, so a period that starts and ends on the
                        // same instant is rejected.
                        if (Objects.nonNull(datefrom) && Objects.nonNull(dateto) && !dateto.after(datefrom)) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("评估期间至应大于评估期间从。", "SrmGroupEvaPlanSubmitValidator_6", "scm-srm-opplugin", new Object[0]));
                        }
                        Date datetimefrom = obj.getDate("datetimefrom");
                        Date datetimeto = obj.getDate("datetimeto");
                        if (Objects.nonNull(datetimefrom) && Objects.nonNull(datetimeto) && !datetimeto.after(datetimefrom)) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("“有效日期至”应大于“有效日期从”。", "SrmGroupEvaPlanSubmitValidator_4", "scm-srm-opplugin", new Object[0]));
                        }
                        // The helper's result map is read through its "succed" and "message" keys.
                        // Newlines are stripped from the message so every duplicate fits into one
                        // error.
                        Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(supplierRows, "supplier", null, null);
                        if (!(Boolean) resultMap.get("succed")) {
                            Object messageObj = resultMap.get("message");
                            if (Objects.nonNull(messageObj)) {
                                String s = messageObj.toString().replaceAll("\n", "");
                                this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("评估对象 %1", "SrmGroupEvaPlanSubmitValidator_7", "scm-srm-opplugin", new Object[0]), "SrmEvaPlanValidator_6", "scm-srm-opplugin", new Object[]{s}));
                            }
                        }
                        // Supplier fields are read through the reference by dotted paths. An
                        // enable value of "0" or a status of "A" or "B" each add an error, so one
                        // supplier can add two.
                        for (DynamicObject supplier : supplierRows) {
                            String enable = supplier.getString("supplier.enable");
                            String status = supplier.getString("supplier.status");
                            String supllierName = supplier.getString("supplier.name");
                            if (Objects.nonNull(enable) && "0".equals(enable)) {
                                this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("供应商 (%1) 为禁用状态，不能作为评估对象。", "SrmGroupEvaPlanSubmitValidator_8", "scm-srm-opplugin", new Object[0]), "SrmEvaPlanValidator_4", "scm-srm-opplugin", new Object[]{supllierName}));
                            }
                            if (Objects.nonNull(status) && ("A".equals(status) || "B".equals(status))) {
                                this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("供应商“%1”不是“审核”状态，不能作为评估对象。", "SrmGroupEvaPlanSubmitValidator_9", "scm-srm-opplugin", new Object[0]), "SrmEvaPlanValidator_5", "scm-srm-opplugin", new Object[]{supllierName}));
                            }
                        }
                        // resultMap is reused here. The message is split on newlines so that each
                        // problem becomes its own error line.
                        resultMap = SrmBillVerifyUtil.verifyScorerEntry(indexRows, scorerRows);
                        if (!(Boolean) resultMap.get("succed")) {
                            String[] messages = resultMap.get("message").toString().split("\n");
                            Stream.of(messages).forEach((message) -> {
                                this.addErrorMessage(rowDataEntity, message);
                            });
                        }
                        // Rows with no index are dropped by the null check before the score type
                        // is compared with "9".
                        List<DynamicObject> autoScoreIndexs = indexRows.stream().map((x) -> {
                            return x.getDynamicObject("index");
                        }).filter((x) -> {
                            return Objects.nonNull(x) ? "9".equals(x.getString("scoretype")) : false;
                        }).collect(Collectors.toList());
                        // Only the presence of both period dates is checked here; their order was
                        // already checked above.
                        if (autoScoreIndexs.size() > 0) {
                            Date dateform = obj.getDate("datefrom");
                            Date dateto1 = obj.getDate("dateto");
                            if (Objects.isNull(dateform) || Objects.isNull(dateto1)) {
                                this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("“评估方案”中有“自动评分”的类型指标，“评估期间从”和“评估期间至”信息必录，请重新填写。", "SrmGroupEvaPlanSubmitValidator_10", "scm-srm-opplugin", new Object[0]), "SrmEvaPlanValidator_8", "scm-srm-opplugin", new Object[0]));
                            }
                        }
                        String evamethod = obj.getString("evamethod");
                        // Under method "B", each supplier row that has a supplier name but no
                        // subentryentity rows gets an error-level message. Rows without a name are
                        // skipped, because the missing supplier was already reported above.
                        if ("B".equals(evamethod)) {
                            DynamicObjectCollection supplierEntryentitys = obj.getDynamicObjectCollection("entryentity");
                            for (DynamicObject supplierEntryentity : supplierEntryentitys) {
                                DynamicObjectCollection subentryentity = supplierEntryentity.getDynamicObjectCollection("subentryentity");
                                String supplierName = supplierEntryentity.getString("supplier.name");
                                if (CollectionUtils.isEmpty(subentryentity) && !StringUtils.isEmpty(supplierName)) {
                                    this.addMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("请维护供应商: %1 “评估物料”信息。", "SrmGroupEvaPlanSubmitValidator_11", "scm-srm-opplugin", new Object[0]), "SrmEvaPlanValidator_9", "scm-srm-opplugin", new Object[]{supplierName}), ErrorLevel.Error);
                                }
                            }
                        }
                    }
                }
            } else if ("4".equals(type)) {
                // Type "4" checks its evasupentry collection instead of the supplier entry, and
                // only for emptiness.
                DynamicObjectCollection evasupentry = obj.getDynamicObjectCollection("evasupentry");
                if (evasupentry.isEmpty()) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("请填写评估对象分录。", "SrmGroupEvaPlanSubmitValidator_12", "scm-srm-opplugin", new Object[0]), "SrmEvaPlanValidator_8", "scm-srm-opplugin", new Object[0]));
                }
            }
        }
    }
}
