package kd.sdk.scm.srm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point: gives the new value of a supplier change row of an info type the standard code does not handle.
 */
public interface ISrmSupChgInfoEffect {
    Object handleNewValue(DynamicObject changeRow, Object value);
}
