/*
 * Routes supplier access flow operations to an ISrmAccessNodeService implementation, chosen by
 * business object number. getNodeService finds the enabled srm_accessnode row for a business
 * object and instantiates its serviceclass by name. The verify and set-status methods pass that
 * service's returned message back in a map with "succed" and "message" keys, and a non-blank
 * message sets succed to false. pushBill instead loads auto-push aptitude exams, groups them by
 * the business object of each access node in their node entries, and makes one service call per
 * group.
 */
package kd.scm.srm.opplugin.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.sdk.scm.srm.extpoint.ISrmAccessNodeService;

public class FlowNodeServiceUtil {
    /**
     * 处理推送触发记录 根据缓存流程的实体服务，进行触发记录推送数据
     * @param aptitudeIds 资质评审单id集合
     */
    public static void pushBill(Set<Long> aptitudeIds){
        // A null or empty id set returns before any query is run.
        if(aptitudeIds == null || aptitudeIds.isEmpty()){
            return;
        }
        String selectFields = "id,billno,isautopush,aptitudeno,examresult,auditstatus,entry_node.accessnode";
        QFilter qFilter = new QFilter("id","in",aptitudeIds);
        // Only exams flagged isautopush are loaded, so exams listed in aptitudeIds without the
        // flag are silently ignored.
        qFilter.and("isautopush", "=", Boolean.TRUE);
        // 查询出记录
        DynamicObject[] aptitudeObjs = BusinessDataServiceHelper.load("srm_aptitudeexam",
                selectFields, qFilter.toArray());
        Map<String, ISrmAccessNodeService> numberServiceMap = new HashMap<>(aptitudeObjs.length);
        Map<String, List<DynamicObject>> numberNodeMap = new HashMap<>(aptitudeObjs.length * 5);
        // Fills both maps in one pass; a number whose node has a blank serviceclass gets a list
        // but no service, so its group is skipped at the null check below.
        putAptitudeMap(aptitudeObjs, numberServiceMap, numberNodeMap);
        if(!numberNodeMap.isEmpty()){
            for(Map.Entry<String, List<DynamicObject>> entry : numberNodeMap.entrySet()){
                String objectnumber = entry.getKey();
                ISrmAccessNodeService nodeService = numberServiceMap.get(objectnumber);
                if(nodeService != null){
                    // Called once per business object number, with every loaded exam that has a
                    // node entry for that object.
                    nodeService.pushBill(objectnumber, entry.getValue());
                }
            }
        }
    }

    /**
     * 验证单号
     * @param objectnumber 业务标识
     * @param aptitudeId 资质评审单id
     */
    public static Map<String, Object> verifyAptitudeNo(String objectnumber, Long aptitudeId, DynamicObject dataEntity) {
        // The default result is success with an empty message, which is returned unchanged
        // whenever the checks below are skipped.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", true);
        resultMap.put("message", "");
        // A missing entity, or an entity type without an org property, skips verification and
        // counts as success.
        if (dataEntity == null || dataEntity.getDynamicObjectType().getProperty("org") == null) {
            return resultMap;
        }
        // 获取到业务单据的组织信息
        DynamicObject org = dataEntity.getDynamicObject("org");
        // Verification only runs when SrmCategoryConfigUtil.isCategory accepts the org; any other
        // org is reported as success.
        if (!SrmCategoryConfigUtil.isCategory(org)) {
            // 此组织直接跳过校验
            return resultMap;
        }
        // 以上条件同时达到，才进行校验。
        String message = null;
        ISrmAccessNodeService nodeService = getNodeService(objectnumber);
        if (nodeService != null) {
            // 存在流程结点服务，则调用流程结点服务
            message = nodeService.verifyAptitudeNo(objectnumber, aptitudeId);
        } else {
            // With no enabled access node or no service class for this object, the failure message
            // names the object number through {0}.
            message = MessageFormat.format(ResManager.loadKDString("请检查单据({0})在供应商准入节点是否配置并启用或服务处理类。",
                    "FlowNodeServiceUtil_0", "scm-srm-opplugin", new Object[0]), objectnumber);
        }
        // A null or blank message from the service means the check passed.
        if (StringUtils.isNotBlank(message)) {
            resultMap.put("succed",false);
            resultMap.put("message",message);
        }
        return resultMap;
    }

    /**
     * 更新资质评审状态
     */
    public static Map<String, Object> setAptitudeNodeStatus(DynamicObject object, boolean finished) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", true);
        resultMap.put("message", "");
        // The entity type name of the bill serves as the business object number used to find the
        // service.
        String objectNumber = object.getDynamicObjectType().getName();
        String message = null;
        ISrmAccessNodeService nodeService = getNodeService(objectNumber);
        if (nodeService != null) {
            // The bill must carry an aptitudeno reference; otherwise the "no aptitude object"
            // message is returned and the service is not called.
            DynamicObject aptitude = object.getDynamicObject("aptitudeno");
            if (aptitude != null) {
                Long aptitudeId = aptitude.getLong("id");
                Date billdate = null;
                // billdate is read only when the entity type defines that property; otherwise null
                // is passed to the service.
                if (object.getDynamicObjectType().getProperty("billdate") != null) {
                    billdate = object.getDate("billdate");
                }
                if (aptitudeId != null) {
                    message = nodeService.setAptitudeNodeStatus(objectNumber, aptitudeId, finished, billdate);
                } else {
                    message = ResManager.loadKDString("请检查传入单据是否存在资质评审单ID信息。",
                            "FlowNodeServiceUtil_3", "scm-srm-opplugin", new Object[0]);
                }
            } else {
                message = ResManager.loadKDString("请检查传入单据是否存在资质评审单对象。",
                        "FlowNodeServiceUtil_2", "scm-srm-opplugin", new Object[0]);
            }
        } else {
            message = MessageFormat.format(ResManager.loadKDString("请检查单据({0})在供应商准入节点是否配置并启用或服务处理类。",
                    "FlowNodeServiceUtil_0", "scm-srm-opplugin", new Object[0]), objectNumber);
        }
        if (StringUtils.isNotBlank(message)) {
            resultMap.put("succed",false);
            resultMap.put("message",message);
        }
        return resultMap;
    }

    /**
     * 更新供应商准入单节点信息
     * @param nodeobjects 供应商准入单对应的准入节点数组
     * @param isAudit 是否是审批操作
     */
    public static Map<String, Object> setSupapproveNodeStatus(DynamicObject[] nodeobjects, boolean isAudit){
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed",true);
        resultMap.put("message","");
        String message = null;
        // The entity type of the first node decides the service for the whole array, so every node
        // must share one type, and an empty array throws ArrayIndexOutOfBoundsException here.
        String objectNumber = nodeobjects[0].getDynamicObjectType().getName();
        ISrmAccessNodeService nodeService = getNodeService(objectNumber);
        if(nodeService != null){
            message = nodeService.setSupapproveNodeStatus(objectNumber, nodeobjects, isAudit);
        }else{
            message = MessageFormat.format(ResManager.loadKDString("请检查单据({0})在供应商准入节点是否配置并启用或服务处理类。",
                    "FlowNodeServiceUtil_0", "scm-srm-opplugin", new Object[0]), objectNumber);
        }
        if (StringUtils.isNotBlank(message)) {
            resultMap.put("succed",false);
            resultMap.put("message",message);
        }
        return resultMap;
    }

    /**
     * 根据业务执行流程结点服务
     */
    private static ISrmAccessNodeService getNodeService(String objectnumber){
        ISrmAccessNodeService nodeService = null;
        // Only nodes with status "1" are considered, and loadSingleFromCache returns at most one
        // node for the business object.
        QFilter qFilter = new QFilter("status","=","1");
        qFilter.and("bizobject", "=", objectnumber);
        DynamicObject accessNode = BusinessDataServiceHelper.loadSingleFromCache("srm_accessnode", "id,serviceclass",
                qFilter.toArray());
        if(accessNode != null){
            String serviceclass = accessNode.getString("serviceclass");
            if(StringUtils.isNotBlank(serviceclass)){
                // A new service instance is created by class name on every call; the method
                // returns null when no enabled node exists or serviceclass is blank.
                nodeService = (ISrmAccessNodeService)TypesContainer.createInstance(serviceclass);
            }
        }
        return nodeService;
    }

    /**
     * 准入节点结点，赋值
     */
    private static void putAptitudeMap(DynamicObject[] aptitudeObjs, Map<String, ISrmAccessNodeService> numberServiceMap,
            Map<String, List<DynamicObject>> numberNodeMap) {
        // Example: exam A has nodes for X and Y and exam B has a node for X, which gives X:[A,B]
        // and Y:[A]; two entries for the same object add the exam twice.
        for(DynamicObject apt : aptitudeObjs){
            DynamicObjectCollection nodeEntries = apt.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
            for(DynamicObject nodeEntry : nodeEntries){
                DynamicObject accessnode = nodeEntry.getDynamicObject(SrmConstant.ACCESS_NODE);
                if(accessnode != null){
                    // The bizobject_id string is both the grouping key and the objectnumber later
                    // passed to the service.
                    String number = accessnode.getString("bizobject_id");
                    List<DynamicObject> numberAptitudes = numberNodeMap.get(number);
                    if(numberAptitudes != null){
                        numberNodeMap.get(number).add(apt);
                    }else{
                        numberAptitudes = new ArrayList(aptitudeObjs.length);
                        numberAptitudes.add(apt);
                        numberNodeMap.put(number, numberAptitudes);
                    }
                    String className = accessnode.getString("serviceclass");
                    // Only one service is kept per number; a blank class on an earlier entry still
                    // lets a later entry of the same number supply one.
                    if(!numberServiceMap.containsKey(number) && StringUtils.isNotBlank(className)){
                        ISrmAccessNodeService service = (ISrmAccessNodeService)TypesContainer.createInstance(className);
                        numberServiceMap.put(number, service);
                    }
                }
            }
        }
    }
}
