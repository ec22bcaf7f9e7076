/*
 * Upgrade hook that rewrites the first segment format of enabled coding rules for adm_supchange
 * from 'BG' to 'SBG' on the sys route; failures are recorded in the result and rethrown as
 * KDBizException.
 */
package kd.scm.srm.opplugin.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description: 供应商变更编码规则升级处理算法类
 *
 */
public class SrmSupChgCodeRuleUpgradeService implements IUpgradeService {
  @Override
  public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
      UpgradeResult result = new UpgradeResult();
      StringBuilder pProcessInfo = new StringBuilder();
      try{
          result.setLog("begin to update supchgcoderule configuration!" + '\n');

          //将启用的供应商变更编码规则首段前缀由BG更新为SBG
          DBRoute purdbRoute = new DBRoute("sys");
          // Only rows at fseq 0 whose format is exactly 'BG' change, so a second run finds nothing
          // to update and disabled rules keep 'BG'.
          String updatesql = " update T_CR_CodeRuleEntry set fformat ='SBG' " +
                  "where  fid in (select fid from T_CR_CodeRule where FBizObjectID = 'adm_supchange' and fenable = '1') " +
                  "and fseq = 0 " +
                  "and fformat = 'BG'";
          // Runs on the fixed "sys" route; the dbKey argument is not used.
          DB.execute(purdbRoute,updatesql);

          result.setLog(pProcessInfo.append("end to update supchgcoderule configuration" + '\n' + "!" + '\n').toString());
          return result;
      }catch (Exception e){
          result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());//设置升级过程中的异常
          result.setSuccess(false);//标记升级失败
          throw new KDBizException(result.getErrorInfo());
      }
  }

}
