/*
 * Throttles the audit reminder to one per bill every ten minutes, but only for bills with
 * billstatus "C" and cansumcalculate false. A mark per tenant and bill is kept in a shared
 * distributed cache. The first request stores the mark and passes; any later request while the
 * mark lives is rejected with a "too frequent" message.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 单据发起人待审批情况下,发送待审核消息提醒校验器
 * 
 */
public class SrmSendAuditUrgeMessageValidator extends AbstractValidator {

	/**
	 * The cache region is shared with the plain reminder validator, and only the key text keeps
	 * the two apart.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("SCM_SRM_URGEMSG");
	
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowData : dataEntities) {
            DynamicObject dataEntity = rowData.getDataEntity();
            String billstatus = dataEntity.getString("billstatus");
            // isClickBusy is evaluated last in the condition below, so bills that fail the status
            // tests never touch the cache.
            boolean cansumcalculate = dataEntity.getBoolean("cansumcalculate");
            //校验是否操作频繁
    		Object pkValue = dataEntity.getPkValue();
    		//单据已审核时，按单据校验重复点击，访问缓存
            if(!cansumcalculate && "C".equals(billstatus) && isClickBusy(pkValue.toString())) {
            	this.addErrorMessage(rowData,ResManager.loadKDString("操作频繁，请十分钟后再试。", "SrmSendAuditUrgeMessageValidator_0", "scm-srm-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Tests and sets in one step: an absent or blank value stores "1" for 600 seconds and returns
     * false, so the ten-minute window starts when this check first passes.
     */
    private boolean isClickBusy(String id) {
        String tenantId = RequestContext.get().getTenantId();
        // The tenant id in the key stops bills with equal ids in different tenants from blocking
        // each other.
        String key = tenantId + "sendauditurgemessage" + id;
        String value = cache.get(key);
        if (StringUtils.isNotBlank(value)) {
            return true;
        }
        cache.put(key, "1", 10 * 60);
        return false;
    }
}
