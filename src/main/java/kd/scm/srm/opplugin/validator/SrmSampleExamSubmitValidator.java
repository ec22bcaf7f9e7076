/*
 * Checks sample exam bills on submit. A bill with no linked aptitude review but a linked sample
 * notice is blocked while that notice is still unconfirmed by the supplier. sampleNotifyHaveCfm
 * queries srm_samplenotify for rows with cfmstatus "A" and joins their bill numbers. It returns a
 * map whose "succed" and "message" keys validate reads to decide whether to add an error.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

public class SrmSampleExamSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 循环校验数据包
        ExtendedDataEntity[] rowDataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : rowDataEntities) {
            long aptitudeId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("aptitudeno"));
            // 如果资质审查为空，获取关联的样品通知单
            long notifyId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("notifyno"));
            // The notice check runs only when aptitudeno yields 0 and notifyno yields a non-zero
            // id; bills with an aptitude id are not checked here.
            if (0L == aptitudeId && notifyId != 0L) {
                Map<String, Object> resultMap = sampleNotifyHaveCfm(notifyId);
                if (!(Boolean)resultMap.get("succed")) {
                    this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
                }
            }
        }
    }

    // 校验送样通知单是否已被供应商确认
    public Map<String, Object> sampleNotifyHaveCfm(long sampleNotifyId) {

        // Starts as a pass with an empty message, so ids that run no query return succeed TRUE.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        StringBuilder billNo = new StringBuilder();

        // cfmstatus "A" selects notices the method's comment treats as not yet confirmed by the
        // supplier.
        QFilter unconfirmedFilter = new QFilter("cfmstatus", "in", "A");
        // id为-1时查询所有未确认的送样通知单
        if (sampleNotifyId == -1) {
            DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "srm_samplenotify", "billno", new QFilter[] {unconfirmedFilter}, "billno");
            // try-with-resources on the existing variable closes the DataSet after iteration.
            try (dataSet) {
                // Each number is followed by '、', so two rows give "N1、N2、".
                dataSet.forEach(row -> billNo.append(row.getString("billno")).append('、'));
            }
        } else if (sampleNotifyId > 0L) {
            unconfirmedFilter.and("id", "=", sampleNotifyId);
            DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "srm_samplenotify", "billno", new QFilter[] {unconfirmedFilter}, "id");
            try (dataSet) {
                dataSet.forEach(row -> billNo.append(row.getString("billno")).append('、'));
            }
        }

        // billNo is never null; a non-zero length means at least one unconfirmed notice matched.
        if (billNo != null && billNo.length() > 0) {
            resultMap.put("succed", Boolean.FALSE);

            // The trailing '、' is cut off before filling %1, so "N1、N2、" is shown as "N1、N2".
            resultMap.put("message",
                ResManager.loadResFormat(ResManager.loadKDString("以下送样通知单：%1 供应商未确认，不能提交，\n 如果不需要，请删除送样通知单。", "SrmSampleExamSubmitValidator_0",
                    "scm-srm-opplugin", new Object[0]), "SrmBillVerifyUtil_18", "scm-srm-common",
                    new Object[] {billNo.subSequence(0, billNo.length() - 1).toString()}));

            return resultMap;
        }
        resultMap.put("succed", Boolean.TRUE);
        return resultMap;
    }
}
