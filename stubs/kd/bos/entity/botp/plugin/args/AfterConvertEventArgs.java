// Stand-in for the host platform: the target bills of a conversion once it is done.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targets;

    public AfterConvertEventArgs(ExtendedDataEntitySet targets) {
        this.targets = targets;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targets;
    }
}
