/*
 * Its validate() loops over the data entities without adding any error, so this validator never
 * blocks the lock operation.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.entity.ExtendedDataEntity;

/**
 * @description SRM 问卷锁定操作验证
 */
public class SrmQuestionLockOpValidator extends AbstractSrmAptitudeNoValidator {

    @Override
    public void validate() {
        for(ExtendedDataEntity entity : this.getDataEntities()) {
        }
    }

}
