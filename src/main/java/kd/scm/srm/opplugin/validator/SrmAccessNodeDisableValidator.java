/*
 * Stops access nodes from being disabled while any srm_biztype entry still references them. It
 * collects the ids of all rows, runs one query for the business types whose entry rows point at
 * those nodes, and groups the type names by node id. Each row whose id appears in that grouping
 * gets one error that lists the referencing types.
 */
package kd.scm.srm.opplugin.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmAccessNodeDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity rowData : dataEntities) {
            DynamicObject dyo = rowData.getDataEntity();
            Long pkId = dyo.getLong("id");
            ids.add(pkId);
        }
        // A single query covers the whole batch, and the alias accessnodeid lets the result be
        // matched back to row ids.
        QFilter qFilter = new QFilter("entryentity.accessnode", "in", ids);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_biztype",
                "id,name,entryentity.accessnode.id accessnodeid", qFilter.toArray());
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            Map<Long, List<String>> nodeIdMap = new HashMap<>(dynamicObjects.size());
            dynamicObjects.forEach(t -> {
                // A business type that references one node in several entry rows adds its name
                // once per row.
                Long nodeId = t.getLong("accessnodeid");
                String name = t.getString("name");
                if (nodeIdMap.containsKey(nodeId)) {
                    nodeIdMap.get(nodeId).add(name);
                } else {
                    List<String> names = new ArrayList<>(dynamicObjects.size());
                    names.add(name);
                    nodeIdMap.put(nodeId, names);
                }
            });
            for (ExtendedDataEntity rowData : dataEntities) {
                DynamicObject dyo = rowData.getDataEntity();
                Long pkId = dyo.getLong("id");
                if (nodeIdMap.containsKey(pkId)) {
                    List<String> names = nodeIdMap.get(pkId);
                    // Example: types "T1" and "T2" both referencing node 7 give the name text
                    // "T1,T2" in the error for row 7.
                    String name = StringUtils.join(names.toArray(new String[names.size()]), ",");
                    addErrorMessage(rowData,
                            MessageFormat.format(ResManager.loadKDString("存在引用不能被禁用，供应商准入类型：{0}，引用了此准入节点。",
                                    "SrmAccessNodeDisableValidator_0", "scm-srm-opplugin", new Object[0]), name));
                }
            }
        }
    }
}
