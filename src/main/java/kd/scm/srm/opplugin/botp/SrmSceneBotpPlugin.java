/*
 * Copies the supplier's default contact into each "srm_sceneexam" bill after conversion. The
 * contact's name, email and mobile go into the exam's supplierlinkman, supplierlinkemail and
 * supplierlinkmobile fields. Bills whose supplier has no contact rows, or none flagged as default,
 * are skipped and keep their mapped values.
 */
package kd.scm.srm.opplugin.botp;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.util.CollectionUtils;

/**
 * @Description: 生成现场考评单时赋值上供应商默认联系人的姓名、邮箱、手机号
 */
public class SrmSceneBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("srm_sceneexam");

        if (Objects.isNull(extendedDataEntities) || extendedDataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject supplier = extendedDataEntity.getDataEntity().getDynamicObject("supplier");
            DynamicObjectCollection entry_link = supplier.getDynamicObjectCollection("entry_link");
            if (CollectionUtils.isEmpty(entry_link)){
                continue;
            }
            // When several contacts are flagged default, the first in entry order is used.
            List<DynamicObject> defaultLinks = entry_link.stream().filter(x -> x.getBoolean("isdefault_link")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(defaultLinks)){
                continue;
            }
            // Values are written through the extended entity, and all three come from the same
            // chosen contact row.
            extendedDataEntity.setValue("supplierlinkman",defaultLinks.get(0).get("name1"));
            extendedDataEntity.setValue("supplierlinkemail",defaultLinks.get(0).get("email1"));
            extendedDataEntity.setValue("supplierlinkmobile",defaultLinks.get(0).get("mobile1"));
        }

    }
}
