/*
 * Validates each row of a supplier-category import before it is saved, and afterwards fills
 * supplier-derived fields on the saved records. beforeImportData runs a fixed chain of checks: the
 * type and the source-list flag, the formal supplier, the registered supplier (pushed from the
 * formal one if absent), the organization and its permissions, the category or material, and then
 * overlap with existing valid date ranges. It returns false at the first failing step, after that
 * step has added a message to importlogs. Each check helper returns a fresh HashMap whose "succed"
 * key carries the outcome and whose other keys carry resolved ids, so the caller reads ids only
 * after success. afterImportData reloads the saved records by primary key and sets createorg,
 * modifier, group and bizpartner on them again before saving.
 */
package kd.scm.srm.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @Description: 供应商品类引入插件
 */
public class SrmSupcategoryImport implements IImportPlugin {
    /**
     * Used only by checkDate, to record the exception text when a date string fails to parse.
     */
    private static Log log = LogFactory.getLog(SrmSupcategoryImport.class);

    /**
     * A false return always follows a log entry that one of the helpers added. On true, the data
     * map has been rewritten with resolved ids and audit fields.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Reassigned by every check, so each step reads only the keys its own helper put into the
        // map.
        Map<String, Object> resultMap = new HashMap<>(16);
        String supplierName = null;
        String orgName = null;
        String categoryNumber = null;
        String materielNumber = null;
        String categorytype = null;
        boolean issourcelist = false;
        // Ids start at 0L and stay 0 when a step is skipped or a feature is disabled. The
        // duplicate filter below uses them as they are, so a type "B" row queries material = 0.
        long supplierId = 0L;
        long bizpartnerId = 0L;
        long groupId = 0L;
        long orgId = 0L;
        long categoryId = 0L;
        long materielId = 0L;

        // Read raw here; checkDate later parses them through toString() with the pattern
        // yyyy-MM-dd.
        Object effectdate = data.get("effectdate");
        Object expirydate = data.get("expirydate");

        // 供应商名称
        supplierName = SrmCommonUtil.getImportDataValue(data, "supplier", "name");
        // 组织
        orgName = SrmCommonUtil.getImportDataValue(data, "org", "name");
        // 品类
        categoryNumber = SrmCommonUtil.getImportDataValue(data, "category", "number");
        // 物料
        materielNumber = SrmCommonUtil.getImportDataValue(data, "material", "number");

        //类型校验和是否显示货源清单
        Boolean checkCategorytype = checkCategorytype(data, importlogs, categoryNumber, materielNumber);
        if (!checkCategorytype){ // 类型可能为空或其他值
            return false;
        }
        Boolean issourcelistFlag = checkIssourcelist(data, importlogs);
        if (!issourcelistFlag){ // 货源清单可能为空或其他值
            return false;
        }

        categorytype = (String) data.get("categorytype");
        issourcelist = (Boolean) data.get("issourcelist");

        //1.校验 BD供应商是否存在、获取供应商分组和业务伙伴
        DynamicObject formalSupObj = QueryRecordUtil.queryRecordSet("bd_supplier", "id,group,bizpartner", "name", supplierName, null,
                null, null, null, null, null, null, "loadOne", null);
        // formalSupObj is loaded once and reused: for the existence check, for the group and
        // bizpartner ids, and as the source bill when checkRegSupplier has to create a registered
        // supplier.
        resultMap = checkSupplier(supplierName, formalSupObj, importlogs);
        if (!((Boolean) resultMap.get("succed"))) {
            //校验bd_supplier不成功，直接返回
            return false;
        }
        if (Objects.nonNull(formalSupObj)){
            groupId = SrmCommonUtil.getPkValue(formalSupObj.getDynamicObject("group"));
            bizpartnerId = SrmCommonUtil.getPkValue(formalSupObj.getDynamicObject("bizpartner"));
        }
        //2.校验 srm供应商是否存在
        resultMap = checkRegSupplier(supplierName, formalSupObj, importlogs);
        if (!((Boolean) resultMap.get("succed"))) {
            //校验srm供应商不成功，直接返回
            return false;
        }
        // This is the srm_supplier id, either from the existing record or from the "billid" of the
        // newly pushed bill.
        supplierId = (long) resultMap.get("supplier");

        //3.校验 引入组织是否存在、是否有权，并返回组织ID
        resultMap = checkOrg(orgName, importlogs);
        if (!((Boolean) resultMap.get("succed"))) {
            //校验组织不成功，直接返回
            return false;
        }
        // Set to 0L when the "ispurorg" parameter is off. checkCategory then treats 0 as needing
        // no hierarchy check.
        orgId = (long) resultMap.get("org");

        //4.校验 引入品类是否存在、是否基于基本分类标准、创建组织，并返回品类 ID -类型是品类
        if ("B".equals(categorytype)) {
            resultMap = checkCategory(categoryNumber, importlogs, orgId); //品类
            if (!((Boolean) resultMap.get("succed"))) {
                //校验品类不成功，直接返回
                return false;
            }
            categoryId = (long) resultMap.get("category");
        }

        //5.校验 引入物料是否存在、是否在基本分类标准下，并返回物料 ID-类型是物料
        if ("A".equals(categorytype)) {
            resultMap = checkMaterial(materielNumber, importlogs);
            if (!((Boolean) resultMap.get("succed"))) {
                //校验物料不成功，直接返回
                return false;
            }
            materielId = (long) resultMap.get("material_id");
            // For material rows the category is not given directly; it is resolved from the
            // material's group under the fixed standard number.
            categoryId = (long) resultMap.get("category");//通过物料获取品类id
            categoryNumber = (String) resultMap.get("category_number");//同时把品类number赋为物料品类的number
        }

        // This finds existing records with the same supplier, org, category, material and audit
        // status VALID. Only their date ranges are fetched, for the overlap test in checkDate.
        QFilter filter = new QFilter("supplier", "=", supplierId)
                .and("org", "=", orgId)
                .and("category", "=", categoryId)
                .and("material", "=", materielId)
                .and("auditstatus", "=", SrmCategoryEnum.VALID.getVal());
        DynamicObjectCollection supCategoryLib = QueryServiceHelper.query("srm_supcategory", "id,effectdate,expirydate,auditstatus", new QFilter[]{filter});
        //6.校验 引入日期是否与已有记录重叠
        if (!checkDate(effectdate, expirydate, importlogs, supCategoryLib, categorytype)) {
            return false;
        }
        // Resolved ids are written under "_id" keys next to the original name and number fields.
        data.put("supplier_id", supplierId);
        data.put("group_id",groupId);
        data.put("bizpartner_id",bizpartnerId);
        data.put("org_id", orgId);
        data.put("category_id", categoryId);
        data.put("auditstatus", SrmCategoryEnum.VALID.getVal());
        data.put("modifier_id", RequestContext.get().getUserId());
        data.put("modifytime", TimeServiceHelper.now());
        data.put("createorg_id", orgId);
        data.put("origin","2");
        if ("A".equals(categorytype)){
            data.put("material_id", materielId);
            data.put("category", null); //当是物料类型是，清空品类基础资料字段
        } else {
            data.put("material", null); //当是品类类型时，清空物料基础资料字段
        }
        // The validated values are written back, so the row carries the String and Boolean that
        // the checks accepted.
        data.put("categorytype",categorytype);
        data.put("issourcelist",issourcelist);

        return true;
    }

    /**
     * 说明：校验正式“供应商”档案（bd_supplier）是否存在，不存在则记录引入错误。
     *
     * @param supplierName 供应商名称
     * @return succed-校验是否成功
     */
    private Map<String, Object> checkSupplier(String supplierName, DynamicObject formalSupObj, List<ImportLogger.ImportLog> importlogs) {
        // Returns only the outcome; the caller reads the ids from formalSupObj itself. The
        // supplier name is used as the log key.
        Map<String, Object> resultMap = new HashMap<>(16);
        if (formalSupObj == null) {
            resultMap.put("succed", Boolean.FALSE);
            importlogs.add(new ImportLogger.ImportLog(supplierName, ResManager.loadKDString("在正式供应商档案中不存在，不能引入。", "SrmSupcategoryImport_1", "scm-srm-opplugin",
                    new Object[0])));
        } else {
            resultMap.put("succed", Boolean.TRUE);
            return resultMap;
        }
        return resultMap;
    }


    private Map<String, Object> checkRegSupplier(String supplierName, DynamicObject formalSupObj, List<ImportLogger.ImportLog> importlogs) {
        Map<String, Object> resultMap = new HashMap<>(16);
        // Matches srm_supplier by name only, so the registered supplier is linked to the formal
        // one through the same name.
        DynamicObject tempObj = QueryRecordUtil.queryRecordSet("srm_supplier", "id", "name", supplierName, null,
                null, null, null, null, null, null, "queryOne", null);
        // 校验：注册供应商是否存在 返回Boolean,id，如果不存在创建新的注册供应商数据
        if (tempObj != null) {
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("supplier", tempObj.getLong("id"));
            return resultMap;
        }
        // 创建注册供应商
        Map<String, Object> defaultValue = new HashMap<>(16);
        // These defaults make the pushed srm_supplier enabled and audited, with the current user
        // and the current time as auditor and audit date.
        defaultValue.put("enable", "1");
        defaultValue.put("status", BillStatusEnum.AUDIT.getVal());
        defaultValue.put("auditstatus", SrmSupplierStatusEnum.SUCCESS.getValue());
        defaultValue.put("auditor", RequestContext.get().getUserId());
        defaultValue.put("auditdate", TimeServiceHelper.now());
        // The push result replaces resultMap, and its "succed", "message" and "billid" keys are
        // read below. formalSupObj is non-null here because checkSupplier has already passed.
        resultMap = BOTPUtil.pushBill("bd_supplier", "srm_supplier", formalSupObj, defaultValue);
        if (!(boolean) resultMap.get("succed")) {
            resultMap.put("succed", Boolean.FALSE);
            // The push's "message" fills the %1 placeholder, so the log shows the reason the push
            // failed.
            importlogs.add(new ImportLogger.ImportLog(supplierName, ResManager.loadResFormat(ResManager.loadKDString("创建注册供应商失败，不能引入，错误原因：%1 \n", "SrmSupcategoryImport_2", "scm-srm-opplugin",
                    new Object[0]), "SrmSupcategoryImport_2", "scm-srm-opplugin",
                    new Object[]{resultMap.get("message")})));
        } else {
            resultMap.put("succed", Boolean.TRUE);
            // "billid" is copied to "supplier" so that the caller reads the same key whether the
            // supplier was found or created.
            resultMap.put("supplier", resultMap.get("billid"));
        }
        return resultMap;
    }

    /**
     * 说明：校验引入组织是否存在、是否有权，并返回组织ID。
     * 注释：1.未启用寻源组织时，直接返回组织id为0；
     *      2.从业务单元里，取组织名称 = 引入组织，如果有记录，则判断当前用户是否有该组织权限和品类引入权限，最后返回组织id和成功提示；
     *      3.如果没有记录，则提示"在业务单元中不存在，不能引入"。
     *
     * @param orgName 组织名称
     */
    private Map<String, Object> checkOrg(String orgName, List<ImportLogger.ImportLog> importlogs) {
        Map<String, Object> resultMap = new HashMap<>(16);

        // The SRM parameters are read on every call, and checkCategory and checkMaterial read them
        // again themselves.
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        if (!paraMap.get("ispurorg")) {  //如果未启用寻源组织
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("org", 0L);
            return resultMap;
        }

        // The organization is resolved by exact name in bos_org; its id is returned only after
        // both permission gates below pass.
        DynamicObject tempObj = QueryRecordUtil.queryRecordSet("bos_org", "id,name", "name", orgName, null,
                null, null, null, null, null, null, "queryOne", null);
        // 校验：业务单元是否存在 返回Boolean,id
        if (tempObj == null) {
            resultMap.put("succed", Boolean.FALSE);
            importlogs.add(new ImportLogger.ImportLog(orgName, ResManager.loadKDString("在业务单元中不存在，不能引入。",
                    "SrmSupcategoryImport_3", "scm-srm-opplugin",
                    new Object[0])));
        } else {
            //校验：当前用户是否有该业务单元的srm_supcategory查看权限和引入权限
            List<Long> orgsList = OrgUtil.getAllPurViewPermissionOrgs("srm_supcategory");
            if (!orgsList.contains(tempObj.getLong("id"))) {
                resultMap.put("succed", Boolean.FALSE);
                importlogs.add(new ImportLogger.ImportLog(orgName, ResManager.loadKDString("没有该组织权限，不能引入。",
                        "SrmSupcategoryImport_5", "scm-srm-opplugin",
                        new Object[0])));
            } else {
                // Second gate: a permission check for the user and the organization with fixed
                // identifier strings. Any result other than 1 is rejected with message 6.
                if (1 != PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getUserId()), tempObj.getLong("id"),
                        "XV1IC150UR4", "srm_supcategory",
                        "03LYLVS5Y7JT")) {
                    resultMap.put("succed", Boolean.FALSE);
                    importlogs.add(new ImportLogger.ImportLog(orgName, ResManager.loadKDString("当前用户未分配该组织的引入权限。",
                            "SrmSupcategoryImport_6", "scm-srm-opplugin",
                            new Object[0])));
                } else {
                    resultMap.put("succed", Boolean.TRUE);
                    resultMap.put("org", tempObj.getLong("id"));
                }
            }
        }
        return resultMap;
    }


    /**
     * 说明：校验引入品类是否存在、是否基于基本分类标准、创建组织，并返回品类 ID 。
     * 注释：1.未启用品类时，直接返回品类id为0；
     *      2.从物料分组里，取分组编码=引入品类编码，分类标准=基本分类标准，如果没有记录，则提示不能引入；
     *      3.未启用寻源组织（组织id为0）、品类创建组织等于引入组织，或是引入组织的上级组织时，返回品类id，否则提示不能引入。
     *
     * @param categoryNumber 品类编码
     * @param orgId          组织id
     * @return false-校验不成功
     */
    private Map<String, Object> checkCategory(String categoryNumber, List<ImportLogger.ImportLog> importlogs, long orgId) {
        Map<String, Object> resultMap = new HashMap<>(16);
        // When "iscategory" is off, the category id is 0L and no group lookup is done.
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        if (!paraMap.get("iscategory")) {  //如果没有启用品类
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("category", 0L);
            return resultMap;
        }

        // Looks up a material group whose number equals the row's category number and whose
        // standard number is "JBFLBZ". createorg is fetched for the hierarchy check below.
        DynamicObject tempObj = QueryRecordUtil.queryRecordSet("bd_materialgroup", "id,createorg", "number", categoryNumber, "standard.number",
                "JBFLBZ", null, null, null, null, null, "queryOne", null);
        // 校验：在物料分组里，取分组编码=品类编码，分类标准=基本分类标准，如果有记录，继续；否则不能引入
        if (tempObj == null) {
            resultMap.put("succed", Boolean.FALSE);
            importlogs.add(new ImportLogger.ImportLog(categoryNumber, ResManager.loadKDString("在基本分类标准下物料分组不存在，不能引入。",
                    "SrmSupcategoryImport_22", "scm-srm-opplugin",
                    new Object[0])));
            return resultMap;
        }

        // 校验：品类创建组织若不是引入组织本身或其上级组织，则不可引入
        long createorg = tempObj.getLong("createorg");
        // The same org, or org 0 when sourcing orgs are off, needs no hierarchy lookup.
        if (createorg == orgId || orgId == 0L) {
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("category", tempObj.getLong("id"));
            return resultMap;
        } else {
            // Example: a category created by org 100 and imported into org 200 is accepted only if
            // isParentOrg, called with the fixed string "15", reports 100 as a parent of 200.
            boolean isParentOrg = OrgUnitServiceHelper.isParentOrg("15", createorg, orgId);
            if (!isParentOrg) {
                resultMap.put("succed", Boolean.FALSE);
                importlogs.add(new ImportLogger.ImportLog(categoryNumber, ResManager.loadKDString("引入组织不是品类创建组织的下级组织，不能引入。",
                        "SrmSupcategoryImport_11", "scm-srm-opplugin",
                        new Object[0])));
                return resultMap;
            } else {
                resultMap.put("succed", Boolean.TRUE);
                resultMap.put("category", tempObj.getLong("id"));
                return resultMap;
            }
        }
    }

    /**
     * 说明：校验物料是否存在、是否在基本分类标准下
     * 注释：1.未启用品类时，直接返回品类id和物料id为0；
     *      2.物料不存在或不在基本分类标准下时，提示不能引入；否则返回物料id及其所属品类的id和编码。
     *
     * @param materialNumber 物料编码
     * @return Map<String, Object>
     */
    private Map<String, Object> checkMaterial(String materialNumber, List<ImportLogger.ImportLog> importlogs) {
        Map<String, Object> resultMap = new HashMap<>(16);
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        // When "iscategory" is off, both the material id and the category id are 0L, and
        // "category_number" is not put in the map.
        if (!paraMap.get("iscategory")) {  //如果没有启用品类
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("category", 0L);
            resultMap.put("material_id", 0L);
            return resultMap;
        }
        // The material is found by number in bd_material; only its id is needed for the group
        // lookup.
        DynamicObject tempObj = QueryRecordUtil.queryRecordSet("bd_material", "id", "number", materialNumber, null,
                null, null, null, null, null, null, "queryOne", null);
        // 校验：在物料档案查找编码是否存在
        if (tempObj == null) {
            resultMap.put("succed", Boolean.FALSE);
            importlogs.add(new ImportLogger.ImportLog(materialNumber, ResManager.loadKDString("在物料中不存在，不能引入。",
                    "SrmSupcategoryImport_9", "scm-srm-opplugin",
                    new Object[0])));
            return resultMap;
        } else {
            //校验物料下面是否有基本分类标准的品类，若有则可以引入
            QFilter enableFilter = new QFilter("material.id", "=", tempObj.getLong("id"));
            enableFilter.and(new QFilter("standard.number", "=", "JBFLBZ"));
            DynamicObject materialgroupdetail = QueryServiceHelper.queryOne("bd_materialgroupdetail",
                    "id,group.id,group.number", new QFilter[]{enableFilter});
            if (Objects.nonNull(materialgroupdetail)) {
                long groupId = materialgroupdetail.getLong("group.id");
                String groupNumber = materialgroupdetail.getString("group.number");
                resultMap.put("category", groupId);
                resultMap.put("category_number", groupNumber);//通过物料获取的品类number
                resultMap.put("succed", Boolean.TRUE);
                resultMap.put("material_id", tempObj.getLong("id"));
                return resultMap;
            } else {
                // The material exists but has no group under that standard, so the row is rejected
                // with message 10.
                resultMap.put("succed", Boolean.FALSE);
                importlogs.add(new ImportLogger.ImportLog(materialNumber, ResManager.loadKDString("物料不在基本分类标准下，不能引入。",
                        "SrmSupcategoryImport_10", "scm-srm-opplugin",
                        new Object[0])));
            }
        }
        return resultMap;
    }

    /**
     * pkIds are the ids of the records just imported; only the listed fields are loaded, and these
     * are the ones set and saved below.
     */
    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        // 引入后补全创建组织、修改人、供应商分组和业务伙伴并保存
        DynamicObject[] dyos = BusinessDataServiceHelper.load("srm_supcategory", "supplier.group,supplier.bizpartner,org,group,modifier,createorg,bizpartner", new QFilter[]{new QFilter("id", "in", pkIds)});
        if (null != dyos && dyos.length > 0) {
            for (DynamicObject dyo : dyos) {
                DynamicObject org = dyo.getDynamicObject("org");
                // createorg follows the record's org and is left unchanged when org is empty.
                if (null != org) {
                    dyo.set("createorg_id", org.getPkValue());
                }
                dyo.set("modifier_id", RequestContext.get().getUserId());
                // Group and business partner are copied from the stored supplier, overriding
                // whatever ids the row map carried.
                DynamicObject group = dyo.getDynamicObject("supplier.group");
                if (null != group) {
                    dyo.set("group_id", group.getPkValue());
                }
                DynamicObject bizpartner = dyo.getDynamicObject("supplier.bizpartner");
                if (null != bizpartner) {
                    dyo.set("bizpartner_id", bizpartner.getPkValue());
                }
            }
            SaveServiceHelper.save(dyos);
        }
    }


    //校验类型非空且非枚举值
    private Boolean checkCategorytype(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs, String categoryNumber, String materielNumber) {

        // Example: categorytype "C" or null fails with message 7. "A" with no material number
        // fails with message 8. "B" with no category number fails with message 12.
        Object categorytype = data.get("categorytype");

        if (Objects.isNull(categorytype) || !("A".equals(categorytype) || "B".equals(categorytype))) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("类型不能为空，或不为\"物料\"、\"品类\"。",
                    "SrmSupcategoryImport_7", "scm-srm-opplugin",
                    new Object[0])));
            return false;
        } else if ("A".equals(categorytype) && Objects.isNull(materielNumber)) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("类型为“物料”，物料编码不能为空。",
                    "SrmSupcategoryImport_8", "scm-srm-opplugin",
                    new Object[0])));
            return false;
        } else if ("B".equals(categorytype) && Objects.isNull(categoryNumber)) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("类型为“品类”，品类编码不能为空。",
                    "SrmSupcategoryImport_12", "scm-srm-opplugin",
                    new Object[0])));
            return false;
        } else {
            return true;
        }
    }

    //校验货源清单非空且为布尔型变量
    private Boolean checkIssourcelist(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {

        // A missing value fails with message 13, and a non-Boolean such as the String "true" fails
        // with message 15. Only a real Boolean passes.
        if (Objects.isNull(data.get("issourcelist"))) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("更新货源清单为空。",
                    "SrmSupcategoryImport_13", "scm-srm-opplugin",
                    new Object[0])));
            return false;
        }

        Object issourcelist = data.get("issourcelist");
        if (!(issourcelist instanceof Boolean)) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("更新货源清单非法。",
                    "SrmSupcategoryImport_15", "scm-srm-opplugin",
                    new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * 生/失效日期都不能为空，且生效日期不能大于等于失效日期，也不能与品类库中已有记录的有效期重叠
     */
    private Boolean checkDate(Object effectDate, Object expirydate, List<ImportLogger.ImportLog> importlogs,
                              DynamicObjectCollection supCategoryLib, String categorytype) {

        // result collects failures from both parse attempts, so both date errors can be logged
        // before returning.
        Boolean result = Boolean.TRUE;

        // Whether one date or both are missing, the same message 14 is logged once and the check
        // stops.
        if (Objects.isNull(effectDate) && Objects.isNull(expirydate)) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("生/失效日期不能为空，日期格式：YYYY-MM-DD。",
                    "SrmSupcategoryImport_14", "scm-srm-opplugin",
                    new Object[0])));
            return Boolean.FALSE;
        } else {
            if (Objects.isNull(effectDate)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("生/失效日期不能为空，日期格式：YYYY-MM-DD。",
                        "SrmSupcategoryImport_14", "scm-srm-opplugin",
                        new Object[0])));
                return Boolean.FALSE;
            } else if (Objects.isNull(expirydate)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("生/失效日期不能为空，日期格式：YYYY-MM-DD。",
                        "SrmSupcategoryImport_14", "scm-srm-opplugin",
                        new Object[0])));
                return Boolean.FALSE;
            }
        }

        Date effect = null;
        Date expiry = null;

        // Parsing exceptions are caught, so a bad string becomes a log entry instead of an
        // exception.
        try {
            effect = DateUtil.string2date(effectDate.toString(), "yyyy-MM-dd");
        } catch (Exception e) {
            log.error("生效日期格式异常" + e.getMessage());
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("生效日期格式异常，日期格式如下：YYYY-MM-DD。",
                    "SrmSupcategoryImport_16", "scm-srm-opplugin",
                    new Object[0])));
            result = false;
        }

        try {
            expiry = DateUtil.string2date(expirydate.toString(), "yyyy-MM-dd");
        } catch (Exception e) {
            log.error("失效日期格式异常" + e.getMessage());
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("失效日期格式异常，日期格式：YYYY-MM-DD。",
                    "SrmSupcategoryImport_17", "scm-srm-opplugin",
                    new Object[0])));
            result = false;
        }

        if (!result) {
            return result;
        }

        // A parse that throws nothing but returns null is still rejected, with the same message as
        // a thrown parse error.
        if (Objects.isNull(effect)) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("生效日期格式异常，日期格式如下：YYYY-MM-DD。",
                    "SrmSupcategoryImport_16", "scm-srm-opplugin",
                    new Object[0])));
            return Boolean.FALSE;
        }

        if (Objects.isNull(expiry)) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("失效日期格式异常，日期格式：YYYY-MM-DD。",
                    "SrmSupcategoryImport_17", "scm-srm-opplugin",
                    new Object[0])));
            return Boolean.FALSE;
        }

        // The effective date must be strictly earlier; equal dates give compareTo 0 and are
        // rejected with message 18.
        if (effect.compareTo(expiry) >= 0) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("失效日期必须大于生效日期。",
                    "SrmSupcategoryImport_18", "scm-srm-opplugin",
                    new Object[0])));
            return Boolean.FALSE;
        }

        // Each existing VALID record from the query is compared in turn, and the first conflict
        // stops the check. An empty collection skips the loop.
        for (DynamicObject dynamicObject : supCategoryLib) {

            Date cateExpirydate = dynamicObject.getDate("expirydate");
            Date cateEffectdate = dynamicObject.getDate("effectdate");

            // An existing record with either date empty blocks the import, because its range
            // cannot be compared.
            if (Objects.isNull(cateExpirydate) || Objects.isNull(cateEffectdate)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("品类库中存在供应商同品类同物料，有效期为空。",
                        "SrmSupcategoryImport_19", "scm-srm-opplugin",
                        new Object[0])));
                return Boolean.FALSE;
            }
            // 两个有效期只要有交集（含首尾相接）即视为冲突
            if (!(effect.after(cateExpirydate) || expiry.before(cateEffectdate))) {
                // The message asks for a different material code or a different category code,
                // depending on the row's type.
                if ("A".equals(categorytype)) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("与供应商品类库的信息冲突，请修改有效期或者物料编码。",
                            "SrmSupcategoryImport_21", "scm-srm-opplugin",
                            new Object[0])));
                } else {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("与供应商品类库的信息冲突，请修改有效期或者品类编码。",
                            "SrmSupcategoryImport_20", "scm-srm-opplugin",
                            new Object[0])));
                }
                return Boolean.FALSE;
            }
        }

        // Every failure has already returned, so this is always TRUE.
        return result;
    }
}
