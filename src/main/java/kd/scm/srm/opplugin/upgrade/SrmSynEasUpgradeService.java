/*
 * Pre-script upgrade that switches on the new EAS supplier synchronisation parameter, but only
 * when t_pur_entertype on the given route has no rows. The emptiness check runs on the dbKey
 * route, while the parameter update always targets the pur route. Any failure is rethrown as a
 * KDBizException carrying the exception message.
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

/**
 * srm同步EAS供应商参数相关配置
 */
public class SrmSynEasUpgradeService  implements IUpgradeService {
    private static Log logger = LogFactory.getLog(SrmSynEasUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            boolean enableNewFlow = false;
            result.setLog("begin to update newsyneassupplier configuration!\n");
            DBRoute dbRoute = new DBRoute(dbKey);
            // A null or empty data set is what enables the new flow; if any type row exists, the
            // parameter is left untouched.
            try (DataSet ds = DB.queryDataSet("SrmSynEasUpgradeService.beforeExecuteSqlWithResult", dbRoute, "select fid from t_pur_entertype", null);) {
                if (ds == null || ds.isEmpty()) {
                    enableNewFlow = true;
                }
            }
            if (enableNewFlow) {
                enableNewAccessFlow();
            }
            result.setLog(pProcessInfo.append("end to update newsyneassupplier configuration\n!\n").toString());
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    // 启用新同步EAS供应商流程
    public void enableNewAccessFlow() {
        enableNewSynEasConfig("pur");
    }

    private void enableNewSynEasConfig(String dbKey) {
        DBRoute purdbRoute = new DBRoute(dbKey);
        // Only the existing newsyneassupplier row is updated; nothing is inserted when that key is
        // missing.
        String updatesql = "update t_pur_updateparamconfig set fparamvalue ='Y' where  fparamkey='newsyneassupplier' ";
        DB.execute(purdbRoute, updatesql);
        logger.info("启用新同步EAS供应商流程成功：newsyneassupplier.fparamvalue=Y");
    }
}
