package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The RFI configuration (srm_rfivisible) of an organisation and business type.
 */
public class RfiVisibleUtil {

    /** The content rows (entryentity.rficontent, .required, .rfidesc) configured for the business type and org; empty when none. */
    public static DynamicObjectCollection queryRfiContentByBiztype(long bizTypeId, long orgId) {
        return QueryServiceHelper.query("srm_rfivisible", "entryentity.rficontent,entryentity.required,entryentity.rfidesc",
                new QFilter[] {new QFilter("biztype", "=", bizTypeId).and("org", "=", orgId)
                        .and("entryentity.rficontent", "!=", 0L)});
    }
}
