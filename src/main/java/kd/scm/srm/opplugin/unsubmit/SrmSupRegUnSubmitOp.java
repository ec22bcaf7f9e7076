/*
 * Un-submit operation plugin for supplier registration bills. It registers
 * SrmSupRegUnSubmitValidator and loads audit status and execute result. Before the transaction, it
 * resets the audit status of each entity that passed validation to SrmSupplierStatusEnum.INITIAL.
 */
package kd.scm.srm.opplugin.unsubmit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.srm.opplugin.validator.SrmSupRegUnSubmitValidator;

/**
 * 供应商注册单反提交插件
 *
 */
public class SrmSupRegUnSubmitOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
      List<String> fieldKeys = e.getFieldKeys();
      fieldKeys.add("auditstatus");
      // auditstatus is written in beforeExecuteOperationTransaction; executeresult is not
      // referenced elsewhere in this class.
      fieldKeys.add("executeresult");
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

      super.beforeExecuteOperationTransaction(e);
      // The valid extended entities are the set left after validation, so a bill rejected by the
      // validator keeps its current audit status.
      List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

      for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
          DynamicObject obj = extendedDataEntity.getDataEntity();
          //将注册的审核状态设置为初始
          obj.set("auditstatus", SrmSupplierStatusEnum.INITIAL);

      }
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e){
      // The validator runs before beforeExecuteOperationTransaction, which is why its result
      // decides which entities reach the reset loop.
      e.addValidator(new SrmSupRegUnSubmitValidator());
  }

}
