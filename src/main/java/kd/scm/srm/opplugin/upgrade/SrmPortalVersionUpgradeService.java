/*
 * Upgrade hook that sets FVERSION to '1' on every row of T_SRM_COMPCONFIG on the route given by
 * dbKey. It logs the start and end, and any exception becomes a failed result rethrown as
 * KDBizException.
 */
package kd.scm.srm.opplugin.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description: 门户服务版本号升级
 *
 */
public class SrmPortalVersionUpgradeService implements IUpgradeService {
  @Override
  public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
      UpgradeResult result = new UpgradeResult();
      StringBuilder pProcessInfo = new StringBuilder();
      try{
          result.setLog("begin to update portal version !" + '\n');

          //将门户组件配置的版本号统一更新为1
          DBRoute dbRoute = new DBRoute(dbKey);
          // There is no WHERE clause, so all rows are updated on each run and repeating the
          // upgrade gives the same result.
          String sql = "UPDATE T_SRM_COMPCONFIG SET FVERSION = '1'";
          DB.execute(dbRoute, sql);

          result.setLog(pProcessInfo.append("end to update update portal version" + '\n' + "!" + '\n').toString());
          return result;
      }catch (Exception e){
          result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());//设置升级过程中的异常
          result.setSuccess(false);//标记升级失败
          throw new KDBizException(result.getErrorInfo());
      }
  }

  /**
   * Returns true when T_PUR_REGSUPPLIER holds at least one row; the data set is closed when the
   * try block ends.
   */
  private boolean hasSrmSupplier(DBRoute dbRoute) {
      String sql = "SELECT 1 FROM T_PUR_REGSUPPLIER";
      try (DataSet ds = DB.queryDataSet("SrmPortalVersionUpgradeService.hasSrmSupplier", dbRoute, sql, null)) {
          return !ds.isEmpty();
      }
  }
}
