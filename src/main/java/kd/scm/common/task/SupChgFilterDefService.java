package kd.scm.common.task;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.common.extpoint.ISupChgFilterService;

/**
 * Default of the extension point SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT: every supplier may be changed.
 */
public class SupChgFilterDefService implements ISupChgFilterService {

    @Override
    public Map<String, Object> supplierChgFilter(long supId) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        return result;
    }
}
