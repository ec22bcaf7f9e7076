/*
 * Builds a supplier change bill by comparing edited supplier data with its stored copy:
 * pushSupChgBill loads the stored srm_supplier, runs compare over the header and then over each
 * entry row, and saves the gathered rows. compare reduces both sides to text with text() so that
 * equal values of different form match, writes one row per differing field, and takes the shown
 * value of references from label. SKIPPED keeps keys, statuses and bookkeeping fields out of both
 * passes.
 */
package kd.scm.common.util;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Supplier changes: a change bill holding the differences between edited supplier data and the
 * stored supplier, one row a field, as SrmSupChgCfmAgreeOp applies them on confirmation.
 */
public class SrmSupChgUtil {
    /** Keys, statuses and bookkeeping fields, which a change does not carry. */
    private static final List<String> SKIPPED = Arrays.asList("id", "seq", "masterid", "number", "billno", "billstatus",
            "status", "auditstatus", "enable", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate",
            "org", "createorg", "useorg", "ctrlstrategy", "supplier", "bizpartner", "supplier_status");

    /**
     * Compares the bill with the stored srm_supplier of the same id and saves a change bill of
     * targetEntity (supplier, bizpartner, org, origin = type) with a row per changed header field
     * and per changed field of entry rows (new rows get srcbillentryid 0). Answers succed, message
     * and billid.
     */
    public static Map<String, Object> pushSupChgBill(DynamicObject bill, String targetEntity, String type) {
        // The bill's own key is used to load the stored supplier, so the bill must carry the id of
        // an existing srm_supplier.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "srm_supplier");
        if (stored == null) {
            return SrmCommonUtil.result(false, ResManager.loadKDString("供应商不存在。", "SrmSupChgUtil_0", "scm-common"));
        }
        DynamicObject change = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        DynamicObjectCollection rows = change.getDynamicObjectCollection("entryentity");
        // Header pass: entryName and seq are empty, so these rows get srcbillentryid 0.
        compare(bill, stored, "", "", rows);
        for (IDataEntityProperty p : bill.getDynamicObjectType().getProperties()) {
            // Only entries found on both the bill and the stored supplier are compared.
            if (p instanceof EntryProp && stored.getDynamicObjectType().getProperty(p.getName()) instanceof EntryProp) {
                DynamicObjectCollection oldRows = stored.getDynamicObjectCollection(p.getName());
                DynamicObjectCollection newRows = bill.getDynamicObjectCollection(p.getName());
                // Rows are matched by id; a row with id 0 never matches because the filter needs a
                // nonzero id. Rows that exist only in the stored entry give no change row, since
                // only edited rows are walked.
                for (int i = 0; i < newRows.size(); i++) {
                    long rowId = SrmCommonUtil.getPkValue(newRows.get(i));
                    DynamicObject oldRow = oldRows.stream().filter(r -> rowId != 0L && SrmCommonUtil.getPkValue(r) == rowId)
                            .findFirst().orElse(null);
                    // An unmatched row is compared with a blank row of the stored entry type, so
                    // its fields that differ from that blank show as changes; seq is the 1-based
                    // position, e.g. the third row gives "3".
                    compare(newRows.get(i), oldRow == null ? new DynamicObject(oldRows.getDynamicObjectType()) : oldRow,
                            p.getName(), String.valueOf(i + 1), rows);
                }
            }
        }
        // With no difference nothing is saved and succed is false.
        if (rows.isEmpty()) {
            return SrmCommonUtil.result(false, ResManager.loadKDString("供应商信息没有变化，无需变更。", "SrmSupChgUtil_1", "scm-common"));
        }
        change.set("supplier", bill.getPkValue());
        change.set("bizpartner", stored.get("bizpartner"));
        change.set("org", stored.get("org"));
        change.set("origin", type);
        OperationResult saved = SaveServiceHelper.saveOperate(targetEntity, new DynamicObject[] {change}, OperateOption.create());
        Map<String, Object> result = SrmCommonUtil.result(saved.isSuccess(), saved.isSuccess() ? "" : CommonUtil.errorText(saved));
        // billid is read from the change object after the save attempt.
        result.put("billid", SrmCommonUtil.getPkValue(change));
        return result;
    }

    /** Adds a change row for each field of the same name whose value differs (entry rows: entryname and row number set). */
    private static void compare(DynamicObject edited, DynamicObject old, String entryName, String seq, DynamicObjectCollection rows) {
        for (IDataEntityProperty p : edited.getDynamicObjectType().getProperties()) {
            String field = p.getName();
            // Entry fields are skipped here because the caller compares them row by row; a field
            // absent from the old object is not compared.
            if (p instanceof EntryProp || SKIPPED.contains(field) || old.getDynamicObjectType().getProperty(field) == null) {
                continue;
            }
            String newText = text(edited.get(field));
            String oldText = text(old.get(field));
            // Comparison is on the text form, so 10.00 against 10, or two references with the same
            // id, are not changes.
            if (newText.equals(oldText)) {
                continue;
            }
            Object value = edited.get(field);
            DynamicObject row = rows.addNew();
            row.set("fieldname", field);
            row.set("entryname", entryName);
            row.set("srcentryid", seq);
            row.set("srcbillentryid", entryName.isEmpty() ? 0L : SrmCommonUtil.getPkValue(old));
            row.set("oldvalue", oldText);
            // newvalue holds the readable label of a reference, while srcbillid holds the
            // comparable text, i.e. the id or ids.
            row.set("newvalue", value instanceof DynamicObject ? label((DynamicObject) value) : newText);
            row.set("srcbillid", newText);
            // infotype: M multi-reference, Z reference, D date, B boolean, S anything else; the
            // multi-reference test runs first.
            row.set("infotype", p instanceof MulBasedataProp ? "M" : p instanceof BasedataProp ? "Z"
                    : value instanceof Date ? "D" : value instanceof Boolean ? "B" : "S");
        }
    }

    /** Comparable text: ids of references (sorted, comma-separated for multi-references), dates as yyyy-MM-dd, booleans as 1/0. */
    private static String text(Object value) {
        // Null becomes "", so a null value and an empty string count as equal.
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            // The TreeSet drops duplicate ids and sorts them as strings, so selection order does
            // not matter: ids 9 and 10 give "10,9" either way.
            TreeSet<String> ids = new TreeSet<>();
            ((DynamicObjectCollection) value).forEach(r -> ids.add(String.valueOf(r.get("fbasedataid") instanceof DynamicObject
                    ? ((DynamicObject) r.get("fbasedataid")).getPkValue() : r.get("fbasedataid"))));
            return String.join(",", ids);
        }
        if (value instanceof Date) {
            // Only the day is kept, so a change of time of day is not a change.
            return DateUtil.date2str((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof java.math.BigDecimal) {
            // Trailing zeros are dropped and plain notation kept: 1.50 gives "1.5" and 100 gives
            // "100" rather than "1E+2".
            return ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    private static String label(DynamicObject ref) {
        // Without a name property on the referenced type the id is shown instead.
        IDataEntityProperty name = ref.getDynamicObjectType().getProperties().get("name");
        return name == null ? String.valueOf(ref.getPkValue()) : ref.getString("name");
    }
}
