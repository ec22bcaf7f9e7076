/*
 * Upgrade hook that runs after the SQL scripts and appends an assign permission item for the
 * restricted-supplier entity. It hands a static list of mapping rows to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, which writes progress text into a
 * StringBuilder. The result is marked successful only when the helper's PermResult reports ok;
 * otherwise that builder text becomes the error info.
 */
package kd.scm.srm.opplugin.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SrmSupplierBlackPermUpgradeService implements IUpgradeService{
    private static Log logger = LogFactory.getLog(SrmSupplierBlackPermUpgradeService.class);

    // 升级 升级规则
    // Object[0]    升级entid权限项旧规则的【资源项】提出升级的【实体标识】
    // Object[1]    升级entid权限项旧规则的【资源项】提出升级的【业务操作功能标识】
    // Object[2]    升级entid权限项新规则的【资源项】升级为旧规则的【实体标识】
    // Object[3]    升级entid权限项新规则的【资源项】升级为旧规则的【业务操作功能标识】
    // Object[4]    升级entid权限项新规则的【资源项】升级为旧规则的【权限项方案】
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
     // 供应商-受限供应商-【分配】
     new Object[] {"srm_blackenterprise", "47165e8e000000ac", "srm_blackenterprise", "3RG9UF2C/1VG", null}
    ,new Object[0]
    );
    /**
     * 升级 目的：追加“业务角色”的“分配”权限项
     * @param ver 旧版本
     * @param iteration 小版本
     * @param dbKey 数据库环境
     * @param sqlFileName 脚本文件名称
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before any work, and nothing later in this method changes
        // it.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("升级开始：追加“业务角色”的“分配”权限项。", "SrmSupplierLifeCycleUpgradeService_0", "scm-srm-opplugin", new Object[0]));
            StringBuilder pProcessInfo = new StringBuilder();
            // pProcessInfo is filled by the helper and is read only on the failure branch, where
            // it becomes the error text.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("升级执行完毕：追加“业务角色”的“分配”权限项。", "SrmSupplierLifeCycleUpgradeService_1", "scm-srm-opplugin", new Object[0]));
        } catch (Exception exception) {
            result.setErrorInfo(exception.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("升级执行异常：追加“业务角色”的“分配”权限项。", "SrmSupplierLifeCycleUpgradeService_2", "scm-srm-opplugin", new Object[0]);
            logger.error(errorInfo, exception);
            // Any exception is logged with its stack trace and rethrown as a KDBizException
            // carrying only the localized message, so in that case the result object is never
            // returned.
            throw new KDBizException(errorInfo);
        }
        return result;
    }

}
