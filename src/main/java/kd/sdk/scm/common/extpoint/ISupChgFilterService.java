package kd.sdk.scm.common.extpoint;

import java.util.Map;

/**
 * Extension point: may refuse a supplier change bill for a supplier. The map holds "success" and "message".
 */
public interface ISupChgFilterService {
    Map<String, Object> supplierChgFilter(long supId);
}
