/*
 * Fills the "entryentity" rows of each "srm_issuerfi" target bill after field mapping. It first
 * asks RfiVisibleUtil for the content configured for the bill's business type and org. When that
 * returns nothing, it falls back to enabled, audited "pbd_rficontent" records. Configured rows
 * carry content, required flag and description. Fallback rows carry only the content id, with
 * required set to false.
 */
package kd.scm.srm.opplugin.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.RfiVisibleUtil;

/**
 * @Description:认证申请下推立项申请单
 */
public class SrmCertificateToRFIOp extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("srm_issuerfi");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            /**
             * 获取立项配置
             *
             * 根据组织和业务类型获取立项配置的内容；
             *
             * 未找到立项配置，则默认取启用且已审核的立项内容，按序号排序
             */
            long orgId = bill.getLong("org.id");
            long bizTypeId = bill.getLong("biztype.id");
            DynamicObjectCollection rfiConfigContents = RfiVisibleUtil.queryRfiContentByBiztype(bizTypeId, orgId);
            DynamicObjectCollection defaultRfiConfigContents = null;
            List<DynamicObject> sortRfiConfigContents = new ArrayList<>();
            // The default query runs only when no configuration matched, so
            // defaultRfiConfigContents stays null in the configured case and is never read there.
            if (rfiConfigContents.isEmpty()) {
                defaultRfiConfigContents = QueryServiceHelper.query("pbd_rficontent", "id,name,seqnumber", new QFilter[]{
                        new QFilter("enable", "=","1").and(new QFilter("status", "=",BillStatusEnum.AUDIT.getVal()))}, "seqnumber");
                try {
                    // The query already orders by seqnumber, and this sort orders again by its
                    // integer value, so seqnumbers "1", "10", "2" come out as 1, 2, 10.
                    sortRfiConfigContents = defaultRfiConfigContents.stream().sorted((x, y) -> Integer.parseInt(x.getString("seqnumber")) - Integer.parseInt(y.getString(
                            "seqnumber"))).collect(Collectors.toList());
                } catch (Exception ex) {
                    // If any seqnumber is not an integer, parseInt throws and the rows keep the
                    // query's own order instead of failing the conversion.
                    sortRfiConfigContents = defaultRfiConfigContents;
                }
            }
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            if (!rfiConfigContents.isEmpty()) {
                for (DynamicObject data : rfiConfigContents) {
                    DynamicObject newRow = entryentity.addNew();
                    // Configured content comes back with entry-level fields under the
                    // "entryentity." prefix, one element per configured entry, so each element
                    // becomes one target row.
                    newRow.set("rficontent_id", data.get("entryentity.rficontent"));
                    newRow.set("required", data.getBoolean("entryentity.required"));
                    newRow.set("rfidesc", data.getString("entryentity.rfidesc"));
                }
            } else {
                // When neither the configuration nor the default query yields rows, the bill's
                // entry is left as mapped.
                if (!sortRfiConfigContents.isEmpty()) {
                    for (DynamicObject data : sortRfiConfigContents) {
                        DynamicObject newRow = entryentity.addNew();
                        newRow.set("rficontent_id", data.getLong("id"));
                        newRow.set("required", false);
                    }
                }
            }
        }
    }
}
