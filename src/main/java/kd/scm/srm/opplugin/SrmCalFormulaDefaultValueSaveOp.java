/*
 * Lets entry rows be saved with an empty default result by swapping in a marker value for the save
 * and swapping it back afterwards. beforeExecuteOperationTransaction writes
 * AutoFormulaUtils.DEFALULT_VALUE_VAL into each null defaultresult. endOperationTransaction turns
 * any value equal to that marker back into null on the in-memory entities.
 */
package kd.scm.srm.opplugin;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;

/**
 * 功能：保存时处理分录内默认结果的空值
 */
public final class SrmCalFormulaDefaultValueSaveOp extends AbstractOperationServicePlugIn {

  	@Override
  	public void onPreparePropertys(PreparePropertysEventArgs e) {
  		e.getFieldKeys().add("entryentity.defaultresult");
  	}

  	//保存前将空的默认结果置为默认值标记，保存后再还原为null
  	@Override
  	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
  		final DynamicObject[] dataEntities = e.getDataEntities();
  		for (final DynamicObject data : dataEntities) { 
  			DynamicObjectCollection entryentitys = data.getDynamicObjectCollection("entryentity");
  			for (DynamicObject entryentity : entryentitys) {
  				BigDecimal defaultresult = entryentity.getBigDecimal("defaultresult");
  				if (defaultresult == null) {
  					entryentity.set("defaultresult", AutoFormulaUtils.DEFALULT_VALUE_VAL);
  				}
  			}
  		}
  		
  	}
  	
  	
  	@Override
  	public void endOperationTransaction(final EndOperationTransactionArgs e) {
  		super.endOperationTransaction(e);
  		final DynamicObject[] dataEntities = e.getDataEntities();
  		for (final DynamicObject data : dataEntities) {
  			DynamicObjectCollection entryentitys = data.getDynamicObjectCollection("entryentity");
  			for (DynamicObject entryentity : entryentitys) {
  				BigDecimal defaultResult = entryentity.getBigDecimal("defaultresult");
  				// compareTo is used instead of equals, so a value differing from the marker only
  				// in scale, such as trailing zeros, still counts as the marker. A row whose real
  				// result equals the marker is cleared as well.
  				if (Objects.nonNull(defaultResult) && defaultResult.compareTo(AutoFormulaUtils.DEFALULT_VALUE_VAL) == 0) {
  					entryentity.set("defaultresult", null);
					
				}
  			}
  		}
  	}
}
