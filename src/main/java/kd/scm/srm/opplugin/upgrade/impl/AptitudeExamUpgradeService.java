/*
 * Rebuilds the admission-node entries of aptitude documents from scratch. nodeDataUpgrade clears
 * t_srm_aptitude_nodeentry, then loads the access nodes configured for each enter type, keyed by
 * business object. It then walks the aptitude ids in pages. For each page, selectData gathers the
 * latest bill date from each of four node tables and, through getInsertData and addNodeInfo,
 * builds one row per configured node. insertData writes each page's rows in one batch. The delete
 * has to come first, because every insert gets a freshly generated entry id and a rerun without it
 * would duplicate entries.
 */
package kd.scm.srm.opplugin.upgrade.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;
import kd.scm.srm.opplugin.upgrade.NodeUpgradeService;

public class AptitudeExamUpgradeService implements NodeUpgradeService {

    @Override
    public void nodeDataUpgrade() {
        //初始化dbroute
        DBRoute dbRoute = new DBRoute("pur");
        //删除历史原数据
        DB.execute(dbRoute, " delete from t_srm_aptitude_nodeentry where 1=1 ");
        //获取分录提交单据类型对应需要提交的节点
        Map<Long, Map<String, Long>> typeNodeListMap = getTypeNodeListMap(dbRoute);
        // Only aptitudes whose enter type still exists are selected; the descending order decides
        // which ids fall into each page.
        StringBuilder sql = new StringBuilder();
        sql.append(" select distinct tp.fid from t_pur_aptitude tp,t_pur_entertype te");
        sql.append(" where tp.fentertypeid = te.fid order by tp.fid desc ");
        try (DataSet dataSet = DB.queryDataSet("SupapproveUpgradeService.upgradeNodeInfo",
                dbRoute, sql.toString(), null)) {
            List<Long> idList = new ArrayList<>();
            dataSet.forEach(row -> {
                idList.add(row.getLong("fid"));
            });
            int count = idList.size();
            // This is ceiling division of the id count by PAGE_SIZE from NodeUpgradeService. With
            // a page size of 1000 and 2500 ids, 2500/1000 gives 2 and the remainder of 500 adds a
            // third page. That last page covers indices 2000 to 2499 through the first branch
            // below. With no ids, the loop never runs.
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Long> subIdList;
                if ((pageIndex + 1) * PAGE_SIZE > idList.size()) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                // Pages that yield no rows are skipped, so insertData is never called with an
                // empty batch.
                if (subIdList != null && !subIdList.isEmpty()) {
                    List<Object[]> params = selectData(subIdList, dbRoute, typeNodeListMap);
                    if (params == null || params.isEmpty()) {
                        continue;
                    }
                    if (params != null && !params.isEmpty()) {
                        //插入数据到准入节点分录表(t_srm_aptitude_nodeentry)
                        insertData(dbRoute, params);// 批量保存
                    }
                }
            }
        }
    }

    private List<Object[]> selectData(List<Long> subIdList, DBRoute dbRoute, Map<Long, Map<String, Long>> typeNodeListMap) {
        // The initial capacity allows about five entries per id; the list grows if more are
        // needed.
        List<Object[]> insertList = new ArrayList<>(subIdList.size() * 5);
        Map<String, Map<Long, Date>> objectNodeMap = getObjectNodeMap(subIdList, dbRoute);
        //查询的供应商信息的数据集合
        StringBuilder sb = new StringBuilder();
        sb.append(" select distinct tp.fid,tp.fbillno,tp.fauditstatus,tp.fexamresult,tp.fentertypeid,tp.fhasscene,tp.fhassample,");
        sb.append(" tp.fhasmaterial,tp.fhasapprove from t_pur_aptitude tp,t_pur_entertype te where tp.fentertypeid = te.fid");
        // The page's Long ids are joined with commas and embedded directly into the IN list as
        // numeric literals.
        sb.append(" and tp.fid in (").append(StringUtils.join(subIdList.toArray(new Long[subIdList.size()]), ',')).append(')');
        try (DataSet dataSet = DB.queryDataSet("AptitudeExamUpgradeService.selectData", dbRoute, sb.toString(), null);) {
            dataSet.forEach(row -> {
                List<Object[]> rowParams = getInsertData(row, typeNodeListMap, objectNodeMap);
                if (rowParams != null && !rowParams.isEmpty()) {
                    insertList.addAll(rowParams);
                }
            });
        }
        return insertList;
    }

    private Map<String, Map<Long, Date>> getObjectNodeMap(List<Long> subIdList, DBRoute dbRoute) {
        Map<String, String> nodetableMap = getNodeTableMap();
        Map<String, Map<Long, Date>> objectNodeMap = new HashMap<>(nodetableMap.size());
        // One query runs per node table. A node kind with no rows for this page is left out of the
        // map, so getInsertData looks it up as null and addNodeInfo then stores a null bill date.
        for (Map.Entry<String, String> entry : nodetableMap.entrySet()) {
            StringBuilder sql = new StringBuilder();
            sql.append("select faptitudenoid,t.fid,t.fbilldate from ").append(entry.getValue());
            sql.append(" t where t.faptitudenoid  in (").append(StringUtils.join(subIdList.toArray(new Long[subIdList.size()]), ',')).append(')');
            sql.append("  order by t.fbilldate asc");
            Map<Long, Date> nodeMap = getObjectNodeMap(subIdList.size(), dbRoute, sql.toString());
            if (nodeMap != null && !nodeMap.isEmpty()) {
                objectNodeMap.put(entry.getKey(), nodeMap);
            }
        }
        return objectNodeMap;
    }

    /**
     * Rows arrive sorted by fbilldate ascending, and each put replaces the previous value for the
     * same aptitude id. The map therefore keeps the latest bill date per aptitude: an earlier date
     * followed by a later one leaves the later one.
     */
    private Map<Long, Date> getObjectNodeMap(int size, DBRoute dbRoute, String sql) {
        Map<Long, Date> nodeMap = new HashMap<>(size);
        try (DataSet dataSet = DB.queryDataSet("AptitudeExamUpgradeService.getObjectNodeMap", dbRoute, sql, null);) {
            dataSet.forEach(row -> {
                Long aptitudeid = row.getLong("faptitudenoid");
                Date billdate = row.getDate("fbilldate");
                nodeMap.put(aptitudeid, billdate);
            });
        }
        return nodeMap;
    }

    /**
     * @return 需要保存的数据
     */
    private List<Object[]> getInsertData(Row row, Map<Long, Map<String, Long>> typeNodeListMap, Map<String, Map<Long, Date>> objectNodeMap) {
        // An enter type with no configured nodes yields an empty list, which selectData skips.
        List<Object[]> params = new ArrayList<>(3);
        Long typeId = row.getLong("fentertypeid");
        Long aptitudeid = row.getLong("fid");
        //判断新增字段：是否需要现场考察 , 是否需要样品考察，是否需要物料考察,是否需要供应商考察
        boolean hasscene = row.getBoolean("fhasscene");
        boolean hassample = row.getBoolean("fhassample");
        boolean hasmaterial = row.getBoolean("fhasmaterial");
        boolean hasapprove = row.getBoolean("fhasapprove");
        if (typeNodeListMap.containsKey(typeId)) {
            // rowseq advances only for nodes present in the type's map, so sequence numbers stay
            // contiguous. For example, a type with only scene and material nodes gets seq 1 for
            // scene and seq 2 for material.
            int rowseq = 1;
            Map<String, Long> nodeMap = typeNodeListMap.get(typeId);
            Long accessnodeId = nodeMap.get("srm_sceneexam"); //现场考察
            //现场考察
            if (accessnodeId != null) {
                // The status is '1' when the aptitude flags this check as needed and a single
                // space otherwise; the other three nodes follow the same rule.
                String nodestatus = " ";
                if (hasscene) {
                    nodestatus = "1";
                }
                addNodeInfo(aptitudeid, accessnodeId, nodestatus, rowseq++, objectNodeMap.get("srm_sceneexam"), params);
            }
            //样品考察
            accessnodeId = nodeMap.get("srm_sampleexam"); //样品考察
            if (accessnodeId != null) {
                String nodestatus = " ";
                if (hassample) {
                    nodestatus = "1";
                }
                addNodeInfo(aptitudeid, accessnodeId, nodestatus, rowseq++, objectNodeMap.get("srm_sampleexam"), params);

            }
            //材料考察
            accessnodeId = nodeMap.get("srm_materialexam"); //材料考察
            if (accessnodeId != null) {
                String nodestatus = " ";
                if (hasmaterial) {
                    nodestatus = "1";
                }
                addNodeInfo(aptitudeid, accessnodeId, nodestatus, rowseq++, objectNodeMap.get("srm_materialexam"), params);
            }
            //供应商审批考察
            accessnodeId = nodeMap.get("srm_supapprove"); //供应商审批考察
            if (accessnodeId != null) {
                String nodestatus = " ";
                if (hasapprove) {
                    nodestatus = "1";
                }
                addNodeInfo(aptitudeid, accessnodeId, nodestatus, rowseq++, objectNodeMap.get("srm_supapprove"), params);
            }
        }
        return params;
    }

    private void addNodeInfo(Long id, Long accessnodeId, String nodestatus, int rowseq, Map<Long, Date> aptitudeBillDateMap, List<Object[]> params) {
        // Each entry gets a newly generated global id, which is why a rerun depends on the delete
        // done at the start of nodeDataUpgrade.
        Long entryid = DBServiceHelper.genGlobalLongId();
        Object billdate = null;
        if (aptitudeBillDateMap != null) {
            billdate = aptitudeBillDateMap.get(id);

        }
        // The element order must match the column list in insertData: fid, fentryid, fseq,
        // faccessnodeid, fnodestatus, fnodebilldate.
        Object[] param = {id, entryid, rowseq, accessnodeId, nodestatus, billdate};
        params.add(param);
    }

    private Map<String, String> getTypeNumber() {
        Map<String, String> nodeMap = new HashMap<>(4);
        nodeMap.put("hasscene", "srm_sceneexam");  //现场考察
        nodeMap.put("hassample", "srm_sampleexam");  //样品考察
        nodeMap.put("hasmaterial", "srm_materialexam");  //材料考察
        nodeMap.put("hasapprove", "srm_supapprove");   //供应商审批考察
        return nodeMap;
    }

    private Map<String, String> getNodeTableMap() {
        Map<String, String> nodeMap = new HashMap<>(4);
        // Keys are the business object numbers that getInsertData looks up; values are the tables
        // queried for bill dates.
        nodeMap.put("srm_sceneexam", "t_pur_scene");  //现场考察
        nodeMap.put("srm_sampleexam", "t_pur_sample");  //样品考察
        nodeMap.put("srm_materialexam", "t_pur_material");  //材料考察
        nodeMap.put("srm_supapprove", "t_pur_approve");   //供应商审批考察
        return nodeMap;
    }


    /**
     * 获取分录提交单据类型对应需要提交的节点
     */
    private Map<Long, Map<String, Long>> getTypeNodeListMap(DBRoute dbRoute) {
        // Aptitude-exam nodes are excluded. Rows are grouped per type id into insertion-ordered
        // maps keyed by business object. If a type lists two nodes for the same object, the one
        // with the higher node id wins, because nodes are read in ascending order and the later
        // put overwrites the earlier one.
        String sqlTypeNode = "select distinct t.fid,tp.faccessnodeid,node.fbizobject from t_pur_entertype t,t_srm_entertypeentry tp,t_srm_accessnode node where t.fid=tp.fid and node.fid=tp.faccessnodeid and node.fbizobject != 'srm_aptitudeexam' order by t.fid desc,tp.faccessnodeid asc";
        Map<Long, Map<String, Long>> typeNodeListMap = new HashMap<>(10);//按照单据类型分组的节点信息
        //获取分录提交单据类型对应需要提交的节点
        try (DataSet dataSet = DB.queryDataSet("SupapproveUpgradeService.getTypeNodeListMap",
                dbRoute, sqlTypeNode, null)) {
            dataSet.forEach(row -> {
                Long typeId = row.getLong("fid");
                Long nodeId = row.getLong("faccessnodeid");
                String objectnumber = row.getString("fbizobject");
                Map<String, Long> typeNodeMap = typeNodeListMap.get(typeId);
                if (typeNodeMap != null) {
                    typeNodeMap.put(objectnumber, nodeId);
                } else {
                    typeNodeMap = new LinkedHashMap<>(5);
                    typeNodeMap.put(objectnumber, nodeId);
                    typeNodeListMap.put(typeId, typeNodeMap);
                }
            });
        }
        return typeNodeListMap;
    }

    /**
     * 批量保存数据
     *
     * @param dbRoute 数据库路由
     * @param parms   待插入的行数据
     */
    private void insertData(DBRoute dbRoute, List<Object[]> parms) {
        String insertSql = " insert  into t_srm_aptitude_nodeentry(fid,fentryid,fseq,faccessnodeid,fnodestatus,fnodebilldate)" +
                "values( ?, ?, ? , ? , ? , ? )";
        // All rows of one page are sent in a single batch call, with each Object[] bound to the
        // six placeholders in order.
        DB.executeBatch(dbRoute, insertSql, parms);
    }
}
