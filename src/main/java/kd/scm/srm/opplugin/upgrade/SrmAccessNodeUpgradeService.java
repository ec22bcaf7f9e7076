/*
 * Upgrade hook run before SQL scripts. It queries t_pur_entertype on the route given by dbKey.
 * When that table has no rows, or no data set comes back, it sets the enableNewAccessFlow
 * parameter to 'Y' on the pur route. It then runs the entertype, aptitude exam and supapprove node
 * upgrades in that order. Any exception is stored in the result and rethrown as KDBizException, so
 * a failed step aborts the upgrade.
 */
package kd.scm.srm.opplugin.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.srm.opplugin.upgrade.impl.AptitudeExamUpgradeService;
import kd.scm.srm.opplugin.upgrade.impl.EntertypeUpgradeService;
import kd.scm.srm.opplugin.upgrade.impl.SupapproveUpgradeService;

/**
 * @description: 供应商准入模块节点升级处理算法类
 *
 */
public class SrmAccessNodeUpgradeService implements IUpgradeService{
    private static Log logger = LogFactory.getLog(SrmAccessNodeUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){

        UpgradeResult result = new UpgradeResult();
        StringBuilder pProcessInfo = new StringBuilder();
        try{
            boolean enableNewFlow = false;
            result.setLog("begin to update enableNewAccessFlow configuration!" + '\n');
            //判断t_pur_entertype有无数据，无数据视为新用户，默认enableNewAccessFlow配置参数更新为Y
            DBRoute dbRoute = new DBRoute(dbKey);
            String sql = "select fid from t_pur_entertype";
            // The data set is closed by try-with-resources before any update runs.
            try (DataSet ds = DB.queryDataSet("SrmAccessNodeUpgradeService.beforeExecuteSqlWithResult",  dbRoute, sql, null)) {
                if (ds == null || ds.isEmpty()) {
                    enableNewFlow = true;
                }
            }
            // When t_pur_entertype already has rows, the configuration and the nodes are left as
            // they are.
            if(enableNewFlow){
                enableNewAccessFlow();
            }
            result.setLog(pProcessInfo.append("end to update enableNewAccessFlow configuration" + '\n' + "!" + '\n').toString());
            return result;
        }catch (Exception e){
            // The builder is only appended to at the end of the try block, so on this path it
            // carries just the exception message.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());//设置升级过程中的异常
            result.setSuccess(false);//标记升级失败
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /**
     * 启用新准入流程
     */
    public void enableNewAccessFlow(){
        // The configuration update runs first, so if it throws, no node is upgraded; the route key
        // is fixed to "pur" rather than the dbKey passed to the hook.
        enableNewAccessConfig("pur");
        upgradeAllAccessNode();

    }

    /**
     * 升级准入节点
     */
    private void upgradeAllAccessNode(){
        // The three upgrades run in sequence, and an exception in one stops the ones after it.
        NodeUpgradeService entertypeService = new EntertypeUpgradeService();
        entertypeService.nodeDataUpgrade();

        NodeUpgradeService aptitudeService = new AptitudeExamUpgradeService();
        aptitudeService.nodeDataUpgrade();

        NodeUpgradeService supapproveService = new SupapproveUpgradeService();
        supapproveService.nodeDataUpgrade();
    }

    /**
     * 将恢复项升级配置参数接口启用新准入流程语句更新为Y
     * @param dbKey 数据库路由标识
     */
    private void enableNewAccessConfig(String dbKey){
        DBRoute purdbRoute = new DBRoute(dbKey);
        String updatesql = "update t_pur_updateparamconfig set fparamvalue ='Y' " +
                "where  fparamkey='enableNewAccessFlow' ";
        // Updates every row with that key; if no row matches, nothing changes and no error is
        // raised.
        DB.execute(purdbRoute,updatesql);
        logger.info("启用新准入流程成功：enableNewAccessFlow.fparamvalue=Y");
    }
}
