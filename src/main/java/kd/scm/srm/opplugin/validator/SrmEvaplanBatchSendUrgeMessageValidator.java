/*
 * Limits urge-message sending for bills in status C to one per bill every ten minutes. A
 * distributed cache entry keyed by tenant and bill id records each allowed send. Bills in any
 * other status neither check nor set the cache.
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
 * 批量发送催办消息
 */
public class SrmEvaplanBatchSendUrgeMessageValidator extends AbstractValidator {
    /**
     * A static shared cache region, so the limit holds across requests and every node using the
     * same distributed cache.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("SCM_SRM_URGEMSG");
    @Override
    public void validate() {
        
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
    
        for (ExtendedDataEntity rowData : dataEntities) {
            DynamicObject dataEntity = rowData.getDataEntity();
            String billstatus = dataEntity.getString("billstatus");
            Object pkValue = dataEntity.getPkValue();
            //超过1次/10分钟操作频繁，请十分钟后再试
            if ("C".equals(billstatus) && isClickBusy(pkValue.toString())) {
                this.addErrorMessage(rowData, ResManager.loadKDString("操作频繁，请十分钟后再试。","SrmEvaplanBatchSendUrgeMessageValidator_0", "scm-srm-opplugin"));
            }
        }
    }
    
    /**
     * Checking also starts the window. On a miss it stores "1" for 600 seconds and returns false,
     * so the first attempt passes and any attempt within the next ten minutes returns true.
     */
    private boolean isClickBusy(String id) {
        String tenantId = RequestContext.get().getTenantId();
        String key = tenantId + "sendurgemessage" + id;
        String value = cache.get(key);
        if (StringUtils.isNotBlank(value)) {
            return true;
        } else {
            cache.put(key, "1", 600);
            return false;
        }
    }
}
