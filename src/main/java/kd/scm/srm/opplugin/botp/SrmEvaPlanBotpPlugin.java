/*
 * Adds scorer sub-rows under each index row of "srm_score" bills after conversion. It copies
 * scorer and weight from the "srm_evaplan_detail" records whose billid equals the bill's
 * taskbillid. The sub-entry type is read once from the first bill's first index row and reused to
 * build every new sub-row. A map keyed by the index primary key links each target index row to its
 * detail record, and the map is rebuilt per bill.
 */
package kd.scm.srm.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

public class SrmEvaPlanBotpPlugin extends AbstractConvertPlugIn {
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("srm_score");
        if (billDataEntitys == null || billDataEntitys.length == 0) {
            return;
        }
        DynamicObjectCollection firstIndexRows = billDataEntitys[0].getDataEntity().getDynamicObjectCollection("entry");
        // If the first bill has no index rows, the method returns for all bills, since the
        // sub-entry type is taken from that row.
        if (firstIndexRows == null || firstIndexRows.size() == 0) {
        	return;
		}
		// The "subentry" metadata is needed to create standalone sub-rows with new
		// DynamicObject(scorerType) before adding them.
		EntryProp scorerProp = (EntryProp) firstIndexRows.get(0).getDataEntityType().getProperties().get("subentry");
		EntryType scorerType = (EntryType) scorerProp.getItemType();
		
        Map<String, DynamicObject> indexMap = new HashMap<>(1024);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            long billId = billDataEntity.getDataEntity().getLong("taskbillid");
            DynamicObject[] srcIndexRows = BusinessDataServiceHelper.load("srm_evaplan_detail", "index,entryentity.scorer,entryentity.scorerweight", new QFilter[]{new QFilter("billid", "=", billId)});
			for (DynamicObject row : srcIndexRows) {
				// Keys are the index pk as a string, so two detail rows for the same index leave
				// only the later one.
				indexMap.put(row.getDynamicObject("index").getPkValue().toString(), row);
			}
			DynamicObjectCollection indexRows = billDataEntity.getDataEntity().getDynamicObjectCollection("entry");
			for (DynamicObject row : indexRows) {
				// Sequence restarts for every index row, so an index with three scorers gets seq
				// 1, 2, 3.
				int scorerSeq = 1;
				DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentry");
				DynamicObject scorerObj = indexMap.get(row.getDynamicObject("index").getPkValue().toString());		
				DynamicObjectCollection scorerRows = scorerObj.getDynamicObjectCollection("entryentity");
				for (DynamicObject scorerRow : scorerRows) {
					DynamicObject subRow = new DynamicObject(scorerType);
					subRow.set("seq", scorerSeq++);
					subRow.set("scorer_id", SrmCommonUtil.getPkValue(scorerRow.getDynamicObject("scorer")));
					subRow.set("scorerweight", scorerRow.getBigDecimal("scorerweight"));
					subRow.set("value", new BigDecimal(-1));
					subRows.add(subRow);
				}
			}
			// Clearing after each bill keeps one bill's index entries from matching rows of the
			// next bill.
			indexMap.clear();
		}

	}
}
