/*
 * Un-submit operation plugin for scene inspection bills. It requests header and entry fields, then
 * at the end of the operation transaction looks up, for each bill, the srm_mobileinspect records
 * linked through sceneno. It sets their bill status to "A" and gives the inspection bill audit
 * status "E" when at least one such record exists. The records and the bill are saved one bill at
 * a time inside the loop.
 */
package kd.scm.srm.opplugin.unsubmit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 现场检验反提交操作插件
 *
 */
public class SrmSceneExamUnSubmitOp extends AbstractOperationServicePlugIn {

   @Override
   public void onPreparePropertys(PreparePropertysEventArgs e) {

      // Of these keys, only auditstatus is used by code in this class.
      List<String> fieldKeys = e.getFieldKeys();
      fieldKeys.add("biztype");
      fieldKeys.add("auditopinion");
      fieldKeys.add("auditstatus");
      fieldKeys.add("supplier");
      fieldKeys.add("aptitudeno");
      fieldKeys.add("org");
      fieldKeys.add("material");
      fieldKeys.add("inspectstaff");
      fieldKeys.add("entryentity.category");
      fieldKeys.add("inspectentryentity.isleader");
   }

   @Override
   public void endOperationTransaction(EndOperationTransactionArgs e) {
      super.endOperationTransaction(e);

      DynamicObject[] dataEntities = e.getDataEntities();
      for (DynamicObject data : dataEntities) {
         // Each bill triggers its own query and two saves, so the cost grows with the number of
         // bills selected.
         setMobileInspectStatus(data);
      }
   }

   @Override
   public void afterExecuteOperationTransaction(AfterOperationArgs e) {
      super.afterExecuteOperationTransaction(e);

   }

   /**
    * 设置现场检验移动端反审核为已打回
    *
    * @param data  现场检验数据
    */
   private void setMobileInspectStatus(DynamicObject data) {
      // A null key or a key of "0" returns before any query runs, so no lookup or save happens for
      // a bill without a real id.
      Object pkValue = data.getPkValue();
      if (pkValue == null || pkValue.toString().equals("0")) {
         return;
      }

      // Only id and billstatus are loaded, which is all the reset below needs.
      DynamicObject[] mobileinspects = BusinessDataServiceHelper.load(
              "srm_mobileinspect",
              "id,billstatus",
              new QFilter[] {new QFilter("sceneno.id", "=", pkValue)});

      for (DynamicObject mobileinspect : mobileinspects) {
         mobileinspect.set("billstatus", "A");
      }
      // The save runs even when the array is empty because no record matched.
      SaveServiceHelper.save(mobileinspects);

      // Zero matches leave auditstatus unchanged; for example one linked record sets it to "E".
      if (mobileinspects.length > 0) {
         data.set("auditstatus", "E");
      }
      // The bill is saved in both cases, whether or not its status changed.
      SaveServiceHelper.save(new DynamicObject[] {data});
   }
}
