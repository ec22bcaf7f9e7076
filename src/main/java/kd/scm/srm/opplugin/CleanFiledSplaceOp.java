/*
 * Supplies the extra field list that the inherited AbstractCleanBASplaceOp cleanup works on; here
 * the list holds the single key pluginname.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.operation.AbstractCleanBASplaceOp;

/**
 *
 * 描述：清理原widget字段
 *
 */
public class CleanFiledSplaceOp extends AbstractCleanBASplaceOp {
    public CleanFiledSplaceOp() {
    }

    @Override
    public List<String> extFields() {
        List<String> list = new ArrayList<String>();
        //widget
        list.add("pluginname");
        return list;
    }
}
