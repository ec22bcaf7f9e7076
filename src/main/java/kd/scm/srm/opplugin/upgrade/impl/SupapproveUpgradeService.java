/*
 * Rebuilds t_srm_approvedetail with one row for each configured scene, sample or material access
 * node on each entry of every supplier approval bill. nodeDataUpgrade empties the table, builds
 * the per-entertype node map once with getTypeNodeListMap, reads all matching approval bill ids
 * and handles them in pages of PAGE_SIZE. For each page, selectData queries the entry rows and
 * getInsertData turns each into detail parameters, using getBillNumber for the source bill number.
 * insertData then batch-inserts them. The node map is shared by all pages, while the bill number
 * cache lives for one page.
 */
package kd.scm.srm.opplugin.upgrade.impl;

import java.util.ArrayList;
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

public class SupapproveUpgradeService implements NodeUpgradeService {
	
	/**
	 * 
	 * <p>供应商准入审批单据中需要存在当前的单据对应准入方案中所有动态维护的准入节点的详情节点数据
	 * </p>
	 */
	public void nodeDataUpgrade() {
		DBRoute dbRoute = new DBRoute("pur");
		// 1、先删除新节点已存在的数据
		DB.execute(dbRoute, " delete from t_srm_approvedetail where 1=1 ");
		StringBuilder sql = new StringBuilder();
		sql.append(" select distinct s.fid from t_pur_approve s,t_pur_approveentry e,t_pur_aptitude tp,t_pur_entertype te");
		sql.append(" where s.fid = e.fid and s.faptitudenoid = tp.fid and tp.fentertypeid = te.fid order by s.fid desc ");
		//准入方案类型
		Map<Long, Map<String, Long>> typeNodeListMap = this.getTypeNodeListMap(dbRoute);
		//因为下面的循环执行可能会很多次，而且比较耗时，所以需要先将所有要处理的ID查出来
		//此处先不关闭dataset信息，将ID分批取出后再关闭
		try (DataSet dataSet = DB.queryDataSet("SupapproveUpgradeService.upgradeNodeInfo", dbRoute, sql.toString(), null)) {
			// Ids come back in descending fid order, so pages are processed from the highest bill
			// id down.
			List<Long> idList = new ArrayList<>();
			dataSet.forEach(row -> idList.add(row.getLong("fid")));
			//以500为一个单元取出所有要处理的ID
			int count = idList.size();
			// The page count is count / PAGE_SIZE rounded up. With a page size of 500, 1201 ids
			// give 3 pages covering indices 0–499, 500–999 and 1000–1200. Zero ids give no page
			// and no insert.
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
				if (subIdList != null && !subIdList.isEmpty()) {
					List<Object[]> params = this.selectData(subIdList, dbRoute, typeNodeListMap);
					if (params != null && !params.isEmpty()) {
						this.insertData(dbRoute, params);
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * <p>获取准入方案类型详情中配置的准入节点(除了供应商准入和供应商准入审批)的值
	 * </p>
	 */
	private Map<Long, Map<String, Long>> getTypeNodeListMap(DBRoute dbRoute) {
		// 1.1准入类型主表ID，准入类型分录表准入节点ID，准入节点bizobject属性名(准入方案类型配置的节点，供应商准入此处不需要，供应商准入设置会同步到准入方案详情)
		//准入节点类型之间需要用逗号隔开
		String sqlTypeNode = "select distinct t.fid,tp.faccessnodeid,node.fbizobject from t_pur_entertype t,t_srm_entertypeentry tp,t_srm_accessnode node "
				+ "where t.fid=tp.fid and node.fid=tp.faccessnodeid and node.fbizobject not in ('srm_aptitudeexam','srm_supapprove') "
				+ "order by t.fid desc,tp.faccessnodeid asc";
		// 1.2 准入类型对应的准入节点。
		Map<Long, Map<String, Long>> typeNodeListMap = new HashMap<>(10);
		try (DataSet dataSet = DB.queryDataSet("SupapproveUpgradeService.getTypeNodeListMap", dbRoute,
						sqlTypeNode, null);) {
			dataSet.forEach(row -> {
				Long typeId = row.getLong("fid");
				Long nodeId = row.getLong("faccessnodeid");
				String objectnumber = row.getString("fbizobject");
				// Rows are grouped by entertype id. Within a type, a second node with the same
				// fbizobject replaces the first. Since rows arrive in ascending faccessnodeid
				// order, the larger id is kept.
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
	 * 
	 * <p>
	 * 根据已存在单据的准入类型设置情况插入准入节点单据
	 * 1.循环准入审批中配置的每一个分录
	 * 2.循环当前分录中每一个准入节点的类型
	 * 3.获取准入节点类型中配置的各个准入方案类型中的准入节点,定义各节点顺序
	 * 4.对不同准入节点类型使用不同方法处理
	 * </p>
	 */
	private List<Object[]> selectData(List<Long> subIdList, DBRoute dbRoute,
			Map<Long, Map<String, Long>> typeNodeListMap) {
		List<Object[]> insertList = new ArrayList<>(subIdList.size() * 5);
		StringBuilder sb = new StringBuilder();
		sb.append(" select distinct s.fid,s.faptitudenoid,s.fscenenoid,tp.fentertypeid,tp.fhasscene,tp.fhassample,");
		sb.append(" tp.fhasmaterial,e.fentryid,e.fsamplenoid,e.ftestresult,e.ftrynoid,e.ftryresult");
		sb.append(" from t_pur_approve s,t_pur_approveentry e,t_pur_aptitude tp,t_pur_entertype te");
		sb.append(" where s.fid = e.fid and s.faptitudenoid = tp.fid and tp.fentertypeid = te.fid");
		// The page's Long ids are joined by commas straight into the IN list. The list is never
		// empty here because the caller skips empty pages.
		sb.append(" and s.fid in (").append(StringUtils.join(subIdList.toArray(new Long[subIdList.size()]), ',')).append(')');
		sb.append(" order by s.fid desc ");
		try (DataSet dataSet = DB.queryDataSet("SupapproveUpgradeService.selectData", dbRoute, sb.toString(), null)) {
			// The bill number cache is created per page. A source bill referenced by several
			// entries in one page is queried once, but it is queried again in a later page.
			Map<String, String> aptitudeBillnoMap = new HashMap<>();
			dataSet.forEach(row -> {
				List<Object[]> rowParams = getInsertData(row, dbRoute, typeNodeListMap, aptitudeBillnoMap);
				if (rowParams != null && !rowParams.isEmpty()) {
					insertList.addAll(rowParams);
				}
			});
		}
		return insertList;
	}
	
	private List<Object[]> getInsertData(Row row, DBRoute dbRoute, Map<Long, Map<String, Long>> typeNodeListMap,
			Map<String, String> aptitudeBillnoMap) {
		List<Object[]> params = new ArrayList<Object[]>(3);
		Long typeId = row.getLong("fentertypeid");
		Long entryid = row.getLong("fentryid");
		boolean hasscene = row.getBoolean("fhasscene");
		boolean hassample = row.getBoolean("fhassample");
		boolean hasmaterial = row.getBoolean("fhasmaterial");
		// An entertype with no scene, sample or material node yields no detail rows. Aptitude and
		// approval nodes are already excluded by the type query.
		if (typeNodeListMap.containsKey(typeId)) {
			// rowseq advances only when a node is added, so sequences stay contiguous. A type with
			// sample and material nodes but no scene node gives fseq 1 and 2.
			int rowseq = 1;
			Map<String, Long> nodeMap = typeNodeListMap.get(typeId);
			//1.1 现场评审（对应现场评审单）
			Long accessnodeId = nodeMap.get("srm_sceneexam");
			if (accessnodeId != null) {
				Long scenenoid = row.getLong("fscenenoid");
				String billno = this.getBillNumber(dbRoute, scenenoid, "srm_sceneexam",aptitudeBillnoMap);
				String nodestatus = "0";
				if (hasscene) {
					nodestatus = "1";
				}
				this.addNodeInfo(entryid, rowseq++, accessnodeId, billno, nodestatus, params);
			}
			//1.2样品检测（对应样品评审单）
			accessnodeId = nodeMap.get("srm_sampleexam");
			if (accessnodeId != null) {
				Long samplenoid = row.getLong("fsamplenoid");
				String nodestatus = "0";
				String billno = this.getBillNumber(dbRoute, samplenoid, "srm_sampleexam",aptitudeBillnoMap);
				// The status is "1" when fhassample is set. Otherwise ftestresult is copied only
				// when it is "1" or "2", and any other value, including null, leaves "0". The
				// scene node reads no result column, so its status is only "0" or "1".
				if (hassample) {
					nodestatus = "1";
				} else {
					String testresult = row.getString("ftestresult");
					if ("1".equals(testresult) || "2".equals(testresult)) {
						nodestatus = testresult;
					}
				}
				this.addNodeInfo(entryid, rowseq++, accessnodeId, billno, nodestatus, params);
			}
			//1.3试样评审（对应试样评审单）
			accessnodeId = nodeMap.get("srm_materialexam");
			if (accessnodeId != null) {
				Long trynoid = row.getLong("ftrynoid");
				String nodestatus = "0";
				String billno = this.getBillNumber(dbRoute, trynoid, "srm_materialexam",aptitudeBillnoMap);
				if (hasmaterial) {
					nodestatus = "1";
				} else {
					String tryresult = row.getString("ftryresult");
					if ("1".equals(tryresult) || "2".equals(tryresult)) {
						nodestatus = tryresult;
					}
				}
				this.addNodeInfo(entryid, rowseq++, accessnodeId, billno, nodestatus, params);
			}
		}
		return params;
	}
	
	private void addNodeInfo(Long entryid, int rowseq, Long accessnodeId, String billno, String nodestatus,
			List<Object[]> params) {
		Long detailId = DBServiceHelper.genGlobalLongId();
		// Element order must match the six placeholders of the insert in insertData. fentryid
		// links the detail to its approval entry, and detailId is a new global id.
		Object[] param = { entryid, detailId, rowseq, accessnodeId, billno, nodestatus };
		params.add(param);
	}
	
	/**
	 * 
	 * <p>将原来的准入节点对应的内容信息插入到准入详情节点单据
	 * </p>
	 */
	private void insertData(DBRoute dbRoute, List<Object[]> parms) {
		String insertSql = " insert into t_srm_approvedetail(fentryid,fdetailid,fseq,faccessnodeid,fnodebillno,fnodestatus)values( ?, ?, ? , ? , ? , ? ) ";
		DB.executeBatch(dbRoute, insertSql, parms);
	}
	
	/**
	 * 
	 * <p>获取准入节点编号，从将准入节点各表中取出，用于后续供应商准入审批单据补充数据
	 * <p>如果已经缓存了billno值，则直接取出，反之则从准入节点对应的单据中取出
	 * </p>
	 */
	private String getBillNumber(DBRoute dbRoute, Long billId, String objectnumber,
			Map<String, String> aptitudeBillnoMap) {
		String billno = " ";
		String aptitudeBillnoKey = billId + "_" + objectnumber;
		// A null or zero billId means the entry has no source bill. The single-space default is
		// then returned without a query, and nothing is cached.
		if (billId == null || billId == 0) {
			return billno;
		}
		String cachedBillno = aptitudeBillnoMap.get(aptitudeBillnoKey);
		if (cachedBillno != null) {
			billno = cachedBillno;
			return billno;
		}
		
		String sql = null;
		// Each node type reads fbillno from its own table. An unrecognised objectnumber leaves sql
		// null, skips the query and caches the blank default.
		if ("srm_sceneexam".equals(objectnumber)) {
			sql = "select fbillno,fid from t_pur_scene where fid=?";
		} else if ("srm_sampleexam".equals(objectnumber)) {
			sql = "select fbillno,fid from t_pur_sample where fid=?";
		} else if ("srm_materialexam".equals(objectnumber)) {
			sql = "select fbillno,fid from t_pur_material where fid=?";
		}
		Object[] queryParams = { billId };
		if (StringUtils.isNotBlank(sql)) {
			try (DataSet dataSet = DB.queryDataSet("SupapproveUpgradeService.getBillNumber", dbRoute, sql, queryParams);) {
				if (!dataSet.isEmpty()) {
					Row row = dataSet.next();
					billno = row.getString("fbillno");
				}
			}
		}
		// Misses are cached too, so a bill id that matched no row is not queried again in this
		// page. An example key is 1001_srm_sceneexam.
		aptitudeBillnoMap.put(aptitudeBillnoKey, billno);
		return billno;
	}
}
