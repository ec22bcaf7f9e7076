// Stand-in for the host platform: the outcome of a push: the target bills (unsaved, or saved by pushAndSave) and the reports.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }

    /** Frees the targets the result holds. */
    public void release(IRefrencedataProvider provider, MainEntityType type) {
        targets.clear();
    }
}
