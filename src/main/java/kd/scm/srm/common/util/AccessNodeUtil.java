/*
 * Builds two maps of access nodes keyed by the node's business object id. One comes from enabled
 * node records in the database and the other from node rows already on an entry, and because both
 * use the same key their key sets can be compared.
 */
package kd.scm.srm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.srm.common.constant.SrmConstant;

/**
 * 供应商准入节点：按业务对象编码取节点（与FlowNodeServiceUtil同样按 status、bizobject 取 srm_accessnode）
 */
public class AccessNodeUtil {
    /**
     * 已启用的准入节点，按业务对象编码；mandatory 不为空时只取该必选标识的节点，filter 为附加条件（可空）
     */
    public static Map<String, DynamicObject> getNodeNumberMap(QFilter filter, String mandatory) {
        // Conditions are joined with and, so mandatory and the extra filter can only narrow the
        // enabled set.
        QFilter qFilter = new QFilter("status", "=", "1");
        if (mandatory != null) {
            qFilter.and("mandatory", "=", mandatory);
        }
        if (filter != null) {
            qFilter.and(filter);
        }
        Map<String, DynamicObject> nodeMap = new LinkedHashMap<>(8);
        for (DynamicObject node : BusinessDataServiceHelper.load("srm_accessnode",
                "id,number,name,bizobject,mandatory,serviceclass", qFilter.toArray())) {
            // putIfAbsent keeps the first node loaded for a business object and drops later ones,
            // while LinkedHashMap preserves the load order.
            nodeMap.putIfAbsent(node.getString("bizobject_id"), node);
        }
        return nodeMap;
    }

    /**
     * 节点分录中已有的准入节点，按业务对象编码
     */
    public static Map<String, DynamicObject> getExistNumberMap(DynamicObjectCollection nodeRows) {
        Map<String, DynamicObject> nodeMap = new LinkedHashMap<>(8);
        for (DynamicObject row : nodeRows) {
            DynamicObject node = row.getDynamicObject(SrmConstant.ACCESS_NODE);
            // Rows with no node set are skipped.
            if (node != null) {
                nodeMap.putIfAbsent(node.getString("bizobject_id"), node);
            }
        }
        return nodeMap;
    }
}
