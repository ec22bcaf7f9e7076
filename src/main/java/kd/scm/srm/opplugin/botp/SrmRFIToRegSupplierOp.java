/*
 * Asks the conversion to also read the source "phone" field when pushing to "adm_supplierreg". The
 * field-mapping hook looks up the target "adm_supplierreg" entities but changes nothing on them.
 */
package kd.scm.srm.opplugin.botp;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * @Description: 立项申请单下推供应商注册申请
 */
public class SrmRFIToRegSupplierOp extends AbstractConvertPlugIn {
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("phone");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // 获取目标单据的数据包
        ExtendedDataEntitySet extDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendedDataEntities =  extDataEntitySet.FindByEntityKey("adm_supplierreg");
    }
}
