/*
 * Gives validators a per-row split on the aptitudeno reference in the bill header. validate first
 * calls validWhenAptitude for each row, then calls exactly one of the two id hooks. The choice
 * depends on whether the primary key resolves to 0. All three hooks are empty here, so a subclass
 * overrides only the ones it needs.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 此父类，主要是校验准入流程关联了资质评审单后.
 */
public class AbstractSrmAptitudeNoValidator extends AbstractValidator {

    /**
     * 校验不为空的资质评审单单据头
     * 需要子类自己实现
     */
    protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
    }

    /**
     * 校验为空状态的资质评审单单据头
     * 需要子类自己实现
     */
    protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity){
    }

    /**
     * 校验资质评审单
     * 需要子类自己实现
     */
    protected void validWhenAptitude(ExtendedDataEntity rowDataEntity) {
    }
    /**
     * 取头上的资质评审单 aptitudeno，按其是否为空分别调用子类的校验
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // A primary key of 0 from SrmCommonUtil.getPkValue is treated as "no aptitude exam
            // linked".
            long aptitudeId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("aptitudeno"));
            validWhenAptitude(rowDataEntity);
            if (0L == aptitudeId) {
                validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);
            } else {
                validWhenAptitudeIdNoNull(aptitudeId, rowDataEntity);
            }
        }
    }
}
