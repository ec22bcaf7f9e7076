/*
 * Sets "ctrlstrategy" on each "bd_supplier" entity after field mapping. The value is the create
 * org's bd_supplier control strategy from BaseDataServiceHelper, with "5" used when none applies.
 */
package kd.scm.srm.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 下推生成供应商时设置管控策略：取创建组织的供应商管控策略，取不到则使用默认值
 */
public class SrmSupplierRegPushBdSupplierOp extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        //获取目标单据的数据包
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("bd_supplier");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            //获取数据包实体
            DynamicObject supplier = extendedDataEntity.getDataEntity();
            long org = supplier.getLong("createorg.id");
            String defaultCtrlStrgy = "5";
            // An unset create org reads as 0, so no strategy lookup is made and the default is
            // used.
            if (org == 0){
                supplier.set("ctrlstrategy", defaultCtrlStrgy);
            } else {
                String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("bd_supplier", String.valueOf(org));
                // A null or empty strategy also falls back, so an org returning "" gets "5" while
                // one returning "2" keeps "2".
                if (bdCtrlStrgy == null || bdCtrlStrgy.isEmpty()) {
                    supplier.set("ctrlstrategy", defaultCtrlStrgy);
                } else {
                    supplier.set("ctrlstrategy", bdCtrlStrgy);
                }
            }
        }
    }
}
