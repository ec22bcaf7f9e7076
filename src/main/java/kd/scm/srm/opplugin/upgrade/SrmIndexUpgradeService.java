/*
 * Upgrade hook that copies index evaluation data into an extended model. When t_pur_indexentry1
 * holds no rows, it reads the distinct fids of t_pur_indexentry on the pur route and splits them
 * into pages of PAGE_SIZE. For each page it inserts one header row per fid into t_pur_indexentry1
 * and the matching entry rows into t_pur_indexentry1sub. A non-empty t_pur_indexentry1 counts as
 * already upgraded, which keeps a rerun from inserting the same rows twice. Exceptions are written
 * to the result and rethrown as KDBizException.
 */
package kd.scm.srm.opplugin.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description: 指标评估单升级处理算法类
 *
 */
public class SrmIndexUpgradeService  implements IUpgradeService {
    /**
     * Instance field, separate from NodeUpgradeService.PAGE_SIZE; it bounds both the IN list and
     * each insert batch to 500 fids.
     */
    int PAGE_SIZE = 500;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){

        UpgradeResult result = new UpgradeResult();
        StringBuilder pProcessInfo = new StringBuilder();
        try{
            result.setLog("begin to upgrade SrmIndexUpgradeService!" + '\n');
            //判断有无数据没有扩展，
            boolean checkData = checkData(pProcessInfo);
            // checkData returns true only when t_pur_indexentry1 has no rows.
            if(checkData){
                indexDataUpgrade();
            }
            result.setLog(pProcessInfo.append("end to upgrade SrmIndexUpgradeService" + '\n' + "!" + '\n').toString());
            return result;
        }catch (Exception e){
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }

    }


    /**
     * 若存在信息没有扩展，则做更新扩展操作，已经存在扩展数据，[无需再次]扩展信息，代表已经更新完成
     */
    private boolean  checkData(StringBuilder pProcessInfo) {
        DBRoute dbRoute = new DBRoute("pur");
        StringBuilder sql = new StringBuilder();
        sql.append(" select distinct fid from t_pur_indexentry1");
        try (DataSet dataSet = DB.queryDataSet("SrmIndexUpgradeService.indexDataUpgrade",dbRoute, sql.toString(), null)){
            List<Long> idList = new ArrayList<>();
            // Every fid is read only to test whether at least one row exists.
            dataSet.forEach(row -> idList.add(row.getLong("fid")));
            if(idList.size() > 0){
                // An existing extension is reported as success in the log, and no data is copied.
                pProcessInfo.append("upgrade success!" + '\n');
                return false;
            }
            return true;
        }
    }


    /**
     * 更新数据，总数
     */
    public void indexDataUpgrade(){
        DBRoute dbRoute = new DBRoute("pur");
        StringBuilder sql = new StringBuilder();
        sql.append(" select distinct fid from t_pur_indexentry");
        try (DataSet dataSet = DB.queryDataSet("SrmIndexUpgradeService.indexDataUpgrade",dbRoute, sql.toString(), null)){
            List<Long> idList = new ArrayList<>();
            // The full fid list is held in memory; paging only limits each query and batch.
            dataSet.forEach(row -> idList.add(row.getLong("fid")));
            int count = idList.size();
            // Ceiling division: for example 1201 ids give 1201 / 500 = 2 with remainder 201, so 3
            // pages.
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }
            // Zero ids give zero pages, so nothing is inserted.
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                //每一次划批，分批次处理id
                List<Long> subIdList;
                // The last page is cut at the list end: with 1201 ids, page 2 covers indexes 1000
                // to 1200, that is 201 ids, while pages 0 and 1 take 500 each.
                if ((pageIndex + 1) * PAGE_SIZE > idList.size()) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (subIdList == null || subIdList.isEmpty()) {
                    continue;
                }
                //表头信息扩展至t_pur_indexentry1
                List<Object[]> params = setIndexEntryData(subIdList);
                if (params != null && !params.isEmpty()){
                    insertIndexEntry1(dbRoute,params);
                }

                //表体信息扩展至t_pur_indexentry1sub
                List<Object[]> paramSubs = selectIndexEntrySubData(subIdList,dbRoute);
                // A page with no entry rows skips only the sub insert; its header rows are already
                // written.
                if (paramSubs == null || paramSubs.isEmpty()){
                    continue;
                }
                insertIndexEntry1SubData(dbRoute,paramSubs);
            }
        }
    }

    /**
     * 设置法人评估申请单表头实体数据组
     */
    private List<Object[] > setIndexEntryData(List<Long> subIdList) {
        List<Object[]> insertList = new ArrayList<>(subIdList.size());

        for (Long fid : subIdList) {
            // fid is used as both fid and fentryid, with seq 1 and the char '1' for
            // fisgenericrule, in the order of the four insert placeholders.
            Object[] param = {fid,fid,1,'1'};
            insertList.add(param);
        }
        return  insertList;
    }

    /**
     * 获取法人评估申请单分录表数据
     */
    private List<Object[] > selectIndexEntrySubData(List<Long> subIdList,DBRoute dbRoute) {
        List<Object[] > insertList = new ArrayList<>(subIdList.size());
        StringBuilder sb = new StringBuilder();
        sb.append(" select distinct s.fid,s.fentryid,s.fformula,s.fitem,s.fitemscore,s.fformula,s.fnote,s.fseq,s.fvaluefrom,s.fvalueto,s.faccordance,s.fveto");
        sb.append(" from t_pur_indexentry s");
        // The page's fids are joined directly into the IN clause, so PAGE_SIZE bounds its length
        // to 500 values.
        sb.append(" where s.fid in (").append(StringUtils.join(subIdList.toArray(new Long[subIdList.size()]), ',')).append(')');
        // Descending fid order sets the order of the rows in the batch.
        sb.append(" order by s.fid desc ");
        try (DataSet dataSet = DB.queryDataSet("SrmIndexUpgradeService.selectIndexEntrySubData",dbRoute, sb.toString(), null)) {
            dataSet.forEach(row -> {
                // Each result row becomes one parameter array for t_pur_indexentry1sub.
                Object[] rowParam  = getInsertIndexEntryData(row,dbRoute);
                if (rowParam == null || rowParam.length <= 0) {
                    return;
                }
                insertList.add(rowParam);
            });
        }
        return insertList;
    }

    /**
     * 获取法人评估申请单实体分录表插入数据
     */
    private Object[] getInsertIndexEntryData(Row row,DBRoute dbRoute) {
        Long id = row.getLong("fid");
        Long entryid = row.getLong("fentryid");
        Long seq = row.getLong("fseq");
        String item = row.getString("fitem");
        BigDecimal valuefrom = row.getBigDecimal("fvaluefrom");
        BigDecimal valueto = row.getBigDecimal("fvalueto");
        BigDecimal itemscore = row.getBigDecimal("fitemscore");
        String veto = row.getString("fveto");
        String note = row.getString("fnote");
        String accordance = row.getString("faccordance");
        String formula = row.getString("fformula");
        // The order must match the eleven insert columns: the old fid goes to fentryid and the old
        // fentryid to fdetailid, so each sub row attaches to the header row whose fentryid equals
        // that fid.
        Object[] param =  {id,entryid,seq,item,valuefrom,valueto,itemscore,formula,veto,accordance,note};

        return param;
    }
    /**
     * 插入新模型分录表1，标记为标准模型
     */
    private void  insertIndexEntry1(DBRoute dbRoute,List<Object[]> parms) {
        // Column order fid, fentryid, fseq, fisgenericrule matches the arrays built by
        // setIndexEntryData.
        String insertSql = " insert into t_pur_indexentry1(fid,fentryid,fseq,fisgenericrule)" +
                "values(?,?,?,?)";
        // One batch per page, run on the pur route.
        DB.executeBatch(dbRoute,insertSql,parms);
    }

    /**
     * 插入新模型分录表1，标记为标准模型的，
     * 分录表的子分录数据
     */
    private void  insertIndexEntry1SubData(DBRoute dbRoute,List<Object[]> parms){
        String insertSql = " insert into t_pur_indexentry1sub(fentryid,fdetailid,fseq,fitem,fvaluefrom,fvalueto,fitemscore,fformula,fveto,faccordance,fnote)" +
                "values(?,?,?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(dbRoute,insertSql,parms);


    }
}
