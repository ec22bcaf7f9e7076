/*
 * Runs the supplier change filter extension for each bill and reports a refusal. The plugins
 * registered under "SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT" are created with SupChgFilterDefService as
 * the default. Each plugin is called with the bill's primary key, and the map it returns gives
 * "success" and "message".
 */
package kd.scm.srm.opplugin.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.scm.common.task.SupChgFilterDefService;
import kd.sdk.scm.common.extpoint.ISupChgFilterService;

/**
 * 变更单供应商变更过滤器校验
 */
public class SrmSupChgFilterValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			Object pkValue = dataEntity.getPkValue();
			// The bill's primary key is parsed from its string form, so it must be numeric.
			long supId=Long.parseLong(pkValue.toString());
			Map<String, Object> result=null;
			// The proxy and the plugin list are built anew for each bill.
			PluginProxy<ISupChgFilterService> pluginProxy=PluginProxy.create(new SupChgFilterDefService(), ISupChgFilterService.class, "SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT", null);
			List<ISupChgFilterService> plugins = pluginProxy.getPlugins();
			if (plugins!=null && !plugins.isEmpty()) {
			    for (ISupChgFilterService srmSupChgFilterService : plugins) {
			        // result is overwritten on each pass, so only the map from the last plugin in
			        // the list decides.
			        result=srmSupChgFilterService.supplierChgFilter(supId);
			    }
			}
			// With no plugins, result stays null and the bill passes.
			if (result != null && !(boolean) result.get("success")) {
				this.addErrorMessage(rowDataEntity, result.get("message").toString());
				// A rejected bill does not end validation; later bills in the batch are still
				// checked.
				continue;
			}
		}
	}
}
