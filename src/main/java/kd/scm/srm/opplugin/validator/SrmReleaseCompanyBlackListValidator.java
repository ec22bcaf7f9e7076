/*
 * Checks company-blacklist bills before a release bill is generated for them. It first gathers the
 * ids of every bill in the batch and runs one query for srm_blackenterprise records whose
 * sourceblackbillid points at any of them. It then checks each bill against that result. A bill is
 * rejected when its blacktype is "2", when its auditstatus is "E", when a release record already
 * references it, or when its auditstatus is anything but "C". The if/else chain means each bill
 * gets at most one message.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 企业黑名单业务校验类
 */
public class SrmReleaseCompanyBlackListValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Ids of all bills in this batch, used as the filter of the single lookup query below.
        Set<String> idSet = new HashSet<>(16);
        // Ids of the batch bills that some srm_blackenterprise record already names as
        // sourceblackbillid.
        Set<String> existsSet = new HashSet<>(16);
        // 收集单据id
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            idSet.add(data.getString("id"));
        }
        // One query for the whole batch, rather than one per bill, so the loop below only needs a
        // set lookup.
        DynamicObjectCollection srm_blackenterprises =
                QueryServiceHelper.query("srm_blackenterprise", "id,sourceblackbillid", new QFilter[] {new QFilter("sourceblackbillid", "in", idSet)});
        for (DynamicObject releaseBill : srm_blackenterprises) {
            String sourceblackbillid = releaseBill.getString("sourceblackbillid");
            existsSet.add(sourceblackbillid);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String blacktype = data.getString("blacktype");
            String curauditstatus = data.getString("auditstatus");
            // The type check comes first, so a bill of blacktype "2" gets the type message even if
            // its status or existing release would also fail.
            if ("2".equals(blacktype)) {
                // 只有类型为“加入黑名单”的数据才能解除
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择类型为“加入黑名单”的数据进行解除。",
                    "SrmReleaseCompanyBlackListValidator_0", "scm-srm-opplugin", new Object[0]));
            } else {
                String id = data.getString("id");
                boolean exists = existsSet.contains(id);
                // 当前黑名单状态为“已被解除”的单据也不能进行解除
                if ("E".equals(curauditstatus)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("当前黑名单状态已被解除。", "SrmReleaseCompanyBlackListValidator_1", "scm-srm-opplugin", new Object[0]));
                } else if (exists) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("当前黑名单已生成对应的解除单，无法再次生成。", "SrmReleaseCompanyBlackListValidator_3", "scm-srm-opplugin", new Object[0]));
                } else if (!"C".equals(curauditstatus)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("业务类型为“加入黑名单”且黑名单状态为“已生效”的企业黑名单数据，才能进行解除操作。",
                        "SrmReleaseCompanyBlackListValidator_2", "scm-srm-opplugin", new Object[0]));
                }
            }
        }
    }
}
