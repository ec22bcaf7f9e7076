/*
 * Ensures that at most one enabled access node exists per business object. The check runs when the
 * operation is "enable" or when the row itself has status "1", for example when an enabled node is
 * saved. It queries for another enabled srm_accessnode with the same business object and a
 * different number, and reports an error naming both nodes.
 */
package kd.scm.srm.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmAccessNodeEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opType = this.getOperateType();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowData : dataEntities) {
            DynamicObject dyo = rowData.getDataEntity();
            Long pkId = dyo.getLong("id");
            String status = dyo.getString("status");
            // 业务执行服务实体
            DynamicObject bizobj = dyo.getDynamicObject("bizobject");
            // Rows without a business object are not checked.
            if(bizobj != null){
                if ("enable".equals(opType) || "1".equals(status)) {
                    // 保存状态为启用值
                    String billno = dyo.getString("number");
                    String number = bizobj.getString("number");
                    QFilter qFilter = new QFilter("bizobject", "=", number);
                    qFilter.and("status", "=", "1");
                    // Excluding the node's own number keeps the node from clashing with itself
                    // when it is saved while already enabled.
                    qFilter.and("number", "!=", billno);
                    DynamicObject enabledNode = QueryServiceHelper.queryOne("srm_accessnode", "id,number,name", qFilter.toArray());
                    if (enabledNode != null) {
                        Long oldId = enabledNode.getLong("id");
                        // If the match has the same id as this row, it is the same node under an
                        // edited number, so the row is accepted.
                        if (pkId != null && pkId.longValue() == oldId.longValue()) {
                            continue;
                        }
                        this.addErrorMessage(rowData,
                                MessageFormat.format(ResManager.loadKDString("业务单据：“{0} {1}”已在准入节点：“{2} {3}”中存在。",
                                        "SrmAccessNodeEnableValidator_0", "scm-srm-opplugin", new Object[0]), bizobj.getString("name"), number,
                                        enabledNode.getString("name"), enabledNode.getString("number")));
                    }
                }
            }
        }
    }

}
