package kd.scm.common.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Strips leading and trailing spaces from the number and name of the operated base data, and from
 * the extra text fields that extFields() names, before they are saved.
 */
public abstract class AbstractCleanBASplaceOp extends AbstractOperationServicePlugIn {

    public abstract List<String> extFields();

    private List<String> cleanFields() {
        List<String> fields = new ArrayList<>(extFields());
        fields.add("number");
        fields.add("name");
        return fields;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(cleanFields());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<String> fields = cleanFields();
        for (DynamicObject data : e.getDataEntities()) {
            for (String field : fields) {
                if (data.getDynamicObjectType().getProperty(field) != null && data.get(field) instanceof String) {
                    data.set(field, ((String) data.get(field)).strip());
                }
            }
        }
    }
}
