/*
 * Default implementation of the change-effect extension point: it returns the new value unchanged
 * and ignores the change row.
 */
package kd.scm.srm.common.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.srm.extpoint.ISrmSupChgInfoEffect;

/**
 * 供应商变更生效：未知信息类型的新值处理，缺省原样返回
 */
public class SrmSupChgInfoEffectDefService implements ISrmSupChgInfoEffect {
    @Override
    public Object handleNewValue(DynamicObject changeRow, Object value) {
        return value;
    }
}
