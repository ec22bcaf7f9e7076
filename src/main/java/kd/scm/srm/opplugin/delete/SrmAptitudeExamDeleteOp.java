/*
 * Delete operation plugin for aptitude exam records. It has the type field loaded with each record
 * and adds no validators of its own.
 */
package kd.scm.srm.opplugin.delete;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 资质考核记录删除
 */
public class SrmAptitudeExamDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("type");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }
}
