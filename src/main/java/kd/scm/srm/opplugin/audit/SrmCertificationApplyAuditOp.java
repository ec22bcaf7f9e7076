/*
 * Audit operation plugin that, once the audit transaction ends, converts the audited certification
 * applications into srm_issuerfi bills through the BOTP push service and saves them. The audited
 * bills' ids become the selected rows of one set of push arguments. A successful conversion result
 * is loaded with its reference data and handed to the save operation. Any other outcome throws
 * with the failure messages from the conversion report, so the audit fails.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

import org.apache.commons.collections.CollectionUtils;

public class SrmCertificationApplyAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields are added to the loaded data packages; nothing in this class reads them.
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("opergroup");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取当前单据数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // 定义下推单据集合
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        // Each audited bill becomes one selected row that carries only its id, so all the bills of
        // this audit are converted in a single push call.
        for (DynamicObject billData : dataEntities) {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(billData.getLong("id"));
            listSelectedRows.add(listSelectedRow);
        }
        // 下推单据参数设置
        PushArgs pushArgs = new PushArgs();
        // The conversion report supplies the per-bill failure messages that the else branch
        // collects when the push does not succeed.
        pushArgs.setBuildConvReport(true);
        // 源单
        pushArgs.setSourceEntityNumber("srm_certificationapply");
        // 转换到目标单据
        pushArgs.setTargetEntityNumber("srm_issuerfi");
        // 源单单据集合
        pushArgs.setSelectedRows(listSelectedRows);

        // 一键单据转换
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

        // 单据转换结果
        if (result != null && result.isSuccess()) {
            // 查找下推后数据
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("srm_issuerfi");

            // 引用数据加载
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                // Fills referenced base data on the loaded target objects so they are complete
                // before the save below.
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
            // 下推后数据集
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            // The converted targets are saved through the save operation of srm_issuerfi, so that
            // bill's save plugins run on them; a failed save fails the audit.
            CommonUtil.check(SaveServiceHelper.saveOperate("srm_issuerfi", targetData.toArray(new DynamicObject[0]),
                    OperateOption.create()));
        } else {
            // The failure messages of all bill reports are joined, each followed by a tab. A null
            // result or an empty report list leaves the message empty, and the exception is still
            // thrown, so the audit fails either way.
            StringBuilder message = new StringBuilder();
            if (result != null && CollectionUtils.isNotEmpty(result.getBillReports())) {
                result.getBillReports().forEach(x -> message.append(x.getFailMessage()).append("\t"));
            }
            throw new KDBizException(message.toString());
        }
    }

}
