/*
 * Rebuilds the rows of t_srm_entertypeentry from the five yes/no columns of t_pur_entertype.
 * nodeDataUpgrade first deletes the entry rows for five fixed access node ids. It then loads a map
 * from bizobject to node id out of t_srm_accessnode and a fixed map from column to bizobject. Next
 * it walks every entertype row and lets addTypeNode append one parameter row for each set flag
 * whose node exists. insertData batch-inserts those rows and then updates FISAUTOPUSH in
 * T_PUR_APTITUDE.
 */
package kd.scm.srm.opplugin.upgrade.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;
import kd.scm.srm.opplugin.upgrade.NodeUpgradeService;

/**
 * <p>
 * 准入方案升级服务类
 * </p>
 */
public class EntertypeUpgradeService implements NodeUpgradeService {
	
	/**
	 * <p>
	 * 将原来的type表头和fentry维护到现在的fentry中，并设置原则（从前到后）和节点
	 * </p>
	 */
	public void nodeDataUpgrade() {
		// The same route is passed to the delete, every query and both insert and update
		// statements, so all of them run against one database.
		DBRoute dbRoute = new DBRoute("pur");
		// 1、先删除之前的节点信息，之前这些准入方案节点也加入到新nodelist中，需删除。
		DB.execute(
				dbRoute,
				" delete from t_srm_entertypeentry "
						+ "where faccessnodeid in (1457408538451168256,1457408892400101376,1457409203281906688,1457409792900385792,1457410150699689984) ");
		// 2、将原来准入方案类型中的一些字段数据升级到t_srm_entertypeentry中
		String sql = "select fid,fisaptitude,fisscene,fissample,fismaterial,fisapprove from t_pur_entertype";
		// 2.1 先获取各个节点的ID
		Map<String, Long> typeNodeMap = this.getTypeNodeMap(dbRoute);
		Map<String, String> typeNumberMap = this.getTypeNumber();
		List<Object[]> params = new ArrayList<Object[]>(10);
		// 2.2 再按照原来准入方案类型数据进行循环,然后针对需要insert的一些节点信息加入到待insert的List中
		try (DataSet dataSet = DB.queryDataSet("EntertypeUpgradeService.nodeDataUpgrade", dbRoute, sql, null);) {
			// Each flag has a fixed sequence slot because rowseq++ runs whether or not a row is
			// added. With only fisscene and fisapprove set, the two rows get fseq 2 and 5.
			dataSet.forEach(row -> {
				int rowseq = 1;
				//data格式为id,entryid,seq,accessnodeid
				this.addTypeNode(row, "fisaptitude", rowseq++,  typeNodeMap, typeNumberMap, params);
				this.addTypeNode(row, "fisscene", rowseq++,  typeNodeMap, typeNumberMap, params);
				this.addTypeNode(row, "fissample", rowseq++,  typeNodeMap, typeNumberMap, params);
				this.addTypeNode(row, "fismaterial",rowseq++,  typeNodeMap, typeNumberMap, params);
				this.addTypeNode(row, "fisapprove", rowseq++ , typeNodeMap, typeNumberMap, params);
			});
		}
		// 3、已经将数据准备好后准备insert到T_SRM_ENTERTYPEENTRY准入类型单表数据中，同时更新之前准入类型的是否自动推送节点。
		if (params != null && !params.isEmpty()) {
			// The FISAUTOPUSH update lives inside insertData, so when no entertype row produced a
			// node row, that update is skipped as well.
			this.insertData(dbRoute, params);
		}
	}
	
	/**
	 * <p>
	 * 方案原来节点信息升级至现引擎后增加新的方案节点信息（即准入方案详情栏到多个准入准入节点修改后需要对方案配置的节点数据进行补齐）
	 * </p>
	 */
	private void addTypeNode(Row row, String fieldKey, int rowseq, Map<String, Long> typeNodeMap,
			Map<String, String> typeNumberMap, List<Object[]> params) {
		boolean fieldFlag = row.getBoolean(fieldKey);
		String billNumber = typeNumberMap.get(fieldKey);
		// 若当前准入方案为需维护准入方案等节点，且新节点信息集合中有此新节点，此时才进行对应的节点数据新增处理。
		if (fieldFlag && billNumber != null) {
			Long id = row.getLong("fid");
			Long entryId = DBServiceHelper.genGlobalLongId();
			// A null nodeId means no t_srm_accessnode row has this bizobject, and the flag is then
			// dropped without an error.
			Long nodeId = typeNodeMap.get(billNumber);
			if (nodeId != null) {
				// Element order must match the placeholders fid, fentryid, fseq, faccessnodeid in
				// insertData.
				Object[] param = { id, entryId, rowseq, nodeId };
				params.add(param);
			}
		}
	}
	
	/**
	 * <p>
	 * 准入方案5个节点编码map集合
	 * </p>
	 */
	private Map<String, String> getTypeNumber() {
		// Keys are the t_pur_entertype column names read in addTypeNode. Values are the fbizobject
		// codes used as keys of getTypeNodeMap.
		Map<String, String> nodeMap = new HashMap<String, String>(5);
		nodeMap.put("fisaptitude", "srm_aptitudeexam");
		nodeMap.put("fisscene", "srm_sceneexam");
		nodeMap.put("fissample", "srm_sampleexam");
		nodeMap.put("fismaterial", "srm_materialexam");
		nodeMap.put("fisapprove", "srm_supapprove");
		return nodeMap;
	}
	
	/**
	 * <p>
	 * 获取节点类型和节点ID的集合
	 * </p>
	 */
	private Map<String, Long> getTypeNodeMap(DBRoute dbRoute) {
		String sql = "select fid,fbizobject from t_srm_accessnode";
		Map<String, Long> typeNodeMap = new HashMap<String, Long>(10);
		try (DataSet dataSet = DB.queryDataSet("EntertypeUpgradeService.getTypeNodeMap", dbRoute, sql, null);) {
			dataSet.forEach(row -> {
				Long id = row.getLong("fid");
				String bizobject = row.getString("fbizobject");
				// If several access nodes share one fbizobject, the row read last overwrites the
				// earlier ones.
				typeNodeMap.put(bizobject, id);
			});
		}
		return typeNodeMap;
	}
	
	/**
	 * <p>
	 * 将原来的准入方案详情(aptitude)表头的几个节点信息插入到准入方案类型(type)单据分录
	 * </p>
	 */
	private void insertData(DBRoute dbRoute, List<Object[]> parms) {
		// 1、将从准入方案详情单据抽出来的新节点数据insert到准入方案类型分录中
		StringBuilder insertSb = new StringBuilder();
		insertSb.append(" insert into t_srm_entertypeentry(fid,fentryid,fseq,faccessnodeid)values(?, ?, ? , ?)");
		DB.executeBatch(dbRoute, insertSb.toString(), parms);
		// 2、批量更新准入详情中的FISAUTOPUSH
		DB.execute(dbRoute,
				"update T_PUR_APTITUDE set FISAUTOPUSH='1' where FISAUTOPUSH = ' '");
	}
}
