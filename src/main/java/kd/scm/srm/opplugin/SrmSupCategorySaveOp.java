/*
 * After purchase catalog entries are saved, pushes them to an integrated external system.
 * Source-list entry ids on the rows are first checked against pm_sourcelist so that ids whose
 * entries no longer exist are not sent. Rows flagged as source list are then turned into request
 * maps and split by audit status into add and modify batches. If the CQ integration is configured,
 * those batches go to the CQ add/date-update and update/disable services. Otherwise, if the XK
 * integration is configured, all selected rows go straight to the XK add and disable services.
 * With neither configured, nothing is sent.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.srm.common.service.imp.SrmCateGoryAddPmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryAddXkInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryDisEffEctPmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryDisEffectXkInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryUpdateDatePmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryUpdatePmInvokeImp;

/**
 * Description: 采购目录保存操作插件！
 */
public class SrmSupCategorySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("supplier_id");
        fieldKeys.add("org_id");
        fieldKeys.add("category_id");
        fieldKeys.add("material_id");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier_number");
        fieldKeys.add("org_number");
        fieldKeys.add("material_number");
        fieldKeys.add("issourcelist");
        fieldKeys.add("modifytime");
        fieldKeys.add("categorytype");
        fieldKeys.add("modifier_id");
        fieldKeys.add("categorytype");
        fieldKeys.add("supplier");
        fieldKeys.add("effectdate");
        fieldKeys.add("expirydate");

        // Read after the save to link each row to its source list entry; the value may be empty.
        fieldKeys.add("sourcelistentryid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        List<Map<String, Object>> addReq = new ArrayList<>(1024);
        List<Map<String, Object>> modifyReq = new ArrayList<>(1024);
        Set<Long> sourceListEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity row : selectedRows) {
            DynamicObject dataEntity = row.getDataEntity();
            String sourcelistentryid = dataEntity.getString("sourcelistentryid");
            if (!StringUtils.isEmpty(sourcelistentryid)) {
                // Ids are kept as Long for the query filter; a non-numeric value makes
                // Long.parseLong throw a NumberFormatException here.
                sourceListEntryIds.add(Long.parseLong(sourcelistentryid));
            }
        }
        // 源头协同id 有可能会删除，所以当保存时,要判断此源头id在源头数据在不在
        Set<String> existSourceListEntryIds = new HashSet<>(16);
        // The query is skipped when no row carries an id, which leaves the existence set empty.
        if (sourceListEntryIds.size() > 0) {

            QFilter qFilter = new QFilter("entryentity.id", "in", sourceListEntryIds);
            DynamicObjectCollection pmSourceLists = QueryServiceHelper.query("pm_sourcelist",
                    "entryentity.id",
                    qFilter.toArray());
            for (DynamicObject row : pmSourceLists) {
                // Stored as strings so they compare directly with the string ids read from the
                // rows below.
                existSourceListEntryIds.add(row.getString("entryentity.id"));
            }
        }

        // 分桶，根据状态
        for (ExtendedDataEntity row : selectedRows) {
            DynamicObject dataEntity = row.getDataEntity();
            boolean issourcelist = dataEntity.getBoolean("issourcelist");
            String status = dataEntity.getString("auditstatus");
            long materialId = dataEntity.getLong("material_id");
            // Rows not flagged as source list are left out of both CQ batches, though the XK
            // branch still receives them.
            if (issourcelist) {
                Map<String, Object> reqMap = new HashMap<>();
                reqMap.put("org", dataEntity.getLong("org_id"));
                reqMap.put("supplier", dataEntity.getLong("supplier_id"));
                reqMap.put("modifier", dataEntity.getLong("modifier_id"));
                reqMap.put("modifytime", dataEntity.getDate("modifytime"));
                // The saved record's primary key is sent both as the request id and as the single
                // entry's entryid.
                reqMap.put("id", row.getBillPkId());
                String sourcelistentryid = dataEntity.getString("sourcelistentryid");
                //源头清单分录id不存在时置空
                if (existSourceListEntryIds.contains(sourcelistentryid)) {
                    reqMap.put("sourcelistentryid", sourcelistentryid);
                } else {
                    reqMap.put("sourcelistentryid", null);
                }

                reqMap.put("auditstatus", status);
                // Each request carries exactly one entry, built from this row's material,
                // category, type and validity dates.
                List<Map<String, Object>> entryentitys = new ArrayList<>();
                Map<String, Object> entryentityMap = new HashMap<>();
                entryentityMap.put("type", dataEntity.getString("categorytype"));
                entryentityMap.put("material", materialId);
                entryentityMap.put("materialsort", dataEntity.getLong("category_id"));
                entryentityMap.put("entryid", row.getBillPkId());
                entryentityMap.put("effectdate", dataEntity.getDate("effectdate"));
                entryentityMap.put("expirydate", dataEntity.getDate("expirydate"));
                entryentitys.add(entryentityMap);
                reqMap.put("entryentity", entryentitys);
                // Valid rows become additions; every other audit status, including null, goes to
                // the modify batch.
                if (SrmCategoryEnum.VALID.getVal().equals(status)) {
                    addReq.add(reqMap);
                } else {
                    modifyReq.add(reqMap);
                }
            }
        }
        //查看是否配置集成CQ
        boolean cqResult= ApiConfigUtil.hasCQScmConfig();
        // CQ takes precedence: when both integrations are configured, only the CQ services are
        // called.
        if(cqResult) {
            if (addReq.size() > 0) {
                SrmCateGoryAddPmInvokeImp addInvoke = new SrmCateGoryAddPmInvokeImp();
                // The add call runs before the date update on the same batch, just as the update
                // runs before the disable call below.
                addInvoke.invoke(addReq);
                SrmCateGoryUpdateDatePmInvokeImp cateGoryUpdateDate = new SrmCateGoryUpdateDatePmInvokeImp();
                cateGoryUpdateDate.invoke(addReq);
            }

            if (modifyReq.size() > 0) {
                SrmCateGoryUpdatePmInvokeImp upInvoke = new SrmCateGoryUpdatePmInvokeImp();
                upInvoke.invoke(modifyReq);
                SrmCateGoryDisEffEctPmInvokeImp cateGoryDisEffEct = new SrmCateGoryDisEffEctPmInvokeImp();
                cateGoryDisEffEct.invoke(modifyReq);
            }
        }else if (ApiConfigUtil.hasXKScmConfig()){
            //集成星空，直接传入选中的数据
            List<DynamicObject> selectDys=selectedRows.stream().map(x->x.getDataEntity()).collect(Collectors.toList());
            SrmCateGoryAddXkInvokeImp srmCateGoryAddXkInvokeImp=new SrmCateGoryAddXkInvokeImp();
            srmCateGoryAddXkInvokeImp.invoke(selectDys);
            SrmCateGoryDisEffectXkInvokeImp srmCateGoryDisEffectXkInvokeImp=new SrmCateGoryDisEffectXkInvokeImp();
            srmCateGoryDisEffectXkInvokeImp.invoke(selectDys);
        }



    }

}
