/*
 * Audits supplier category change bills. A validator flags any bill that has a row sharing
 * organization, supplier, category, material and category type with a row of a different bill in
 * the same batch. beforeExecuteOperationTransaction then cancels the operation if any valid bill
 * lacks an id or a supplier. beginOperationTransaction adds each bill to the category library and
 * sets it to the audited status, throwing a KDBizException on the first library failure. The entry
 * material and categorytype fields are prepared so those entries are loaded.
 */
package kd.scm.srm.opplugin.audit;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmCategoryLibUtil;

public class SrmCategoryChgAuditOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        if (!(fieldKeys.contains("auditstatus")))
            e.getFieldKeys().add("auditstatus");
        if (!(fieldKeys.contains("supplier")))
            e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("initiator");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.categorytype");
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            // Stops at the first bill whose id or supplier id is 0 and cancels the whole
            // operation, not just that bill.
            long supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
            long billId = SrmCommonUtil.getPkValue(obj);
            if (billId == 0L || supplierId == 0L) {
                e.setCancelMessage(ResManager.loadKDString("审批操作失败，单据ID和供应商不能为空。", "SrmCategoryChgAuditOp_0", "scm-srm-opplugin", new Object[0]));
                e.cancel = true;
                break;
            }
        }
    }

    /**
     * Bills are processed in order. A library failure throws, which stops the remaining bills and
     * aborts the operation with the returned message.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long billId = SrmCommonUtil.getPkValue(dataEntity);
            Map<String, Object> resultMap = SrmCategoryLibUtil.addToCategoryLib("srm_categorychg", billId);
            if (!((Boolean) resultMap.get("succed")).booleanValue())
                throw new KDBizException(ResManager.loadResFormat(
                        ResManager.loadKDString("审核操作失败,错误原因：%1", "SrmCategoryChgAuditOp_1", "scm-srm-opplugin", new Object[0]),
                        "SrmCategoryChgAuditOp_1", "scm-srm-opplugin",
                        new Object[]{
                                resultMap.get("message")
                        }));
            dataEntity.set("auditstatus", SrmSupplierStatusEnum.AUDIT);
        }
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                DynamicObject dynamicObject = null;
                // Maps each bill id string to its extended entity so errors attach to the right
                // bill; pkArray collects the same ids as Long values for the query.
                Map<String, ExtendedDataEntity> dataEntityMap = new HashMap<String, ExtendedDataEntity>(getDataEntities().length);
                Object[] pkArray = new Object[getDataEntities().length];
                for (int i = 0; i < (getDataEntities()).length; ++i) {
                    dynamicObject = getDataEntities()[i].getDataEntity();
                    dataEntityMap.put(dynamicObject.getString("id"), getDataEntities()[i]);
                    pkArray[i] = Long.valueOf(dynamicObject.getLong("id"));
                }
                // Selects header and entry fields for only the bills in this batch, so duplicates
                // are detected among these bills alone.
                DynamicObjectCollection dyos = QueryServiceHelper.query("srm_categorychg", "id,billno,org.id,supplier.id,entryentity.category.id,entryentity.categorytype,entryentity.material.id", new QFilter[]{
                        new QFilter("id", "in", pkArray)
                });
                // Sizing to size/0.75 lets the map take every row without rehashing; for example,
                // 30 rows give an initial capacity of 40.
                Map<String, String> keyMap = new HashMap<String, String>((int) (dyos.size() / 0.75D));
                for (int i = 0; i < dyos.size(); ++i) {
                    String org = dyos.get(i).getString("org.id");
                    String supplier = dyos.get(i).getString("supplier.id");
                    String catId = dyos.get(i).getString("entryentity.category.id");
                    String matId = dyos.get(i).getString("entryentity.material.id");
                    String type = dyos.get(i).getString("entryentity.categorytype");
                    // The key is the plain concatenation of the five values, for example org "1",
                    // supplier "2", category "3", material "4" and type "A" give "1234A". When
                    // rows share a key, the later row's billno overwrites the earlier one.
                    keyMap.put(org + supplier + catId + matId + type, dyos.get(i).getString("billno"));
                }
                for (DynamicObject dyo : dyos) {
                    String org = dyo.getString("org.id");
                    String supplier = dyo.getString("supplier.id");
                    String catId = dyo.getString("entryentity.category.id");
                    String matId = dyo.getString("entryentity.material.id");
                    String type = dyo.getString("entryentity.categorytype");
                    // A row is reported when its key maps to a different billno. For example, if
                    // bills B1 and B2 share key K, keyMap holds K→B2, so B1's rows are flagged
                    // with B2 and B2's own rows are not.
                    if (keyMap.containsKey(org + supplier + catId + matId + type) &&
                            !keyMap.get(org + supplier + catId + matId + type).equals(dyo.getString("billno"))) {
                        ExtendedDataEntity entity = dataEntityMap.get(dyo.getString("id"));
                        // Rows whose id has no matching entity get no message.
                        if (entity != null)
                            addErrorMessage(entity, MessageFormat.format(
                                    ResManager.loadKDString("单据{0}和{1}存在相同组织，相同供应商,相同类型,相同品类,相同物料的分录，请检查。",
                                            "SrmCategoryChgAuditOp_2", "scm-srm-opplugin",
                                            new Object[0]),
                                    new Object[]{
                                            dyo.getString("billno"),
                                            keyMap.get(org + supplier + catId + matId + type)
                                    }));
                    }
                }
            }
        });
    }
}
