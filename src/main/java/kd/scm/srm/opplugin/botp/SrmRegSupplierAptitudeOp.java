/*
 * Completes "srm_aptitudeexam" bills after field mapping, using the certification apply they
 * reference. It reads the apply's business type and category rows, then sets the entry type and
 * the flag fields from the loaded "srm_biztype" record. Under the new access flow, it appends
 * access nodes to "entry_node". Category rows are copied into "entryentity" only when category
 * configuration is on for the bill's org. Without an apply, type "0" is set only when the
 * supplier's regtype is "0".
 */
package kd.scm.srm.opplugin.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.util.AccessNodeUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * @Description:供应商注册申请-供应商资质信息-制单
 */
public class SrmRegSupplierAptitudeOp extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("srm_aptitudeexam");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject certificationapply = bill.getDynamicObject("certifiapply");
            String regtype = bill.getString("supplier.regtype");
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            long org = bill.getLong("org_id");
            if (certificationapply != null) {
                bill.set("type", "0");
                // The query returns one row per category entry with the header biztype repeated,
                // so row 0 gives the business type, and the aliases category, material and
                // categorytype are read per row below.
                DynamicObjectCollection collection = QueryServiceHelper.query("srm_certificationapply",
                        "biztype,categoryentity.category category,categoryentity.material material,categoryentity.categorytype categorytype", new QFilter[]{new QFilter("id", "=", certificationapply.getPkValue())});
                // When the apply record is not found, only type "0" is set and the entry, business
                // type and flags stay as mapped.
                if (collection != null && !collection.isEmpty()) {
                    // Existing rows are removed here, so with category configuration off the exam
                    // ends with an empty "entryentity".
                    entryentity.clear();
                    Long bizTypeId = collection.get(0).getLong("biztype");
                    bill.set("entertype_id", bizTypeId);
                    DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(collection.get(0).getLong("biztype"), "srm_biztype");
                    if (SrmCommonUtil.enableNewAccessFlow()) {
                        DynamicObjectCollection nodeApList = bill.getDynamicObjectCollection("entry_node");
                        DynamicObjectCollection nodeTypeList = bizType.getDynamicObjectCollection("entryentity");

                        // Map keys are business object numbers, matched below against each
                        // business-type node's bizobject_id.
                        Map<String, DynamicObject> mandatoryNodeMap = AccessNodeUtil.getNodeNumberMap(null, "1");
                        // Business type nodes whose object is in the map are skipped here; the map's
                        // nodes but the exam's own are added after, so each appears once. Business
                        // type nodes come first in entry order.
                        if (nodeTypeList != null && !nodeTypeList.isEmpty()) {
                            for (DynamicObject nodeType : nodeTypeList) {
                                DynamicObject node = nodeType.getDynamicObject("accessnode");
                                String billnumber = node.getString("bizobject_id");
                                DynamicObject mandatoryNode = mandatoryNodeMap.get(billnumber);
                                if (mandatoryNode == null) {
                                    DynamicObject newnode = nodeApList.addNew();
                                    newnode.set("accessnode_id", node.getLong("id"));
                                }
                            }
                        }
                        // 资质审查单自身不作为准入节点添加
                        mandatoryNodeMap.remove("srm_aptitudeexam");
                        for (DynamicObject node : mandatoryNodeMap.values()) {
                            DynamicObject newnode = nodeApList.addNew();
                            newnode.set("accessnode_id", node.getLong("id"));
                        }
                    }
                    // These flags are copied from the business type whether or not the new access
                    // flow is on.
                    bill.set("ischgflow", bizType.getString("ischgflow"));
                    bill.set("isscene", bizType.getString("isscene"));
                    bill.set("issample", bizType.getString("issample"));
                    bill.set("ismaterial", bizType.getString("ismaterial"));
                    bill.set("isapprove", bizType.getString("isapprove"));

                    if (SrmCategoryConfigUtil.isCategoryConfig(org)) {
                        for (DynamicObject cer : collection) {
                            DynamicObject addNew = entryentity.addNew();
                            addNew.set("category_id", cer.getLong("category"));
                            addNew.set("material_id", cer.getLong("material"));
                            addNew.set("categorytype", cer.getString("categorytype"));
                            // Every copied category row gets isenter "1" and orgstatus and
                            // categorystatus "9".
                            addNew.set("isenter", "1");
                            addNew.set("orgstatus", "9");
                            addNew.set("categorystatus", "9");
                        }
                    }
                }

            } else if ("0".equals(regtype)) {
                bill.set("type", "0");
            }
        }
    }
}
