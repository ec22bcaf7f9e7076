/*
 * Chooses the later of two timestamps and the user paired with it, returned as a two-entry map.
 */
package kd.scm.srm.common;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * SRM通用工具
 */
public class SrmCommUtil {
    /**
     * 取修改时间与最后更新时间中较晚的一个及其对应的人：键 lastupdatetime、lastupdateuser
     */
    public static Map<String, Object> getModifyTimeAndModifer(DynamicObject modifier, DynamicObject lastUpdateUser,
            Date modifyTime, Date lastUpdateTime) {
        Map<String, Object> result = new HashMap<>(2);
        // Equal times and a null lastUpdateTime fall back to the modify pair; a null modifyTime
        // lets any set lastUpdateTime win.
        boolean last = lastUpdateTime != null && (modifyTime == null || lastUpdateTime.after(modifyTime));
        result.put("lastupdatetime", last ? lastUpdateTime : modifyTime);
        result.put("lastupdateuser", last ? lastUpdateUser : modifier);
        return result;
    }
}
