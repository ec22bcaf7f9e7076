/*
 * Handles a business event raised when an entity changes, and pushes the next bill in an aptitude
 * exam's node chain. handleEvent turns the event's business keys into ids. For an aptitude exam
 * these ids are the aptitude records themselves; for other bills, except approval bills, they are
 * mapped to their linked aptitude ids by a query. pushBill then loads each aptitude record and,
 * where isautopush is false, finds the node that follows the current bill's node and calls that
 * node's configured service class.
 */
package kd.scm.srm.opplugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.constant.SrmConstant;
import kd.sdk.scm.srm.extpoint.ISrmAccessNodeService;

/**
 * 业务事件订阅实体变更事件，实体变更后找到资质考核记录的下一节点，
 * 通过节点配置的服务类推送单据
 */
public class SrmNodeBotpEventPlugin implements IEventServicePlugin {
    private Log logger = LogFactory.getLog(SrmNodeBotpEventPlugin.class);
    @Override
    public Object handleEvent(KDBizEvent evt) {
        String eventNumber = evt.getEventNumber();
        Long eventId = evt.getEventId();

        logger.info(eventNumber + ".executePlugin start");

        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }

        // Events that are not entity events are logged and return their id without any further
        // work.
        if (entityEvent == null) {
            logger.info(eventNumber + ".executePlugin : evt == null");
            return evt.getEventId();
        }
        String entityKey = entityEvent.getEntityNumber();
        List<Long> pkIds = new ArrayList<Long>(entityEvent.getBusinesskeys().size());
        for (String businesskey :  entityEvent.getBusinesskeys()){
            // Each business key must parse as a long, otherwise Long.valueOf throws
            // NumberFormatException.
            pkIds.add(Long.valueOf(businesskey));
        }
        //资质考核记录
        QFilter qFilter;
        if ("srm_aptitudeexam".equals(entityKey)) {
            pushBill(pkIds, entityKey);
        } else if (!"srm_supapprove".equals(entityKey)) {
            qFilter = new QFilter("id", "in", pkIds);
            //根据id查询对应单据的资质考核记录
            DynamicObjectCollection curBills = QueryServiceHelper.query(entityKey, "id,aptitudeno", qFilter.toArray());
            // The same list is reused: the bill ids are replaced by one aptitude id per bill
            // found, so two bills on one aptitude record add that id twice.
            pkIds.clear();
            for (DynamicObject curBill : curBills) {
                pkIds.add(curBill.getLong("aptitudeno"));
            }
            //推送下一节点单据
            pushBill(pkIds, entityKey);
        }
        return eventId;
    }

    /**
     * 下一个节点推送
     * @param currentBillnumber 唯一标识
     */
    protected void pushBill(List<Long> aptitudeIds, String currentBillnumber) {
        // 资质考核记录单据要处理的业务属性
        String selectProperties = "id,billno,isautopush,entry_node,entry_node.id,entry_node.accessnode";
        // 查询资质考核记录
        QFilter qFilter = new QFilter("id", "in", aptitudeIds);
        DynamicObject[] aptitudes = BusinessDataServiceHelper.load("srm_aptitudeexam", selectProperties, qFilter.toArray());
        // 处理资质考核记录
        for (DynamicObject aptitude : aptitudes) {
            boolean isautopush = aptitude.getBoolean("isautopush");
            // 没有开启自动推送
            if (!isautopush) {
                // 获取节点行
                DynamicObjectCollection nodeentrys = aptitude.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
                // 是否下一节点标识
                boolean nextBillFlag = "srm_aptitudeexam".equals(currentBillnumber);
                // Example: with nodes [A, B, C] and current bill B, the flag turns on at B, C is
                // handled on the next pass and the loop stops. For an aptitude exam event the flag
                // starts true, so the first node A is handled.
                for (DynamicObject nodeentry : nodeentrys) {
                    DynamicObject accessnode = nodeentry.getDynamicObject(SrmConstant.ACCESS_NODE);
                    String objectnumber = accessnode.getString("bizobject_id");
                    if (nextBillFlag) {
                        String serviceclass = accessnode.getString("serviceclass");
                        // If the next node has no service class, nothing is pushed, but the loop
                        // still ends at that node.
                        if (StringUtils.isNotBlank(serviceclass)) {
                            ISrmAccessNodeService nodeService
                                    = (ISrmAccessNodeService) TypesContainer.createInstance(serviceclass);
                            List<DynamicObject> pushAptitudes = new ArrayList<DynamicObject>(1);
                            pushAptitudes.add(aptitude);
                            // The service receives the next node's business object id and a list
                            // holding only this aptitude record.
                            nodeService.pushBill(objectnumber, pushAptitudes);
                        }
                        break;
                    }
                    // If the current bill's node is the last row, or no row matches, no push
                    // happens for this aptitude record.
                    if (currentBillnumber.equals(objectnumber)) {
                        nextBillFlag = true;
                    }
                }
            }
        }
    }

}
