/*
 * Un-submit operation plugin for supplier change bills: it loads origin, audit status and
 * confirmation status, and before the operation transaction sets each bill's confirmation status
 * to null.
 */
package kd.scm.srm.opplugin.unsubmit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 供应商变更反提交插件
 *
 */
public class SrmSupChangeUnsubmitOp extends AbstractOperationServicePlugIn {

   @Override
   public void onPreparePropertys(PreparePropertysEventArgs e) {
      e.getFieldKeys().add("origin");
      e.getFieldKeys().add("auditstatus");
      e.getFieldKeys().add("cfmstatus");
   }

   @Override
   public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

      DynamicObject[] dataEntities = e.getDataEntities();
      for (DynamicObject dataEntity : dataEntities) {
         // Only cfmstatus changes; origin and auditstatus are loaded but not read in this class.
         dataEntity.set("cfmstatus" , null);
      }
   }
}
