/*
 * Acts only when the new access flow is on and the operation key is "confirm"; in every other case
 * the method does nothing. It follows each confirmed improvement bill back to its source scene
 * exam through srcbillid, sets sceneresult to "1" on each scene exam found, and passes them to the
 * supplier approval node-status update with true.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

/** 整改复核确认提交
 * */
public class SrmImprovecfmAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        String opKey = e.getOperationKey();
        if(enableNewAccessFlow && "confirm".equals(opKey)) {
            DynamicObject[] data = e.getDataEntities();
            List<Long> sceneIds = new ArrayList<>(data.length);
            List<Long> ids = new ArrayList<>(data.length);
            for(DynamicObject obj : data){
                Long billId = obj.getLong("id");
                ids.add(billId);
            }
            QFilter qFilter = new QFilter("id","in",ids);
            // The bills are read again by id from srm_improve because srcbillid holds the id of
            // the originating srm_sceneexam record.
            DynamicObjectCollection collection = QueryServiceHelper.query("srm_improve","id,billno,srcbillid,confirmstatus",qFilter.toArray());
            collection.forEach(t -> sceneIds.add(t.getLong("srcbillid")));
            QFilter sceneFilter = new QFilter("id","in",sceneIds);
            // BusinessDataServiceHelper.load is used rather than a query because it returns
            // entities whose fields can be set, and sceneresult is set on them below.
            DynamicObject[] sceneExams = BusinessDataServiceHelper.load("srm_sceneexam","id,billno,aptitudeno,auditstatus,sceneresult",sceneFilter.toArray());
            List<DynamicObject> sceneList = new ArrayList<>(sceneExams.length);
            for(DynamicObject scene : sceneExams) {
                scene.set("sceneresult","1");
                sceneList.add(scene);
            }
            // Skips the node-status call when no scene exam was found, for example when no loaded
            // srcbillid matches an srm_sceneexam id.
            if(!sceneList.isEmpty()) {
                FlowNodeServiceUtil.setSupapproveNodeStatus(sceneList.toArray(new DynamicObject[sceneList.size()]),true);
            }
        }
   }
}
