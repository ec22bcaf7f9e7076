/*
 * Pre-script upgrade that seeds supplier lifecycle settings and rewrites historical supplier and
 * blacklist data in the pur database. beforeExecuteSqlWithResult first checks whether
 * t_pur_regsupplier on the given route has any rows. Only when it has none does it switch on the
 * lifecycle and assign-role-to-root-org parameters. Blacklist deadlines and supplier statuses are
 * then rewritten on every run. Any failure is turned into a KDBizException, so the upgrade stops
 * rather than returning a failed result.
 */
package kd.scm.srm.opplugin.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class SrmSupplierLifeCycleUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(SrmSupplierLifeCycleUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            boolean enablesupplierlifecycle = false;
            result.setLog("begin to update enablesupplierlifecycle configuration!\n");
            DBRoute dbRoute = new DBRoute(dbKey);
            // A null or empty data set means no registered supplier exists yet on the dbKey route,
            // and that is the only case in which the parameters are turned on.
            try (DataSet ds = DB.queryDataSet("SrmSupplierLifeCycleUpgradeService.beforeExecuteSqlWithResult", dbRoute, "select fid from t_pur_regsupplier", null);) {
                if (ds == null || ds.isEmpty()) {
                    enablesupplierlifecycle = true;
                }
            }
            if (enablesupplierlifecycle) {
                // 启用生命周期管理控制参数
                // 分配角色到根组织控制参数
                enablesupplierlifecycle();
            }
            // 升级历史数据有效期
            updateEnterpriseBlack();
            // 升级历史供应商状态
            updateSrmSupplierStatus();
            // pProcessInfo receives nothing except this closing message or, on failure, the
            // exception text.
            result.setLog(pProcessInfo.append("end to update enablesupplierlifecycle configuration\n!\n").toString());
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            // Because the result is filled before throwing, callers see the exception rather than
            // the result object.
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    // 启用生命周期管理原有数据
    public void enablesupplierlifecycle() {
        // Both parameter updates go to the fixed pur route, regardless of the dbKey passed to the
        // upgrade call.
        enablesupplierlifecycle("pur");
        enableSrmAssignRoleToRootOrg("pur");
    }

    private void enablesupplierlifecycle(String dbKey) {
        DBRoute purdbRoute = new DBRoute(dbKey);
        // Only an existing row with this key is changed; if the key is missing, nothing is updated
        // and no row is inserted.
        String updatesql = "update t_pur_updateparamconfig set fparamvalue ='Y' where  fparamkey='enablesupplierlifecycle' ";
        DB.execute(purdbRoute, updatesql);
        logger.info("启用供应商生命周期管理参数成功：enablesupplierlifecycle.fparamvalue=Y");
    }

    private void enableSrmAssignRoleToRootOrg(String dbKey) {
        DBRoute purdbRoute = new DBRoute(dbKey);
        String updatesql = "update t_pur_updateparamconfig set fparamvalue ='Y' where  fparamkey='srmassignroletorootorg' ";
        DB.execute(purdbRoute, updatesql);
        logger.info("启用分配角色到根组织参数成功：srmassignroletorootorg.fparamvalue=Y");
    }


    private void updateEnterpriseBlack() {
        DBRoute purdbRoute = new DBRoute("pur");
        // There is no where clause, so every blacklist row gets the same deadline and any existing
        // value is overwritten.
        String updatesql = "update t_pur_black_company set fblacklistdeadline = ?  ";
        List<Object> param = new ArrayList<>(10);
        // The fixed epoch-millisecond value is bound as a statement parameter rather than written
        // into the SQL text.
        Date date = new Date(4102410094727L);
        param.add(date);
        DB.execute(purdbRoute, updatesql, param.toArray(new Object[param.size()]));
        logger.info("升级历史黑名单有效期：2099-12-31");
    }

    private void updateSrmSupplierStatus(){
        DBRoute purdbRoute = new DBRoute("pur");
        // The updates run in sequence, and later ones overwrite earlier ones. For example, a row
        // with fauditstatus 'A' and fenable '0' first receives the second status id, then the
        // fourth. If its credit code also matches an audited ('C') blacklist entry, it ends with
        // the fifth.
        String updatesql = "update t_pur_regsupplier set fsupplierstatus = 880835462149703680 where fauditstatus = 'Z' ";
        DB.execute(purdbRoute, updatesql);
        updatesql = "update t_pur_regsupplier set fsupplierstatus = 988406399367190528 where fauditstatus in ('A','B','D') ";
        DB.execute(purdbRoute, updatesql);
        updatesql = "update t_pur_regsupplier set fsupplierstatus = 880835238786237440 where fauditstatus in ('C','E','F','G','H','I','J','K','L','M') ";
        DB.execute(purdbRoute, updatesql);
        updatesql = "update t_pur_regsupplier set fsupplierstatus = 880834131733251072 where fenable = '0'  ";
        DB.execute(purdbRoute, updatesql);
        updatesql = "update t_pur_regsupplier set fsupplierstatus = 880835708355347456 where fenable = '0' and fsocietycreditcode in (select fnumber from t_pur_black_company where fauditstatus = 'C') ";
        DB.execute(purdbRoute, updatesql);
        logger.info("升级历史供应商状态成功");
    }
}
