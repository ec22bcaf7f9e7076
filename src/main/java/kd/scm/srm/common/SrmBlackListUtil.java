/*
 * addToBlackList turns each related-enterprise row of a blacklist bill into a srm_blackenterprise
 * record and each related-person row into a srm_blackperson record. It saves them together and
 * tags each with the bill's id as sourceid. deleteFromBlackList deletes by that sourceid, so all
 * records made from one bill go together.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 黑名单：拉黑单据审核时，其关联企业、关联人员也各自生成一条黑名单记录（sourceid = 拉黑单据id）
 */
public class SrmBlackListUtil {
    public static Map<String, Object> addToBlackList(String entity, long billId) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // Any runtime failure while loading or saving is caught and reported as succed false with
        // the exception message instead of propagating.
        try {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
            List<DynamicObject> rows = new ArrayList<>(8);
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity_e")) {
                DynamicObject black = newBlackRow("srm_blackenterprise", bill, row.getString("enumber"), row.getString("ename"));
                // Enterprise records get blacktype 1, the bill's org and enable 1. Person records
                // carry only number, name and sourceid.
                black.set("blacktype", "1");
                black.set("org", bill.get("org"));
                black.set("enable", "1");
                rows.add(black);
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity_p")) {
                rows.add(newBlackRow("srm_blackperson", bill, row.getString("pnumber"), row.getString("pname")));
            }
            // Rows from both entries are written in a single save call.
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            resultMap.put("succed", Boolean.TRUE);
        } catch (RuntimeException e) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
        }
        return resultMap;
    }

    public static void deleteFromBlackList(String entity, long billId) {
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("sourceid", "=", billId)});
    }

    private static DynamicObject newBlackRow(String entity, DynamicObject bill, String number, String name) {
        DynamicObject black = BusinessDataServiceHelper.newDynamicObject(entity);
        black.set("number", number);
        black.set("name", name);
        black.set("sourceid", bill.getPkValue());
        return black;
    }
}
