/*
 * Routes each operated bill after the transaction by its "aptitudeno" reference. Rows without the
 * reference go to one protected hook and rows with it go to the other. Both hooks have empty
 * bodies here, so a subclass gets per-row behaviour only by overriding them.
 */
package kd.scm.srm.opplugin.submit;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 提交后按主数据（aptitudeno）是否存在分别处理
 */
public class AbstractSrmSubmitOpPlugin extends AbstractOperationServicePlugIn {
    /*主数据Id不存在情况*/
    protected void afterExecuteOperationTransactionWhenAptitudenoIsNull(AfterOperationArgs e, DynamicObject rowDynamicObject){}
    /*主数据Id存在情况*/
    protected void afterExecuteOperationTransactionWhenAptitudenoNoNull(AfterOperationArgs e, DynamicObject rowDynamicObject){}

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Each data entity reaches exactly one hook, in the order the framework supplies them.
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            DynamicObject aptitudeno = dynamicObject.getDynamicObject("aptitudeno");
            // A null reference picks the first hook, and any non-null referenced object picks the
            // second.
            if (Objects.isNull(aptitudeno)) {
                /*主数据Id不存在情况*/
                afterExecuteOperationTransactionWhenAptitudenoIsNull(e,dynamicObject);
            } else {
                /*主数据Id存在情况*/
                afterExecuteOperationTransactionWhenAptitudenoNoNull(e,dynamicObject);
            }
        }
    }
}
