/*
 * Applies an approved supplier change bill to the supplier registration record (srm_supplier) and
 * to the master-data supplier (bd_supplier), then saves both, copies attachments, marks the bill
 * confirmed, optionally syncs to EAS, moves group details and renames the business partner.
 * beforeExecuteOperationTransaction runs confirm once per bill. confirm turns each change row into
 * a typed value by its infotype and writes it either to a header field or to an entry row. Entry
 * rows go through processSrmEntry and then processBdEntry, which share srmEntryRowMap and
 * bdEntryRowMap, so several field changes on one source row update the same target row. The
 * master-data supplier is saved before the registration record, and any failure cancels the
 * operation with a message.
 */
package kd.scm.srm.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.sdk.SrmSupChgPurUserAdminModifyDefService;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierUtil;
import kd.scm.srm.common.SrmApproveUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.task.SrmSupChgInfoEffectDefService;
import kd.scm.srm.common.task.SrmSynBdSupplierService;
import kd.scm.srm.common.util.SupplierChgConfigFieldsUtil;
import kd.sdk.scm.srm.extpoint.ISrmSupChgInfoEffect;
import kd.sdk.scm.srm.extpoint.ISrmSupChgPurUserAdminModifyService;
import kd.sdk.scm.srm.extpoint.ISrmSynBdSupplierService;

/**
 * <p>
 * 内外供供应商确认审批通过操作
 */
public class SrmSupChgCfmAgreeOp extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(this.getClass().getName());
    /**
     * Entry field names that setEntryValue treats as attachment collections: their rows are
     * rebuilt from the new value instead of being set directly.
     */
    private static final Set<String> entryAttKeySet = new HashSet<>();

    /**
     * Cache of registration entry rows, keyed by entry name + source seq + entry id. Later change
     * rows for the same row update it instead of adding another. Cleared for each bill.
     */
    private final Map<String, DynamicObject> srmEntryRowMap = new HashMap<>();//srm单据字段

    /**
     * Cache of master-data entry rows, keyed by master-data entry name + source seq + entry id,
     * filled by putBdEntryRowMap and cleared for each bill.
     */
    private final Map<String, DynamicObject> bdEntryRowMap = new HashMap<>();//主数据供应商字段

    /**
     * Reloaded from configuration for each bill; maps a changed field name to the master-data
     * field names it also feeds, and every mapped name is added to the allowed set in
     * getContainFile.
     */
    private Map<String, ArrayList<String>> chgFieldsMap = new HashMap<>();//变更单据字段

    static {
        entryAttKeySet.add("goodsattachmentfield");
        entryAttKeySet.add("contractattachment");
        entryAttKeySet.add("attachmentfield");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {//校验的字段范围
        // Adds every bill field and entry field that confirm and processPurUser read, so that they
        // are loaded with the data entities handed to the transaction events.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("cfmopinion");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("cfmdate");
        fieldKeys.add("cfm");
        fieldKeys.add("supplier");

        fieldKeys.add("loadBill");

        fieldKeys.add("supplier_id");
        fieldKeys.add("bizpartner_id");
        fieldKeys.add("entryentity");
        fieldKeys.add("fieldname");
        fieldKeys.add("succed");
        fieldKeys.add("attachmentpanel");
        fieldKeys.add("attachmentpanel1");
        fieldKeys.add("seq");
        fieldKeys.add("entry_goods");
        fieldKeys.add("entry_index");
        // 采购合同*
        fieldKeys.add("entry_contract");
        fieldKeys.add("entry_award");
        // 资质证书*
        fieldKeys.add("entry_aptitude");
        //联系人信息*
        fieldKeys.add("entry_link");
        //银行信息*
        fieldKeys.add("entry_bank");
        //多品类entry
        fieldKeys.add("scopeentity");

        fieldKeys.add("newvalue");
        fieldKeys.add("srcbillid");
        fieldKeys.add("entryname");
        fieldKeys.add("srcentryid");
        fieldKeys.add("srcbillentryid");
        fieldKeys.add("oldvalue");
        fieldKeys.add("infotype");
        fieldKeys.add("changeattachment");
        fieldKeys.add("fbasedataid");
        fieldKeys.add("modifytime");
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("lastupdateuser");
        fieldKeys.add("modifier");
        fieldKeys.add("paramchguser");
        fieldKeys.add("bizpartner");
        fieldKeys.add("org");
        fieldKeys.add("other");

        fieldKeys.add("picchangedentry");
        fieldKeys.add("afterpicture");
        fieldKeys.add("pictureno");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Each bill is confirmed on its own; a failure on one bill cancels the operation through
        // args but the loop still goes on to the remaining bills.
        DynamicObject[] tempObjs = e.getDataEntities();
        for (DynamicObject obj : tempObjs) {
            confirm(obj, e);
        }
    }

    private void confirm(DynamicObject changeBillObj, BeforeOperationArgs args) {

        // A null bill or a bill without a confirmation status is skipped silently, with no message
        // and no cancel.
        if (changeBillObj == null) {
            return;
        }
        String cfmStatus = changeBillObj.getString("cfmstatus");
        if (cfmStatus == null) {
            return;
        }

        long billId = changeBillObj.getLong("id");

        // Taken once before any save and written later as the confirmation date.
        Date currDate = TimeServiceHelper.now();
        //获取需要处理的字段
        chgFieldsMap = SupplierChgConfigFieldsUtil.getChgFieldsMap();
        srmEntryRowMap.clear();
        bdEntryRowMap.clear();

        long supplierId = SrmCommonUtil.getPkValue(changeBillObj.getDynamicObject("supplier"));
        // Loads the registration record of the bill's supplier; if it or the supplier reference is
        // missing, the bill is left unchanged.
        DynamicObject regSupplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "id", "id", supplierId,
                null, null, null, null, null, null, null, "loadBill", null);
        // 更新srm供应商
        if (null == changeBillObj.getDynamicObject("supplier")) {
            return;
        }
        if (regSupplierObj == null) {
            return;
        }

        // 更新bd供应商


        Long bdSupplierId = changeBillObj.getDynamicObject("supplier").getLong("supplier_id");
        //加载新的集合过来
        DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(bdSupplierId, "bd_supplier");
        if (bdSupplier == null) {
            return;
        }

        // Collects the property names of the master-data supplier; getSynBdSupplierFields uses
        // them to sync a header field to a master-data field of the same name.
        DataEntityPropertyCollection properties = bdSupplier.getDynamicObjectType().getProperties();
        Set<String> bdsupplierFieldsSet = new HashSet<>(16);
        for (IDataEntityProperty iDataEntityProperty : properties) {
            String name = iDataEntityProperty.getName();
            bdsupplierFieldsSet.add(name);
        }

        // Only id, name and simplename are loaded, since the end of confirm overwrites just the
        // two names from the master-data supplier.
        DynamicObject bizPartner = BusinessDataServiceHelper.loadSingle(bdSupplier.getLong("bizpartner_id"),
                "bd_bizpartner", "id,name,simplename");

        // 供应商主数据相关字段名取配置名称；“公司配置”固定页面内的字段名不取配置名称。
        String bdSupplierSelector = DynamicObjectUtil.getSelectfields("bd_supplier", false);
        bdSupplierSelector = DynamicObjectUtil.getEntrySelectfields(bdSupplierSelector, "bd_supplier", "entry_linkman", false);
        bdSupplierSelector = DynamicObjectUtil.getEntrySelectfields(bdSupplierSelector, "bd_supplier", "entry_bank", false);
        String[] strs = bdSupplierSelector.split(",");
        List<String> bdList = Arrays.asList(strs);

        // --- 图片变更，图片字段取srm即可
        DynamicObjectCollection picChangedEntry = changeBillObj.getDynamicObjectCollection("picchangedentry");
        // Picture changes go to the registration record only: each row names the target field in
        // pictureno and carries the new picture in afterpicture.
        if (picChangedEntry != null && picChangedEntry.size() > 0) {
            for (DynamicObject picChangedRow : picChangedEntry) {
                String afterpicture = picChangedRow.getString("afterpicture");
                String pictureno = picChangedRow.getString("pictureno");
                regSupplierObj.set(pictureno, afterpicture);
            }
        }

        // ---基本字段和联系人信息、银行相关信息
        DynamicObjectCollection srmChangeEntry = changeBillObj.getDynamicObjectCollection("entryentity");

        // Filled only when a header change row targets the group field; both stay null otherwise,
        // and the group handling after the loop then does nothing.
        String newGroupId = null;
        String oldGroupId = null;

        if (srmChangeEntry != null && srmChangeEntry.size() > 0) {
            for (DynamicObject row : srmChangeEntry) {

                String entryname = row.getString("entryname").trim();
                String fieldName = row.getString("fieldname");
                // srcentryid holds the source row's seq as text and srcbillentryid its row id; an
                // id of 0 means a new row and 1 means find the row by seq.
                String seq = row.getString("srcentryid").trim();
                String infoType = row.getString("infotype");
                long entryId = row.getLong("srcbillentryid");

                Object value = null;
                // Raw value by info type: M builds a multi-basedata collection from the ids in
                // srcbillid, Z and Q take the referenced id from srcbillid (null when blank), and
                // every other type takes the newvalue text.
                if ("M".equals(infoType)) {
                    value = getMulBasedataValue(regSupplierObj, row, entryname, fieldName);
                } else {
                    if ("Z".equals(infoType) || "Q".equals(infoType)) {
                        value = StringUtils.isNotBlank(row.getString("srcbillid").trim()) ? row.getString("srcbillid").trim() : null;
                    } else {
                        value = row.getString("newvalue");
                    }
                }

                Object newvalue = null;
                // Dates are parsed as yyyy-MM-dd; a parse failure is only logged and leaves
                // newvalue null, so the target field is then set to null.
                if (value != null && "D".equals(infoType)) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        newvalue = simpleDateFormat.parse(value.toString());
                    } catch (ParseException e) {
                        log.error("日期转换失败：" + e.getMessage());
                    }
                } else if ("B".equals(infoType)) {
                    // The default flags of bank and linkman rows carry their value in srcbillid
                    // rather than in newvalue.
                    if ("isdefault".equals(fieldName) || "isdefault_link".equals(fieldName)) {
                        value = row.getString("srcbillid");
                    }
                    // Only the text "1" gives true; null or any other text gives false.
                    newvalue = value == null ? false : (value.equals("1") ? true : false);
                } else if ("A".equals(infoType)) {
                    // Builds a fresh attachment collection of the same type, copying the value at
                    // property index 1 of each change row into fbasedataid of a new row.
                    DynamicObjectCollection changeAttachmentCol = row.getDynamicObjectCollection("changeattachment");
                    DynamicObjectCollection entryAttNewValue = new DynamicObjectCollection(changeAttachmentCol.getDynamicObjectType(), null);
                    for (DynamicObject changeAttachment : changeAttachmentCol) {
                        DynamicObject targetAttachment = ORMUtil.newDynamicObject(changeAttachment.getDynamicObjectType());
                        targetAttachment.set("fbasedataid", changeAttachment.get(1));
                        entryAttNewValue.add(targetAttachment);
                    }
                    newvalue = entryAttNewValue;
                } else if ("S".equals(infoType) || "M".equals(infoType) || "Z".equals(infoType) || "Q".equals(infoType)) {
                    newvalue = value;
                } else if ("L".equals(infoType)) {
                    // The other field holds language/text pairs separated by ";;;", with ":::"
                    // between language and text; for example "zh_CN:::A;;;en_US:::B" gives a
                    // LocaleString with two items, and empty pieces are skipped.
                    String other = row.getString("other");
                    String[] langrows = other.split(";;;");
                    LocaleString mulilang = new LocaleString();
                    for (String lang : langrows) {
                        if (StringUtils.isEmpty(lang)) {
                            continue;
                        }
                        String[] locallangs = lang.split(":::");
                        mulilang.setItem(locallangs[0], locallangs[1]);
                    }
                    newvalue = mulilang;
                } else {
                    // Any other info type is handed to the extension plugins; each plugin's result
                    // overwrites the one before, so the last plugin wins, and with no plugin
                    // newvalue stays null.
                    PluginProxy<ISrmSupChgInfoEffect> pluginProxy = PluginProxy.create(new SrmSupChgInfoEffectDefService(), ISrmSupChgInfoEffect.class, "SCM_SRM_SUPCHGINFOEFFECT_EXT", null);
                    List<ISrmSupChgInfoEffect> plugins = pluginProxy.getPlugins();
                    if (plugins != null && !plugins.isEmpty()) {
                        for (ISrmSupChgInfoEffect supChgInfoEffect : plugins) {
                            newvalue = supChgInfoEffect.handleNewValue(row, value);
                        }
                    }
                }

                // --- srm供应商处理
                if (entryname != null && StringUtils.isNotBlank(entryname)) {
                    // Item type of the registration entry, used to create rows and to detect
                    // base-data fields that must be written through their _id property.
                    EntryType entryType = (EntryType) ((EntryProp) regSupplierObj.getDataEntityType().getProperties().get(entryname)).getItemType();

                    DynamicObjectCollection srmEntry = regSupplierObj.getDynamicObjectCollection(entryname);

                    //先排序
                    srmEntry.sort((left, right) -> {
                        return left.getInt("seq") - right.getInt("seq");
                    });
                    //重置序号
                    int i = 1;
                    for (DynamicObject entryRow : srmEntry) {
                        entryRow.set("seq", i++);
                    }

                    // Id 1 means the row is found by seq: the id of the row whose seq equals
                    // srcentryid is used, and if no row matches the id becomes 0 so that a new row
                    // is created.
                    if (entryId == 1) {
                        for (DynamicObject srmEntryRow : srmEntry) {
                            String rowSeq = srmEntryRow.getString("seq");
                            if (StringUtils.isNotBlank(rowSeq) && rowSeq.equals(seq)) {
                                entryId = srmEntryRow.getLong("id");
                                break;
                            }
                        }
                        if (entryId == 1) {
                            entryId = 0;
                        }
                    }

                    // Must run before the master-data step, because putBdEntryRowMap copies from
                    // the registration row this call caches under the same key.
                    processSrmEntry(srmEntry, seq, entryType, fieldName, entryname, newvalue, entryId);

                    // --- 合并处理bd供应商（按照实体）
                    if (null != bdSupplier) {
                        String bdEntryName = entryname;
                        // The registration entry entry_link corresponds to the master-data entry
                        // entry_linkman, and for linkman and bank the master-data item type
                        // replaces the registration one.
                        if (entryname.equals("entry_link")) {
                            bdEntryName = "entry_linkman";
                        }
                        if (bdEntryName.equals("entry_linkman") || bdEntryName.equals("entry_bank")) {
                            entryType = (EntryType) ((EntryProp) bdSupplier.getDataEntityType().getProperties().get(bdEntryName)).getItemType();
                        }

                        switch (bdEntryName) {
                            case "entry_linkman":
                                // Linkman field names containing "1" lose their last character,
                                // except phone1; for example mobile1 becomes mobile and then
                                // phone, and email1 becomes email.
                                if (fieldName.contains("1") && !unDealfield().contains(fieldName)) {
                                    fieldName = fieldName.substring(0, fieldName.length() - 1);
                                }
                                break;
                        }
                        //处理字段的不同/联系人字段
                        if ("entry_linkman".equals(bdEntryName)) {
                            fieldName = getBdEntryLinkman(fieldName);
                        }

                        /** 字段不同的处理*/
                        if ("entry_bank".equals(bdEntryName)) {
                            fieldName = getBdEntryBank(fieldName);
                        }

                        // Only entry fields listed in the master-data selector are synced, for
                        // example "entry_linkman.phone"; the field name passed on is the
                        // master-data name.
                        if (bdList.contains(bdEntryName + "." + fieldName)) {
                            DynamicObjectCollection bdentry = bdSupplier.getDynamicObjectCollection(bdEntryName);
                            processBdEntry(bdentry, srmChangeEntry, supplierId, entryType, entryname, fieldName, bdEntryName, newvalue, seq, entryId);
                        }
                    }
                    continue;
                }

                // --- 基本字段处理
                if ("group".equals(fieldName)) {
                    if (newvalue instanceof DynamicObject) {
                        newGroupId = ((DynamicObject) newvalue).getString("id");
                    } else {
                        newGroupId = String.valueOf(newvalue);
                    }
                    DynamicObject group = regSupplierObj.getDynamicObject("group");
                    oldGroupId = null != group ? group.getString("id") : "1";
                }

                // Header fields are written to the registration record under the change row's
                // field name without renaming.
                regSupplierObj.set(fieldName, newvalue);

                // --- bd供应商
                ArrayList<String> bdFieldNames = getSynBdSupplierFields(bdsupplierFieldsSet, fieldName);
                if (null == bdFieldNames) {
                    continue;
                }

                for (String curFieldName : bdFieldNames) {
                    // A target is written only when its name occurs as text somewhere in the
                    // joined selector list and is in the allowed set from getContainFile, which is
                    // rebuilt on every call.
                    if (null != bdSupplier && bdList.toString().contains(curFieldName)
                            && getContainFile().contains(curFieldName)) {
                        if (newvalue != null) {
                            // The supplier type code is mapped to the master-data code: text from
                            // "2" to "5" (compared as text) gives "3", "8" gives "2", "7" gives
                            // "4", "6" gives "5", "1" stays "1", and any other value is copied as
                            // it is.
                            if (curFieldName.equals("type")) {
                                if (newvalue.toString().compareTo("2") >= 0 && newvalue.toString().compareTo("5") <= 0) {
                                    bdSupplier.set("type", "3");
                                    continue;
                                } else if (newvalue.equals("8")) {
                                    bdSupplier.set("type", "2");
                                    continue;
                                }else if(newvalue.equals("7")){
                                    bdSupplier.set("type", "4");
                                    continue;
                                }else if(newvalue.equals("6")){
                                    bdSupplier.set("type", "5");
                                    continue;
                                }else if(newvalue.equals("1")){
                                    bdSupplier.set("type", "1");
                                    continue;
                                }else {
                                    bdSupplier.set("type", newvalue);
                                    continue;
                                }
                            }
                        }
                        // For multi-basedata a new collection is built for the master-data
                        // supplier instead of reusing the one set on the registration record; Q
                        // references are set through the _id property with the raw id text.
                        if ("M".equals(infoType)) {
                            newvalue = getMulBasedataValue(regSupplierObj, row, entryname, fieldName);
                            bdSupplier.set(curFieldName, newvalue);
                        } else if ("Q".equals(infoType)) {
                            bdSupplier.set(curFieldName + "_id", newvalue);
                        } else {
                            bdSupplier.set(curFieldName, newvalue);
                        }
                    }

                }

            }

        }
        DynamicObject supplier = changeBillObj.getDynamicObject("supplier");
        Object supplierPkValue = supplier.getPkValue();
        // Reads the stored linkman and phone before the registration record is saved below, so
        // processPurUser receives the values from before the change.
        DynamicObject srmSupplier = QueryServiceHelper.queryOne("srm_supplier", "id,linkman,phone", new QFilter[]{new QFilter("id", "=", supplierPkValue)});
        //供应商分类处理-1
        DynamicObjectCollection entry_groupstandard = bdSupplier.getDynamicObjectCollection("entry_groupstandard");


        /**供应商分类处理-2 */
        if (null != oldGroupId && null != newGroupId) {
            QFilter groupDetailfilter = new QFilter("supplier.id", "=", bdSupplier.getPkValue());
            groupDetailfilter.and(new QFilter("group.id", "=", CommonUtil.parseLong(oldGroupId)));
            String groupSeltors = "id,number,supplier.id,group.id,standard,group,standard.number,standard.id";
            DynamicObject[] groupDetails = BusinessDataServiceHelper.load("bd_suppliergroupdetail", groupSeltors, new QFilter[]{groupDetailfilter});
            if (null != groupDetails && groupDetails.length > 0) {
                for (DynamicObject groupDatail : groupDetails) {
                    String standardNumber = groupDatail.getString("standard.number");
                    if ("JBFLBZ".equals(standardNumber)) {
                        DynamicObject newRow = entry_groupstandard.addNew();
                        long standardId = groupDatail.getLong("standard.id");
                        long groupId = groupDatail.getLong("group.id");
                        DynamicObject standard = groupDatail.getDynamicObject("standard");
                        DynamicObject group = groupDatail.getDynamicObject("group");
                        newRow.set("standardid", standard);
                        newRow.set("groupid", group);
                        newRow.set("standardid_id", standardId);
                        newRow.set("groupid_id", groupId);
                        newRow.set("supplierid_id", bdSupplier.getPkValue());

                    }
                }
                log.info("@@保存供应商分类页签");

            }
        }


        // Every registration entry is pruned of rows with an empty key field or a repeated seq,
        // which also drops empty rows created for partial changes.
        DataEntityPropertyCollection srmProperties = regSupplierObj.getDynamicObjectType().getProperties();
        for (IDataEntityProperty srmProperty : srmProperties) {
            if (srmProperty instanceof EntryProp) {
                String entryName = srmProperty.getName();
                deleteInvalidRows(regSupplierObj, entryName);
            }
        }
        // Master-data linkman rows without a contact person are removed, and bank rows are pruned
        // by their key field like the registration entries.
        deleteBdIvalidLinkmans(bdSupplier, "entry_linkman", "contactperson");
        deleteInvalidRows(bdSupplier, "entry_bank");


        Date modifytime = changeBillObj.getDate("modifytime");
        DynamicObject lastupdateuser = changeBillObj.getDynamicObject("lastupdateuser");
        DynamicObject modifier = changeBillObj.getDynamicObject("modifier");
        Date lastupdatetime = changeBillObj.getDate("lastupdatetime");

        //设置bd供应商的联系人/银行默认行

        processBdEntryDefault(bdSupplier);
        // The modify time and modifier are chosen by SrmCommUtil from the bill's modify and
        // last-update values; the call is made twice with the same arguments to read the two
        // results.
        bdSupplier.set("modifytime", SrmCommUtil.getModifyTimeAndModifer(modifier, lastupdateuser, modifytime, lastupdatetime).get("lastupdatetime"));
        bdSupplier.set("modifier", SrmCommUtil.getModifyTimeAndModifer(modifier, lastupdateuser, modifytime, lastupdatetime).get("lastupdateuser"));


        // 更新主数据供应商
        log.info("@@保存bdSupplier:" + bdSupplier);
        if (Objects.nonNull(bdSupplier.getDynamicObjectCollection("entry_bank"))){
            log.info("@@保存bdSupplier.entry_bank:" + bdSupplier.getDynamicObjectCollection("entry_bank").toString());
        }
        // The master-data supplier is saved first by unauditing and re-auditing it; a failure
        // cancels with its message and returns before the registration record or the bill is
        // saved.
        Map<String, Object> bdResultMap = SrmApproveUtil.unauditAndAuditBdSupplier(bdSupplier);

        if (!(Boolean) bdResultMap.get("succed")) {
            args.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("变更单审批错误：%1。", "SrmSupChgCfmAgreeOp_3", "scm-srm-opplugin", new Object[0]), "SrmSupChgCfmPlugin_1", "scm-srm-formplugin", new Object[]{bdResultMap.get("message")}));
            args.setCancel(true);
            return;
        }


        log.info("保存srm_supplier：" + regSupplierObj);
        // Saves the registration record; the bill is updated only when this succeeds.
        Map<String, Object> resultMap = SrmCommonUtil.saveDynamicObject("srm_supplier", regSupplierObj);

        //更新附件数据,将单据上的附件？配置
        if ((Boolean) resultMap.get("succed")) {
            // For each configured pair of bill attachment field and supplier attachment panel, the
            // supplier's old attachments are deleted only when the bill has new ones, then the
            // bill's attachments are copied; any exception here is only logged and does not stop
            // the confirmation.
            try {
                // 获取附件字段
                Map<String, String> chgAttachFieldsMap = SupplierChgConfigFieldsUtil.getChgAttachFieldsMap(true);
                for (Map.Entry<String, String> entry : chgAttachFieldsMap.entrySet()) {
                    String key = entry.getKey();     //供应商变更单（需要生效的）附件字段
                    String value = entry.getValue(); //供应商附件面板字段
                    // srm_supplier的附件panel是否包含了bd_supplier的field对应附件
                    DynamicObjectCollection newAttachCol = AttachmentUtil.getAttachements("srm_supchange", billId, key, "id");
                    if (null != newAttachCol && newAttachCol.size() > 0) {
                        log.info("@@删除旧附件：" + supplierId);
                        AttachmentUtil.deleteAttachements("srm_supplier", supplierId, value);
                    }
                    AttachmentUtil.copyAttachment("srm_supchange", billId, key,     //变更单附件
                            "srm_supplier", supplierId, value);                     //供货单位附件
                }
            } catch (Exception e) {
                log.info("变更生效附件时读取配置异常" + e.getMessage());
            }

            // 更新变更单
            log.info(resultMap.toString());
            if ((Boolean) resultMap.get("succed")) {
                // Marks the bill confirmed with the opinion passed in the operation option, the
                // current user as confirmer and the time taken at the start, then saves it.
                changeBillObj.set("cfmstatus", "B");
                if (getOption().containsVariable("opinion")) {
                    changeBillObj.set("cfmopinion", getOption().getVariableValue("opinion"));
                }
                changeBillObj.set("cfm", RequestContext.get().getUserId());
                changeBillObj.set("cfmdate", currDate);
                log.info("保存srm_supchange:" + changeBillObj);
                resultMap = SrmCommonUtil.saveDynamicObject("srm_supchange", changeBillObj);
            }
        }

        // resultMap holds the bill save result when the supplier save succeeded, otherwise the
        // supplier save result; either failure cancels and returns.
        if (!(Boolean) resultMap.get("succed")) {
            args.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("变更单审批错误：%1。", "SrmSupChgCfmAgreeOp_3", "scm-srm-opplugin", new Object[0]), "SrmSupChgCfmPlugin_1", "scm-srm-formplugin", new Object[]{resultMap.get("message")}));
            args.setCancel(true);
            return;
        }

        /** 同步ERP/EAS数据 注册资料审核通过同步主数据供应商到EAS*/

        boolean isEAS = (boolean) SrmCommonUtil.getSrmParameter().get("isuseeas");
        //参数配置当前参数是否存在
        String isuseeasnew = "N";//默认值
        // The newsyneassupplier setting defaults to "N" when no such configuration row exists.
        DynamicObject config = QueryServiceHelper.queryOne("pur_updateparamconfig", "paramvalue", new QFilter[]{new QFilter("paramkey", "=", "newsyneassupplier")});
        if (config != null) {
            isuseeasnew = config.getString("paramvalue");
        }
        log.info("注册资料变更生效同步EAS新流程isuseeasnew参数值：" + isuseeasnew);
        String supplierNumber = null;

        try {
            // The older EAS sync runs only with an EAS configuration, the isuseeas parameter on
            // and newsyneassupplier equal to "N".
            if (ApiConfigUtil.hasEASScmConfig() && isEAS && "N".equals(isuseeasnew)) {
                // Reloaded after the save so that the audit status checked next is the stored one;
                // only a supplier in the success state is sent.
                regSupplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "id", "id", supplierId,
                        null, null, null, null, null, null, null, "loadBill", null);
                String auditstatus = regSupplierObj.getString("auditstatus");
                if (SrmSupplierStatusEnum.SUCCESS.getValue().equals(auditstatus)) {
                    List<DynamicObject> datas = new ArrayList<>();
                    datas.add(regSupplierObj);
                    Map<String, Object> easReturnMap = SupplierUtil.synCreateEasSupplier(datas);//EAS同步
                    if ("true".equalsIgnoreCase(easReturnMap.get("succed").toString()) && easReturnMap.get("number") != null) {
                        supplierNumber = easReturnMap.get("number").toString();
                    }
                    // An EAS failure cancels the operation with the EAS message; the changes saved
                    // above stay, and the rest of the confirmation still runs.
                    if ("false".equalsIgnoreCase(easReturnMap.get("succed").toString())) {
                        resultMap.put("message", easReturnMap.get("message"));
                        resultMap.put("succed", false);
                        args.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("变更单审批错误：%1。", "SrmSupChgCfmAgreeOp_3", "scm-srm-opplugin", new Object[0]), "SrmSupChgCfmPlugin_1", "scm-srm-formplugin", new Object[]{resultMap.get("message")}));
                        args.setCancel(true);
                    }
                }
            }
        } catch (Exception e) {
            args.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("变更单审批错误：%1。", "SrmSupChgCfmAgreeOp_3", "scm-srm-opplugin", new Object[0]), "SrmSupChgCfmPlugin_1", "scm-srm-formplugin", new Object[]{e.getMessage()}));
            args.setCancel(true);
            return;
        }

        //供应商分类
        if (null != oldGroupId && null != newGroupId) {
            QFilter groupDetailfilter = new QFilter("supplier.id", "=", bdSupplier.getPkValue());
            groupDetailfilter.and(new QFilter("group.id", "=", CommonUtil.parseLong(oldGroupId)));
            String groupSeltors = "id,number,supplier.id,group.id";
            DynamicObject[] groupDetails = BusinessDataServiceHelper.load("bd_suppliergroupdetail", groupSeltors, new QFilter[]{groupDetailfilter});
            if (null != groupDetails && groupDetails.length > 0) {
                for (DynamicObject groupDatail : groupDetails) {
                    groupDatail.set("group_id", newGroupId);
                }
                log.info("@@保存bd_suppliergroupdetail");
                SaveServiceHelper.save(groupDetails);
            }
        }

        // The business partner takes the master-data supplier's name and short name as plain
        // LocaleString values.
        bizPartner.set("name", new LocaleString(bdSupplier.getString("name")));
        bizPartner.set("simplename", new LocaleString(bdSupplier.getString("simplename")));
        log.info("@@保存业务伙伴:" + bizPartner);
        SaveServiceHelper.save(new DynamicObject[]{bizPartner});
        processPurUser(changeBillObj, srmSupplier, srmChangeEntry);
    }

    /**
     * Hands the change of the supplier's user to an extension service: nothing is done when
     * paramchguser is blank or "3", or when the bill has no business partner.
     */
    private void processPurUser(DynamicObject changeBillObj, DynamicObject srmSupplier, DynamicObjectCollection srmChangeEntry) {
        String paramchguser = changeBillObj.getString("paramchguser");
        DynamicObject bizpartner = changeBillObj.getDynamicObject("bizpartner");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("isStrict", String.valueOf(false));
        operateOption.setVariableValue("WF", String.valueOf(false));

        if (StringUtils.isBlank(paramchguser) || "3".equals(paramchguser) || bizpartner == null) {
            log.info("注册资料变更生效时处理供应商用户的bizpartner：" + bizpartner);
            return;
        }

        String newLinkMan = "";
        String newPhone = "";
        // Takes the new linkman (text for the current language) and phone from the change rows; if
        // several rows change the same field, the last one wins, and an unchanged field stays "".
        for (DynamicObject row : srmChangeEntry) {
            String fieldname = row.getString("fieldname");
            String newvalue = row.getString("newvalue");
            if ("linkman".equals(fieldname)) {
                newLinkMan = splitLinkman(newvalue);
            } else if ("phone".equals(fieldname)) {
                newPhone = newvalue;
            }
        }
        String supLinkman = srmSupplier.getString("linkman");
        String supPhone = srmSupplier.getString("phone");

        Object bizpartnerPkValue = bizpartner.getPkValue();


        // For mode "2" a blank new linkman falls back to the stored linkman; the phone gets no
        // such fallback.
        if ("2".equals(paramchguser)) {
            newLinkMan = StringUtils.isNotBlank(newLinkMan) ? newLinkMan : supLinkman;
        }

        // The registered extension replaces the default service when one is present; both receive
        // the old and new linkman and phone.
        PluginProxy<ISrmSupChgPurUserAdminModifyService> pluginProxy = PluginProxy.create(new SrmSupChgPurUserAdminModifyDefService(), ISrmSupChgPurUserAdminModifyService.class, "SCM_SRM_SRMSUPCHGPURUSERAADMINMODIFY_EXT", null);

        //调用注册资料变更生效插件方法
        String finalNewLinkMan = newLinkMan;
        String finalNewPhone = newPhone;
        pluginProxy.callReplaceIfPresent(service -> {

            service.changePurUser(changeBillObj, bizpartnerPkValue, paramchguser, supLinkman, supPhone, finalNewLinkMan, finalNewPhone);
            return null;
        });

    }

    /**
     * Picks the current language's text from a value like "zh_CN:A;en_US:B": with en_US this gives
     * "B", with a language that is not present it gives the last pair's text "B", and a value with
     * no "lang:text" pair is returned unchanged.
     */
    private String splitLinkman(String newvalue) {
        String res = "";
        //获取当前语言
        Lang lang = RequestContext.get().getLang();
        String langStr = lang.toString();
        //分割字符串
        String[] splits = newvalue.split(";");
        Map<String, String> map = new HashMap<>(16);
        String def = newvalue;
        for (String split : splits) {
            String[] parts = split.split(":");
            if (parts == null || parts.length < 2) {
                continue;
            }
            map.put(parts[0], parts[1]);
            def = parts[1];
        }

        if (map.containsKey(langStr)) {
            res = map.get(langStr);
        } else {
            res = def;
        }
        return res;
    }

    private void processPurUser(DynamicObject changeBillObj, Object bizpartnerPkValue, String newLinkMan, String newPhone) {
    }

    private void disablePurSupUser(Object bizpartnerPkValue) {
    }

    private void createPurSupUser(DynamicObject changeBillObj, String newLinkMan, String newPhone) {
    }


    /**
     * 处理供应商主数据i页签
     *
     * @param bdEntry
     * @param srmChangeEntry
     * @param srmSupplierId
     * @param entryType
     * @param srmEntryName
     * @param fieldName
     * @param bdEntryName
     * @param newValue
     */
    private void processBdEntry(DynamicObjectCollection bdEntry, DynamicObjectCollection srmChangeEntry, Long srmSupplierId, EntryType entryType, String srmEntryName, String fieldName, String bdEntryName, Object newValue, String srcSeq, Long entryId) {
        // Rows are matched on account against bankaccount for banks, and on mobile1 plus email1
        // against phone plus email for linkmen; any other entry has no match fields, so its match
        // value is "" and it equals the first existing row.
        String meta = "bd_supplier";
        List<String> bdMatchFieldsList = new ArrayList<>();
        List<String> matchFieldsList = new ArrayList<>();

        if (bdEntryName.equals("entry_bank")) {
            buildMatchFields(matchFieldsList, bdMatchFieldsList, "account", "bankaccount");
        } else if (bdEntryName.equals("entry_linkman")) {
            buildMatchFields(matchFieldsList, bdMatchFieldsList, "mobile1", "phone");
            buildMatchFields(matchFieldsList, bdMatchFieldsList, "email1", "email");
        }
        synBdSupplierEntry(meta, bdEntry, srmChangeEntry, matchFieldsList, bdMatchFieldsList, entryType, srmEntryName, srcSeq, bdEntryName, fieldName, newValue, srmSupplierId, entryId);
    }

    private void processBdEntryDefault(DynamicObject bdSupplier) {
        // Applies the same default-row rule to the linkman and bank entries.
        DynamicObjectCollection entry_linkman = bdSupplier.getDynamicObjectCollection("entry_linkman");
        DynamicObjectCollection entry_bank = bdSupplier.getDynamicObjectCollection("entry_bank");

        setBdEntryFefault(entry_linkman, "isdefault_linkman");
        setBdEntryFefault(entry_bank, "isdefault_bank");
    }

    /**
     * When no row has the default flag set, the first row gets it; an empty entry is left as it
     * is.
     */
    private void setBdEntryFefault(DynamicObjectCollection bdEntry, String defaultField) {
        boolean isDefault = false;
        for (DynamicObject entryRow : bdEntry) {
            isDefault = entryRow.getBoolean(defaultField);
            if (isDefault) {
                break;
            }
        }

        if (!isDefault) {
            if (bdEntry.size() > 0) {
                bdEntry.get(0).set(defaultField, true);
            }
        }
    }

    /**
     * 采购匹配字段
     *
     * @param matchFieldsList
     * @param bdMatchFieldsList
     * @param srmEntryField
     * @param bdEntryField
     */
    private void buildMatchFields(List<String> matchFieldsList, List<String> bdMatchFieldsList, String srmEntryField, String bdEntryField) {
        // The two lists stay aligned by position, so the Nth registration field is compared with
        // the Nth master-data field.
        matchFieldsList.add(srmEntryField);
        bdMatchFieldsList.add(bdEntryField);
    }

    private void synBdSupplierEntry(String meta, DynamicObjectCollection bdEntry, DynamicObjectCollection srmChangeEntry, List<String> matchFieldsList, List<String> bdMatchFieldsList, EntryType entryType, String srmEntryName, String srcSeq, String bdEntryName, String fieldName, Object newValue, Long srmSupplierId, Long entryId) {
        // Keys use the registration entry name for the registration cache and the master-data
        // entry name for this cache, both with the same seq and id, so both point at one source
        // row.
        String srmEntryRowKey = srmEntryName + srcSeq + entryId;
        String bdEntryRowKey = bdEntryName + srcSeq + entryId;
        // The match value is computed on every call, but it is only used when the row is not
        // cached yet.
        String matchValue = getMatchValue(srmChangeEntry, matchFieldsList, srmEntryName, srmSupplierId, srcSeq, entryId);

        DynamicObject bdEntryRow = bdEntryRowMap.get(bdEntryRowKey);
        if (bdEntryRow == null) {
            bdEntryRow = putBdEntryRowMap(meta, bdEntry, bdMatchFieldsList, entryType, matchValue, bdEntryRowKey, srmEntryRowKey);
        }

        // Base-data fields are written through their _id property.
        DynamicProperty property = entryType.getProperty(fieldName);
        if (property instanceof BasedataProp) {
            fieldName = fieldName + "_id";
        }

        //默认字段的处理：如果默认字段有新值，则把其他行默认字段置为false
        setDefaultField(bdEntry, fieldName, newValue);
        bdEntryRow.set(fieldName, newValue);
    }

    /**
     * Builds the text used to find the master-data row by concatenating match field values with no
     * separator; for example mobile "x" and email "y" give "xy".
     */
    private String getMatchValue(DynamicObjectCollection srmChangeEntry, List<String> matchFieldsList, String srmEntryName, long srmSupplierId, String srcSeq, long entryId) {
        StringBuilder matchValue = new StringBuilder();
        log.info("构造匹配值：" + "@@srmChangeEntry" + srmChangeEntry + "@@srcSeq" + srcSeq + "@@entryId" + entryId + "@@srmEntryName" + srmEntryName + "@@matchFieldsList" + matchFieldsList);
        //entryId不为空，直接根据id去查找srm供应商单据匹配的分录行
        if (entryId != 0) {
            DynamicObject srmSupplier = BusinessDataServiceHelper.loadSingle(srmSupplierId, "srm_supplier");
            DynamicObjectCollection srmEntry = srmSupplier.getDynamicObjectCollection(srmEntryName);
            for (DynamicObject srmEntryRow : srmEntry) {
                long id = srmEntryRow.getLong("id");
                if (id == entryId) {
                    for (String field : matchFieldsList) {
                        String value = srmEntryRow.getString(field);
                        matchValue.append(value);
                    }
                    break;
                }
            }
        } else {
            // For a new row (id 0) the values come from change rows with the same seq and id 0, in
            // the order of the match field list.
            for (String field : matchFieldsList) {
                for (DynamicObject srmChangeEntryRow : srmChangeEntry) {
                    long srcbillentryid = srmChangeEntryRow.getLong("srcbillentryid");
                    String fieldName = srmChangeEntryRow.getString("fieldname");
                    String seq = srmChangeEntryRow.getString("srcentryid");
                    if (srcbillentryid == entryId && srcSeq.equals(seq) && fieldName.equals(field)) {
                        matchValue.append(srmChangeEntryRow.getString("newvalue"));
                    }
                }
            }
        }
        return matchValue.toString();
    }

    /**
     * @param meta              供应商主数据主类型
     * @param bdEntry           供应商主数据分录字段
     * @param bdMatchFieldsList 供应商主数据匹配字段集合
     * @param entryType         供应商dt
     * @param matchValue        匹配值
     * @param bdEntryRowKey     供应商主数据分录行key
     * @return 供应商主数据分录行
     */
    private DynamicObject putBdEntryRowMap(String meta, DynamicObjectCollection bdEntry, List<String> bdMatchFieldsList, EntryType entryType, String matchValue, String bdEntryRowKey, String srmEntryRowKey) {
        log.info("构造主数据供应商分录行缓存map：" + "@@bdEntry" + bdEntry + "@@srmEntryRowKey" + srmEntryRowKey + "@@bdEntryRowKey" + bdEntryRowKey + "@@matchValue" + matchValue);
        // An existing master-data row whose concatenated match values equal the match value is
        // cached and reused; the first such row wins.
        for (DynamicObject bdEntryRow : bdEntry) {
            StringBuilder bdEntryMatchValue = new StringBuilder();

            for (String bdMatchField : bdMatchFieldsList) {
                bdEntryMatchValue.append(bdEntryRow.getString(bdMatchField));
            }
            //如果匹配的值一样，则直接把bd分录行返回去
            if (matchValue.equals(bdEntryMatchValue.toString())) {
                bdEntryRowMap.put(bdEntryRowKey, bdEntryRow);
                return bdEntryRow;
            }
        }
        log.info("开始构造主数据供应商分录行：" + "@@srmEntryRowKey" + srmEntryRowKey + "@@bdEntryRowKey" + bdEntryRowKey + "@@matchValue" + matchValue);
        //供应商主数据分录行中没有，则新增一行
        DynamicObject newRow = ORMUtil.newDynamicObject(meta + "." + entryType);
        long newSeq = bdEntry.size() + 1;
        newRow.set("seq", newSeq);
        bdEntryRowMap.put(bdEntryRowKey, newRow);
        bdEntry.add(newRow);

        DynamicObject srmEntryRow = srmEntryRowMap.get(srmEntryRowKey);
        DataEntityPropertyCollection srmProperties = srmEntryRow.getDynamicObjectType().getProperties();

        Set<String> synFields = new HashSet<>();
        synFields.add("contactperson");
        synFields.add("contactpersonpost");
        synFields.add("postalcode");
        synFields.add("phone");
        synFields.add("email");
        synFields.add("isdefault_linkman");

        synFields.add("bankaccount");
        synFields.add("currency");
        synFields.add("accountname");
        synFields.add("bank");
        synFields.add("isdefault_bank");


        for (IDataEntityProperty iDataEntityProperty : srmProperties) {

            String fieldName = iDataEntityProperty.getName();

            Object srmValue = srmEntryRow.get(fieldName);

            //联系方式字段额处理
            if (fieldName.contains("1") && !unDealfield().contains(fieldName)) {
                fieldName = fieldName.substring(0, fieldName.length() - 1);
            }
            if (bdEntryRowKey.contains("entry_link")) {
                fieldName = getBdEntryLinkman(fieldName);
            } else if (bdEntryRowKey.contains("entry_bank")) {
                fieldName = getBdEntryBank(fieldName);
            }

            //默认字段的处理：如果默认字段有新值，则把其他行默认字段置为false
            setDefaultField(bdEntry, fieldName, srmValue);
            // Only the listed contact and bank fields are copied into the new row; other
            // registration fields are left out.
            if (synFields.contains(fieldName)) {
                newRow.set(fieldName, srmValue);
            }
        }
        log.info("构造主数据供应商分录行：" + "@@@@matchValue" + matchValue + "@@newRow" + newRow);
        return newRow;
    }

    //暂未对srm单选字段比较处理
    private void setDefaultField(DynamicObjectCollection bdEntry, String fieldName, Object newValue) {
        log.info("@@bdEntry：" + bdEntry + "@@fieldName：" + fieldName + "@@newValue：" + newValue);
        // Acts only on the two default flag fields and only when the new value is true; every row
        // in the entry is reset to false.
        if ((fieldName.equals("isdefault_linkman") || fieldName.equals("isdefault_bank")) && newValue != null && (boolean) newValue) {
            for (DynamicObject bdEntryRow : bdEntry) {
                bdEntryRow.set(fieldName, false);
            }
        }
    }

    /**
     * entry处理将变更单上的数据合并到srm单据的分录
     * <p>
     * 主数据对应实体字段：联系人信息、银行信息、采购区间
     * srm对应实体字段：联系人信息、银行信息、采购区间
     *
     * @param srmEntry
     * @param seq
     * @param entryType
     * @param fieldName
     * @param srmEntryName
     * @param newvalue
     */
    private void processSrmEntry(DynamicObjectCollection srmEntry, String seq, EntryType entryType, String fieldName, String srmEntryName, Object newvalue, long entryId) {
        // Base-data fields are set through their _id property.
        DynamicProperty property = entryType.getProperty(fieldName);
        if (property instanceof BasedataProp) {
            fieldName = fieldName + "_id";
        }

        String meta = "srm_supplier";
        String srmEntryRowKey = srmEntryName + seq + entryId;

        // The cache makes later changes to the same source row update the row created or found by
        // the first change.
        DynamicObject srmEntryRow = srmEntryRowMap.get(srmEntryRowKey);
        if (srmEntryRow == null) {
            srmEntryRow = putSrmEntryRowMap(meta, srmEntry, entryType, srmEntryRowKey, entryId);
        }

        // When no row can be found for the id, the change is skipped for the registration record.
        if (srmEntryRow != null) {
            srmEntryRow.set(fieldName, newvalue);
        }
    }

    private DynamicObject putSrmEntryRowMap(String meta, DynamicObjectCollection srmEntry, EntryType entryType, String srmEntryRowKey, long entryId) {
        DynamicObject resEntryRow = null;

        // Id 0 or 1 appends a new row at seq size + 1 and caches it; any other id looks up the
        // existing row with that id, caching it when it is found.
        if (entryId == 0 || entryId == 1) {
            DynamicObject newRow = ORMUtil.newDynamicObject(meta + "." + entryType);
            long newSeq = srmEntry.size() + 1;
            newRow.set("seq", newSeq);
            srmEntryRowMap.put(srmEntryRowKey, newRow);
            srmEntry.add(newRow);
            resEntryRow = newRow;
        } else {
            for (DynamicObject srmEntryRow : srmEntry) {
                long id = srmEntryRow.getLong("id");
                if (id == entryId) {
                    srmEntryRowMap.put(srmEntryRowKey, srmEntryRow);
                    resEntryRow = srmEntryRow;
                }
            }
        }
        return resEntryRow;
    }

    /**
     * entry处理将变更单上的数据合并将注册资料供应商的分录entry
     *
     * @param bdentry
     * @param seq
     * @param entryType
     * @param fieldName
     * @param newvalue
     */
    private void processEntry(String meta, DynamicObjectCollection bdentry, String seq, EntryType entryType, String fieldName, Object newvalue) {
        // Bank, account currency and currency are base-data fields, so they are written through
        // their _id properties.
        switch (fieldName) {
            case "bank":
            case "acccurr":
            case "currency":
                fieldName = fieldName + "_id";
                break;
        }
        setEntryValue(meta, bdentry, seq, entryType, fieldName, newvalue);
    }


    /**
     * Builds the set of field names allowed to reach the master-data supplier: fixed names, names
     * added by an extension through setSynFileds, and every configured target in chgFieldsMap. A
     * new set is built on each call.
     */
    protected Set<String> getContainFile() {
        //主数据对应的字段
        Set<String> fildSet = new HashSet<>(50);
        fildSet.add("createorg");
        fildSet.add("number");
        fildSet.add("name");
        fildSet.add("simplename");
        fildSet.add("group");
        fildSet.add("useorg");
        fildSet.add("taxtype");
        fildSet.add("type");
        fildSet.add("bizpartner");

        fildSet.add("country");
        fildSet.add("linkman");
        fildSet.add("bizpartner_phone");
        fildSet.add("fax");
        fildSet.add("societycreditcode");
        fildSet.add("txregisterno");
        fildSet.add("artificialperson");

        fildSet.add("bizscope");
        fildSet.add("regdate");
        fildSet.add("tx_register_no");
        fildSet.add("businessscope");
        fildSet.add("bizpartner_fax");
        fildSet.add("bizpartner_address");
        fildSet.add("establishdate");
        fildSet.add("url");

        fildSet.add("bizpartner");
        fildSet.add("curr");
        fildSet.add("settletype");
        fildSet.add("paycond");
        fildSet.add("settlementtypeid");
        //联系人entry
        fildSet.add("name1"); //bd_supplier是contactperson
        fildSet.add("mobile1");//bd_supplier是phone
        fildSet.add("dept1");
        fildSet.add("duty"); //bd_supplier是contactpersonpost
        fildSet.add("email1");
        fildSet.add("isdefault_link");
        //银行信息
        fildSet.add("account");
        fildSet.add("accountname");
        fildSet.add("bank");
        fildSet.add("acccurr");
        fildSet.add("isdefault");

        fildSet.add("status");
        fildSet.add("creator");
        fildSet.add("modifier");
        fildSet.add("ctrlstrategy");
        fildSet.add("enable");
        // The default service is replaced by the registered extension when present; a null list
        // adds nothing.
        PluginProxy<ISrmSynBdSupplierService> pluginProxy = PluginProxy.create(new SrmSynBdSupplierService(), ISrmSynBdSupplierService.class, "SCM_SRM_SRMSYNBDSUPPLIERSERVICE_EXT", null);
        pluginProxy.callReplaceIfPresent(service -> {
            List<String> synFileds = service.setSynFileds();
            if (null != synFileds) {
                fildSet.addAll(synFileds);
            }
            return null;
        });


        //配置额字段
        for (Map.Entry<String, ArrayList<String>> entry : chgFieldsMap.entrySet()) {
            ArrayList<String> value = entry.getValue();
            fildSet.addAll(value);
        }
        return fildSet;
    }

    private String getBdSupplier(String fieldName) {
        return null;
    }

    private ArrayList<String> getSynBdSupplierFields(Set<String> bdsupplierFieldsSet, String fieldName) {
        // When the field is configured, the returned list is the one stored in chgFieldsMap, so a
        // field name added below is also appended to that stored list.
        ArrayList<String> res = chgFieldsMap.get(fieldName);
        if (res == null) {
            res = new ArrayList<>(10);
        }

        // taxrate still gets its configured targets but is never synced to a master-data field of
        // the same name.
        if (!validFieldName(fieldName)) {
            return res;
        }

        if (bdsupplierFieldsSet.contains(fieldName)) {
            res.add(fieldName);
        }
        return res;

    }

    private boolean validFieldName(String fieldName) {
        //当前没有获取到，去掉的方法
        if ("taxrate".equals(fieldName)) {
            return false;
        }
        return true;
    }

    /*--- 供应商主数据同步处理 ↓↓↓↓↓↓↓↓↓↓↓*/

    private String getBdEntryBank(String fieldName) {
        // Translates registration bank field names to master-data names; for example account
        // becomes bankaccount, and other names pass through unchanged.
        switch (fieldName) {
            case "account":
                fieldName = "bankaccount";
                break;
            case "acccurr":
                fieldName = "currency";
                break;
            case "isdefault":
                fieldName = "isdefault_bank";
                break;
        }
        return fieldName;
    }

    private String getBdEntryLinkman(String fieldName) {
        // Translates registration linkman field names to master-data names; for example name
        // becomes contactperson and mobile becomes phone, and other names pass through unchanged.
        switch (fieldName) {
            case "name":
                fieldName = "contactperson";
                break;
            case "duty":
                fieldName = "contactpersonpost";
                break;
            case "isdefault_link":
                fieldName = "isdefault_linkman";
                break;
            case "postcode":
                fieldName = "postalcode";
                break;
            case "mobile":
                fieldName = "phone";
                break;
        }
        return fieldName;
    }

    /**
     * Names that keep their trailing "1" when linkman field names are mapped.
     */
    private List<String> unDealfield() {
        List<String> fields = new ArrayList<>(12);
        fields.add("phone1");
        return fields;
    }

    /**
     * Builds the value of a multi-basedata field from the comma-separated ids in srcbillid; a
     * blank srcbillid gives an empty collection.
     */
    private Object getMulBasedataValue(DynamicObject regSupplierObj, DynamicObject row, String entryname,
                                       String fieldName) {

        DynamicObjectCollection col = new DynamicObjectCollection();
        DynamicObject tempRow = null;
        // For an entry field a temporary row of the entry type is created only to read the field's
        // metadata; for a header field the registration record itself is used.
        if (entryname != null && !"".equals(entryname)) {
            EntryType entryType = (EntryType) ((EntryProp) regSupplierObj.getDataEntityType().getProperties()
                    .get(entryname)).getItemType();
            col = new DynamicObjectCollection();
            tempRow = new DynamicObject(entryType);
        } else {
            tempRow = regSupplierObj;
        }

        MulBasedataProp mulBasedataProp = (MulBasedataProp) tempRow.getDataEntityType().getProperties().get(fieldName);
        DynamicObjectType itemType = (DynamicObjectType) mulBasedataProp.getItemType();
        String value = row.getString("srcbillid").trim();

        if (StringUtils.isNotEmpty(value)) {
            String[] ids = value.split(",");
            List<Long> idList = new ArrayList<>(ids.length + 1);
            for (String curid : ids) {
                idList.add(Long.parseLong(curid));
            }
            QFilter idFilter = new QFilter("id", "in", idList);
            // 不是所有的实体基本数据属性ID都为id，可能需要使用 BaseDataProp 中的 getRefIdPropName 方法。
            DynamicObject[] baseDataObjs = BusinessDataServiceHelper.load(mulBasedataProp.getBaseEntityId(), "id", new QFilter[]{idFilter});
            for (DynamicObject obj : baseDataObjs) {
                DynamicObject dynObj = new DynamicObject(itemType);
                dynObj.set(1, obj);
                col.add(dynObj);
            }
        }
        return col;
    }

    /**
     * Writes a value to every row whose seq text equals seq, and appends a new row when none
     * matches.
     */
    private void setEntryValue(String srmBdSupplier, DynamicObjectCollection rows, String seq, EntryType entryType,
                               String fieldName, Object newvalue) {
        boolean haveRecord = false;
        for (Iterator<DynamicObject> itr = rows.iterator(); itr.hasNext(); ) {
            DynamicObject row = itr.next();
            if (!row.getString("seq").equals(seq)) {
                continue;
            }
            haveRecord = true;
            // Setting seq to a blank value removes the matching row.
            if ("seq".equals(fieldName) && StringUtils.isBlank(newvalue)) {
                itr.remove();
                continue;
            }
            // Attachment fields are cleared and refilled from the value at property index 1 of
            // each item in the new collection.
            if (entryAttKeySet.contains(fieldName)) {
                DynamicObjectCollection cols = (DynamicObjectCollection) newvalue;
                DynamicObjectCollection newAttCol = row.getDynamicObjectCollection(fieldName);
                newAttCol.clear();
                DynamicObject attach = null;
                for (DynamicObject obj : cols) {
                    attach = newAttCol.addNew();
                    attach.set("fbasedataid", obj.get(1));
                }
                continue;
            }
            row.set(fieldName, newvalue);

        }
        if (!haveRecord) {
            DynamicObject tempRow = ORMUtil.newDynamicObject(srmBdSupplier + "." + entryType);
            tempRow.set("seq", seq);
            tempRow.set(fieldName, newvalue);
            // A new linkman row gets a localized placeholder given name.
            if (entryType.getName().equalsIgnoreCase("entry_linkman")) {
                tempRow.set("givenname", ResManager.loadKDString("无", "SrmSupChgCfmAgreeOp_1", "scm-srm-opplugin", new Object[0]));
            }
            rows.add(tempRow);
        }
    }

    /**
     * Removes rows whose named field is empty; the master-data linkman entry uses the contact
     * person for this.
     */
    public void deleteBdIvalidLinkmans(DynamicObject billObj, String entryName, String bdEntryKey) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryName);
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (Iterator<DynamicObject> ite = rows.iterator(); ite.hasNext(); ) {
            DynamicObject next = ite.next();
            String contactperson = next.getString(bdEntryKey);
            if (StringUtils.isEmpty(contactperson)) {
                ite.remove();
            }
        }
    }

    /**
     * Removes rows whose key field is empty, an empty collection, or indextype "0", and then keeps
     * only the first row for each seq; for example seqs 1, 2, 2 keep the first two rows. Without a
     * key field only the seq check applies.
     */
    public void deleteInvalidRows(DynamicObject billObj, String entryName) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryName);
        if (rows == null || rows.size() == 0) {
            return;
        }
        String key = null;
        MainEntityType mainType = (MainEntityType) billObj.getDataEntityType();
        EntryProp entryProp = ((EntryProp) mainType.getProperties().get(entryName));
        key = entryProp.getKeyFieldId();
        Object keyFieldValue = null;
        Iterator<DynamicObject> ite = rows.iterator();
        Set<String> seqSet = new HashSet<>(16);
        while (ite.hasNext()) {
            DynamicObject obj = ite.next();
            if (key != null) {
                keyFieldValue = null;
                DynamicProperty property = billObj.getDynamicObjectCollection(entryName).getDynamicObjectType().getProperty(key);
                // Base-data key fields are read through their _id property, so only the reference
                // id is checked.
                if (property instanceof BasedataProp) {
                    keyFieldValue = obj.get(key + "_id");
                } else {
                    keyFieldValue = obj.get(key);
                }


                if (keyFieldValue == null || keyFieldValue.toString().trim().equals("")
                        || (keyFieldValue instanceof DynamicObjectCollection && ((DynamicObjectCollection) keyFieldValue).isEmpty())
                        || ("indextype".equals(key) && "0".equals(keyFieldValue))) {
                    ite.remove();
                    continue;
                }
            }
            if (seqSet.contains(obj.getString("seq"))) {
                ite.remove();
                continue;
            }
            seqSet.add(obj.getString("seq"));
        }
    }

    protected void setBdSupplier(DynamicObject bdSupplier, String fieldName, Object newvalue) {
    }
}
