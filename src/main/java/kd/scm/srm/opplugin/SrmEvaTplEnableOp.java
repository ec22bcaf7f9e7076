/*
 * Enables an evaluation template. Before the operation's transaction, each selected template is
 * converted into a new srm_autoevatpl_ver record, which is given a version and a code-rule number,
 * marked enabled and audited, and saved. When a template's exectype is "2", the code first makes
 * sure an evt_event record exists, numbered from the bound bill object number and the operation.
 * It then makes sure a matching evt_subscription record exists that runs a class-type plugin
 * service, and registers the event number in a distributed cache for the current account. The
 * event and the subscription are each created only if no record with that number exists yet.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CodeRuleUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 评估模板启用
 *
 */
public final class SrmEvaTplEnableOp extends AbstractOperationServicePlugIn {
    /**
     * Appended to the event number to form the subscription number, and to the event's numberview.
     */
    private static final String SUFFIX_EVA = ".eva";
    private static final String EVT_SUBSCRIPTION = "evt_subscription";
    private static final String SPLIT = "-";
    private static final String EVT_EVENT = "evt_event";
    /**
     * Stored as the subscription's service reference, paired with EXECUTE_PLUGIN as its service
     * number.
     */
    private static final long SERVICE_EXECUTE_PLUGIN = 904236026388547584L;

    private static final String EXECUTE_PLUGIN = "executePlugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields that beforeExecuteOperationTransaction reads; exectype decides whether
        // events are attached.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billobject");
        e.getFieldKeys().add("op");
        e.getFieldKeys().add("exectype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // Each template is handled in turn, and with exectype "2" the event and subscription come
        // first. An exception thrown while attaching events therefore stops the version push for
        // that template and for the rest of the loop.
        for (DynamicObject data : dataEntities) {
            String exectype = data.getString("exectype");

            if ("2".equals(exectype)) {
                // 处理事件
                attachEvents(data);
            }

            // 生成模板版本
            pushAndSave(data);

        }
    }

    private DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    private void pushAndSave(final DynamicObject data) {
        final List<DynamicObject> targeBills = pushTargeBill(data.getPkValue(), "srm_autoevatpl",
            "srm_autoevatpl_ver");

        // Counted before saving, so the new version number is one past the existing count: with
        // two versions already saved for this template, each pushed bill gets version 3. The tplid
        // filter compares against the primary key turned into a string.
        DynamicObjectCollection existingVersions = QueryServiceHelper.query("srm_autoevatpl_ver", "id",
            new QFilter[] {new QFilter("tplid", "=", String.valueOf(data.getPkValue()))});

        // Every pushed bill gets the same version number but its own vernumber from the code rule,
        // and is stored already enabled and in audited status.
        for (DynamicObject targeBill : targeBills) {

            targeBill.set("version", existingVersions.size() + 1);
            targeBill.set("tplid", data.getPkValue());
            targeBill.set("enable", "1");
            targeBill.set("status", BillStatusEnum.AUDIT.getVal());
            targeBill.set("vernumber", CodeRuleUtil.getCodeRule("srm_autoevatpl_ver"));

        }
        SaveServiceHelper.save(targeBills.toArray(new DynamicObject[targeBills.size()]));
    }

    /**
     * Runs the conversion for a single source record and returns the loaded target objects,
     * unsaved; the caller sets their values and saves them.
     */
    private List<DynamicObject> pushTargeBill(final Object pkValue, final String sourceBillName,
        final String targetBillName) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceBillName);
        pushArgs.setTargetEntityNumber(targetBillName);
        // A conversion report is built so that per-bill failure messages are available if the push
        // fails.
        pushArgs.setBuildConvReport(true);

        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(pkValue);
        selectedRowList.add(row);
        pushArgs.setSelectedRows(selectedRowList);

        List<DynamicObject> targetData = new ArrayList<>(10);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // On failure, the fail messages of all bill reports are joined with no separator. If none
        // gave text, a localized default is used, and the result is thrown as a KDBizException.
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            result.getBillReports()
                .forEach(
                    report -> message.append(report.getFailMessage()));
            if (message.length() == 0) {
                message.append(ResManager.loadKDString("botp出现异常。", "SrmEvaTplEnableOp_2", "scm-srm-opplugin", new Object[0]));
            }
            throw new KDBizException(message.toString());
        } else {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetBillName);
            // Reference filling for the loaded targets is passed to
            // BusinessDataServiceHelper.loadRefence before they are returned.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
            targetData = result.loadTargetDataObjects(refDataProvider, mainType);
        }
        return targetData;
    }

    /**
     * 触发对象绑定事件
     */
    private void attachEvents(final DynamicObject trigger) {
        // 1.创建事件
        createEvent(trigger);

        // 2.创建事件订阅
        createEventSubscription(trigger);
    }

    /**
     * 创建事件订阅
     */
    private void createEventSubscription(final DynamicObject trigger) {
        // Numbers follow the event's: the bill object number, a dot and the operation, then
        // ".eva". For bill object obj and operation save, the event is obj.save and the
        // subscription is obj.save.eva.
        final String billobject = trigger.getString("billobject.number");
        final String op = trigger.getString("op");
        String eventNumber = billobject + "." + op;
        String eventSubscriptionNumber = eventNumber + SUFFIX_EVA;

        // If a subscription with this number already exists, the method ends, so neither the cache
        // nor the save is touched again.
        if (isEventExist(EVT_SUBSCRIPTION, eventSubscriptionNumber)) {
            return;
        }

        MainEntityType eventSubscriptionEntityType = EntityMetadataCache.getDataEntityType(EVT_SUBSCRIPTION);

        // 创建事件订阅
        List<DynamicObject> newEventSubscriptionDyns = new ArrayList<>(1);
        // Looked up by number after createEvent has run; if no event has this number, the map is
        // empty and the event field below is set to null.
        Map<String, Long> eventNumberToEventIdMap = getEventNumberToEventIdMap(eventNumber);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());

        DynamicObject newEventSubscriptionDyn = BusinessDataServiceHelper.newDynamicObject(EVT_SUBSCRIPTION);

        // 设置默认值
        newEventSubscriptionDyn = ParameterUtils.createDefaultEntity(eventSubscriptionEntityType, newEventSubscriptionDyn);

        newEventSubscriptionDyn.set("event", eventNumberToEventIdMap.get(eventNumber));
        newEventSubscriptionDyn.set("eventnumber", eventNumber);
        newEventSubscriptionDyn.set("number", eventSubscriptionNumber);
        newEventSubscriptionDyn.set("service", SERVICE_EXECUTE_PLUGIN);
        newEventSubscriptionDyn.set("servicenumber", EXECUTE_PLUGIN);

        // 执行插件配置
        String serviceConfig = "{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"srm\\\",\\\"class\\\":"
            + "\\\"kd.scm.srm.common.autoeva.SrmOpExecAutoEvatplService\\\"}\"}";
        newEventSubscriptionDyn.set("serviceconfig", serviceConfig);
        // The subscription name is the template name, a hyphen and the localized trigger text, the
        // same form the event's name uses.
        StringBuilder name = new StringBuilder(trigger.getString("name"));
        name.append(SPLIT);

        // 在启用评估模板时，动态指定该任务的名称为srm_autoevatpl表的name字段加连字符和文字“SRM绩效自动触发”
        name.append(ResManager.loadKDString("SRM绩效自动触发", "SrmEvaTplEnableOp_1", "scm-srm-opplugin", new Object[0]));
        newEventSubscriptionDyn.set("name", name.toString());
        newEventSubscriptionDyns.add(newEventSubscriptionDyn);

        // 加入缓存
        cache(billobject, cache, eventNumber);

        // 校验并保存
        CommonUtil.check(OperationServiceHelper.executeOperate("save", EVT_SUBSCRIPTION,
            newEventSubscriptionDyns.toArray(new DynamicObject[0]), OperateOption.create()));

    }

    private void cache(final String billObjectNumber, final DistributeSessionlessCache cache, final String eventNumber) {
        // The key is the current account id, then .evt.cacheEvent., then the bill object number,
        // so each account keeps its own set of event numbers per bill object.
        cache.addToSet(RequestContext.get().getAccountId() + ".evt.cacheEvent." + billObjectNumber,
            new String[] {eventNumber}, Integer.MAX_VALUE);
    }

    /**
     * 获取事件编码与事件ID映射
     *
     * @return key:eventNumber，value:eventId
     */
    private Map<String, Long> getEventNumberToEventIdMap(final String eventNumber) {
        // Holds at most one entry: the event whose number equals the argument, keyed by number
        // with its id as value.
        Map<String, Long> res = new HashMap<>();

        DynamicObject eventDyn = QueryServiceHelper.queryOne(EVT_EVENT, "id,number,numberview", new QFilter[] {new QFilter("number", "=", eventNumber)});
        if (eventDyn != null) {
            res.put(eventDyn.getString("number"), eventDyn.getLong("id"));
        }
        return res;
    }

    /**
     * 创建事件
     */
    private void createEvent(final DynamicObject trigger) {
        // The event number is the bill object number, a dot and the operation, the same value
        // createEventSubscription builds.
        final String billobject = trigger.getString("billobject.number");
        final String billobjectId = trigger.getString("billobject.id");
        final String op = trigger.getString("op");
        final String bizappid = trigger.getString("billobject.bizappid.id");
        String eventNumber = billobject + "." + op;

        // 不存在的时候创建
        if (isEventExist(EVT_EVENT, eventNumber)) {
            return;
        }

        MainEntityType eventEntityType = EntityMetadataCache.getDataEntityType(EVT_EVENT);

        // 创建事件
        List<DynamicObject> newEventDyns = new ArrayList<>(1);
        DynamicObject newEventDyn = BusinessDataServiceHelper.newDynamicObject(EVT_EVENT);

        // 设置默认值
        newEventDyn = ParameterUtils.createDefaultEntity(eventEntityType, newEventDyn);

        // The event points at the bill object's id as entity and its business app id as source;
        // numberview carries the .eva suffix while number does not.
        newEventDyn.set("number", eventNumber);
        newEventDyn.set("type", "cosmic");
        newEventDyn.set("entity", billobjectId);
        newEventDyn.set("source", bizappid);
        newEventDyn.set("numberview", eventNumber + SUFFIX_EVA);
        newEventDyn.set("description", ResManager.loadKDString("此事件由SRM后台自动创建。", "SrmEvaTplEnableOp_0", "scm-srm-opplugin", new Object[0]));
        newEventDyn.set("operation", op);

        StringBuilder name = new StringBuilder(trigger.getString("name"));
        name.append(SPLIT);
        name.append(ResManager.loadKDString("SRM绩效自动触发", "SrmEvaTplEnableOp_1", "scm-srm-opplugin", new Object[0]));
        newEventDyn.set("name", name.toString());

        newEventDyns.add(newEventDyn);

        // 校验并保存
        CommonUtil.check(OperationServiceHelper.executeOperate("save", EVT_EVENT, newEventDyns.toArray(new DynamicObject[0]), OperateOption.create()));

    }

    /**
     * True when any record of the given entity has this number; this keeps event and subscription
     * creation to once per number.
     */
    private boolean isEventExist(String meta, String number) {
        return QueryServiceHelper.exists(meta, new QFilter[] {new QFilter("number", "=", number)});
    }
}
