/*
 * Carries out the separate registration approval, return and admission steps for one supplier
 * record, each loading what it needs by id and reporting through the succed/message map built by
 * result. On approval, BecomeSupplier must run before createSupplierUser and getSupPerssion,
 * because those read the business partner link it writes back onto the registration. The return
 * steps undo that work, and the steps that find supplier users reach them only through the
 * supplier's business partner id. disableSuppliers is shared with the blacklist code and disables
 * both the procurement-side supplier and its master-data supplier.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.erp.ErpSyncServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 供应商注册审核、退回与准入生效：主数据供应商、业务伙伴、供应商用户（pur_supuser，isadmin 为管理员权限）及供应商状态。
 * 注册单与采方供应商同一记录（srm_supplierreg / srm_supplier 同一id）。结果集合含 succed、message。
 */
public class SrmApproveUtil {
    /**
     * Resource project under which the localized messages of this class are looked up.
     */
    private static final String PROJECT = "scm-srm-common";
    /** 供应商生命周期状态：禁用（同供应商生命周期升级） */
    private static final long SUPSTATUS_DISABLE = 880834131733251072L;

    /**
     * 创建基础资料供应商：注册单按转换规则生成主数据供应商，并为其建业务伙伴
     */
    public static Map<String, Object> BecomeSupplier(Long supId) {
        DynamicObject reg = BusinessDataServiceHelper.loadSingle(supId, "srm_supplierreg");
        // When the registration already links a master-data supplier, the method returns success
        // without doing anything, so repeated approval creates no second supplier.
        if (reg.getDynamicObject("supplier") != null) {
            return result(null);
        }
        // The generated master-data supplier starts audited (C) and enabled with the potential
        // lifecycle status; updateSupplierStatus later sets it to normal.
        Map<String, Object> defValue = new HashMap<>(4);
        defValue.put("status", "C");
        defValue.put("enable", "1");
        defValue.put("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL);
        Map<String, Object> resultMap = BOTPUtil.pushBill("srm_supplierreg", "bd_supplier", reg, defValue);
        // A failed push returns BOTPUtil's own map as it is, so the caller sees the conversion's
        // message.
        if (!(Boolean) resultMap.get("succed")) {
            return resultMap;
        }
        // The business partner is saved first so that it has a primary key to store on the
        // master-data supplier.
        DynamicObject bizpartner = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
        bizpartner.set("name", reg.getString("name"));
        SaveServiceHelper.save(new DynamicObject[]{bizpartner});
        // The new master-data supplier is reloaded by the billid the push reported before the
        // partner is linked.
        DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(resultMap.get("billid"), "bd_supplier");
        bdSupplier.set("bizpartner", bizpartner.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bdSupplier});
        // Both links are written back to the registration, and later steps read bizpartner_id from
        // it.
        reg.set("supplier", bdSupplier.getPkValue());
        reg.set("bizpartner", bizpartner.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{reg});
        return result(null);
    }

    /**
     * 创建供应商用户：按注册手机号取或建平台用户，并关联到供应商的业务伙伴
     */
    public static Map<String, Object> createSupplierUser(Long supId) {
        DynamicObject reg = BusinessDataServiceHelper.loadSingle(supId, "srm_supplierreg");
        long bizpartnerId = reg.getLong("bizpartner_id");
        // A zero id means BecomeSupplier has not linked a partner yet, so the step fails with a
        // message before any user is touched.
        if (bizpartnerId == 0L) {
            return result(ResManager.loadKDString("供应商没有业务伙伴，请先创建基础资料供应商。", "SrmApproveUtil_0", PROJECT));
        }
        // An existing platform user with the registration's phone number is reused. A new one is
        // built from the contact name, phone and email only when none matches.
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id,enable",
                new QFilter[]{new QFilter("phone", "=", reg.getString("phone"))});
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("name", reg.getString("linkman"));
            user.set("phone", reg.getString("phone"));
            user.set("email", reg.getString("email"));
        }
        // A re-used user may have been disabled when the registration was returned.
        user.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{user});
        Object userId = user.getPkValue();
        // The pur_supuser link is created only if this user and this partner are not yet linked,
        // so running the step twice still leaves one link.
        if (!QueryServiceHelper.exists("pur_supuser", new QFilter[]{new QFilter("user", "=", userId).and("bizpartner", "=", bizpartnerId)})) {
            DynamicObject supUser = BusinessDataServiceHelper.newDynamicObject("pur_supuser");
            supUser.set("user", userId);
            supUser.set("bizpartner", bizpartnerId);
            supUser.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[]{supUser});
        }
        return result(null);
    }

    /**
     * 供应商用户权限：供应商的用户成为其管理员
     */
    public static Map<String, Object> getSupPerssion(Long supId) {
        DynamicObject[] supUsers = supUsers(supId);
        // Fails when no pur_supuser row points at the supplier's business partner, for example
        // when createSupplierUser has not run.
        if (supUsers.length == 0) {
            return result(ResManager.loadKDString("供应商没有用户，不能分配权限。", "SrmApproveUtil_1", PROJECT));
        }
        // Every user linked to the partner becomes admin, not only the one created from the
        // registration.
        setAdmin(supUsers, true);
        return result(null);
    }

    /** 退回：删除主数据供应商 */
    public static Map<String, Object> deleteBdSupplier(Long supId) {
        return deleteLinked(supId, "supplier", "bd_supplier");
    }

    /** 退回：删除业务伙伴 */
    public static Map<String, Object> deleteSupBizPerson(Long supId) {
        return deleteLinked(supId, "bizpartner", "bd_bizpartner");
    }

    /** 退回：删除供应商用户关联 */
    public static Map<String, Object> deleteSupUser(Long supId) {
        // Deletes every pur_supuser link of the supplier's business partner but leaves the
        // platform users in place. deleteUserPerssion and disableUser find users through these
        // links, so they only reach them while the links exist.
        DeleteServiceHelper.delete("pur_supuser", new QFilter[]{bizpartnerFilter(supId)});
        return result(null);
    }

    /** 退回：收回供应商用户的管理员权限 */
    public static Map<String, Object> deleteUserPerssion(Long supId) {
        setAdmin(supUsers(supId), false);
        return result(null);
    }

    /** 退回：禁用供应商的平台用户 */
    public static Map<String, Object> disableUser(Long supId) {
        // Disables the bos_user accounts behind the links. The pur_supuser rows keep their own
        // enable flag.
        setUserEnable(supUsers(supId), "0");
        return result(null);
    }

    /**
     * 主数据供应商反审核、保存变更后再审核
     */
    public static Map<String, Object> unauditAndAuditBdSupplier(DynamicObject bdSupplier) {
        // The same option, carrying ishasright set to true, is passed to both the unaudit and the
        // audit operation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        Object[] pks = new Object[]{bdSupplier.getPkValue()};
        OperationResult opResult = OperationServiceHelper.executeOperate("unaudit", "bd_supplier", pks, option);
        // Changes are saved only between a successful unaudit and the re-audit. If unaudit fails,
        // nothing is saved and its message is returned.
        if (opResult.isSuccess()) {
            SaveServiceHelper.save(new DynamicObject[]{bdSupplier});
            opResult = OperationServiceHelper.executeOperate("audit", "bd_supplier", pks, option);
        }
        // Success follows the last operation that ran, and its message text becomes the error
        // otherwise.
        return result(opResult.isSuccess() ? null : String.valueOf(opResult.getMessage()));
    }

    /**
     * 主数据供应商记下是否为协同导入（取资质审查单的 issuppcolla）
     */
    public static void updateBdSupplierIssuppcolla(long aptitudeId, long bdSupplierId) {
        // A zero master-data id means no supplier is linked, so there is nothing to mark.
        if (bdSupplierId == 0L) {
            return;
        }
        DynamicObject aptitude = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam", "id,issuppcolla");
        DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(bdSupplierId, "bd_supplier", "id,issuppcolla");
        // The aptitude exam's issuppcolla value is copied as a boolean onto the master-data
        // supplier, and only the id and that field are loaded for each.
        bdSupplier.set("issuppcolla", aptitude.getBoolean("issuppcolla"));
        SaveServiceHelper.save(new DynamicObject[]{bdSupplier});
    }

    /**
     * 准入生效：主数据供应商成为已审核、可用的正式供应商
     */
    public static Map<String, Object> updateSupplierStatus(Long supplierId, Boolean isMallIn, Date createTime, String orgNumber) {
        // The master-data id comes from the supplier link of the procurement-side record. Zero
        // means there is no link, and the step fails with a message.
        long bdSupplierId = BusinessDataServiceHelper.loadSingle(supplierId, "srm_supplier", "id,supplier").getLong("supplier_id");
        if (bdSupplierId == 0L) {
            return result(ResManager.loadKDString("供应商没有关联主数据供应商。", "SrmApproveUtil_2", PROJECT));
        }
        // Only status, enable and lifecycle status are loaded and overwritten: audited C, enabled
        // and normal.
        DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(bdSupplierId, "bd_supplier", "id,status,enable,supplier_status");
        bdSupplier.set("status", "C");
        bdSupplier.set("enable", "1");
        bdSupplier.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_NORMAL);
        SaveServiceHelper.save(new DynamicObject[]{bdSupplier});
        return result(null);
    }

    /**
     * 整体退出：采方供应商禁用（生命周期状态为禁用），其主数据供应商禁用
     */
    public static void updateSupplierStatus(List<Long> srmSupplierIds) {
        // Uses the plain disabled lifecycle status. The blacklist path calls the same routine with
        // its own status.
        disableSuppliers(new QFilter("id", "in", srmSupplierIds), SUPSTATUS_DISABLE);
    }

    /** 条件内的采方供应商禁用并置为该生命周期状态，其主数据供应商禁用 */
    static void disableSuppliers(QFilter filter, long supplierStatus) {
        // Every procurement-side supplier that matches the filter is disabled, so a credit-code
        // filter can disable several at once. Each match also gets the passed lifecycle status,
        // and its master-data id is collected.
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("srm_supplier", "id,enable,supplier_status,supplier",
                filter.toArray());
        List<Object> bdIds = new ArrayList<>(suppliers.length);
        for (DynamicObject supplier : suppliers) {
            supplier.set("enable", "0");
            supplier.set("supplier_status", supplierStatus);
            bdIds.add(supplier.getLong("supplier_id"));
        }
        // Procurement-side suppliers are saved before the master-data suppliers are loaded, in two
        // separate save calls.
        SaveServiceHelper.save(suppliers);
        DynamicObject[] bdSuppliers = BusinessDataServiceHelper.load("bd_supplier", "id,enable",
                new QFilter[]{new QFilter("id", "in", bdIds)});
        for (DynamicObject bdSupplier : bdSuppliers) {
            // Master-data suppliers are only disabled, and their lifecycle status is left as it
            // is.
            bdSupplier.set("enable", "0");
        }
        SaveServiceHelper.save(bdSuppliers);
    }

    /**
     * 准入生效：启用供应商用户；协同导入的供应商（没有经注册建用户）先建用户
     */
    public static Map<String, Object> updateSupplierUser(Long supplierId, Boolean issuppcolla) {
        // When issuppcolla is true, createSupplierUser runs first, and its failure map is returned
        // before anything is enabled.
        if (Boolean.TRUE.equals(issuppcolla)) {
            Map<String, Object> resultMap = createSupplierUser(supplierId);
            if (!(Boolean) resultMap.get("succed")) {
                return resultMap;
            }
        }
        // Both the pur_supuser links and the bos_user accounts behind them are enabled, which
        // reverses disableUser from an earlier return.
        DynamicObject[] supUsers = supUsers(supplierId);
        for (DynamicObject supUser : supUsers) {
            supUser.set("enable", "1");
        }
        SaveServiceHelper.save(supUsers);
        setUserEnable(supUsers, "1");
        return result(null);
    }

    /**
     * 业务伙伴名称更新为供应商名称
     */
    public static Map<String, Object> updateBillBizpartner(Long supplierId, String name) {
        long bizpartnerId = BusinessDataServiceHelper.loadSingle(supplierId, "srm_supplier", "id,bizpartner").getLong("bizpartner_id");
        // A supplier with no business partner is skipped and still reports success.
        if (bizpartnerId != 0L) {
            DynamicObject bizpartner = BusinessDataServiceHelper.loadSingle(bizpartnerId, "bd_bizpartner", "id,name");
            bizpartner.set("name", name);
            SaveServiceHelper.save(new DynamicObject[]{bizpartner});
        }
        return result(null);
    }

    /**
     * 成为正式供应商：采方供应商的生命周期状态为正式供应商
     */
    public static void BecomeFormalSupplier(DynamicObject regSupplier, DynamicObject aptitudeNo, DynamicObject bill) {
        // The status is set on the caller's object, which is then saved as it is, so any other
        // unsaved changes on it are saved too.
        regSupplier.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_NORMAL);
        SaveServiceHelper.save(new DynamicObject[]{regSupplier});
    }

    /**
     * 准入生效：采方供应商启用
     */
    public static void updateSupplierEnableStatus(List<Long> srmSupplierIds) {
        // Only the enable flag is loaded and set. Lifecycle status and the master-data supplier
        // are not touched here.
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("srm_supplier", "id,enable",
                new QFilter[]{new QFilter("id", "in", srmSupplierIds)});
        for (DynamicObject supplier : suppliers) {
            supplier.set("enable", "1");
        }
        SaveServiceHelper.save(suppliers);
    }

    /**
     * 供应商状态同步到EAS（启用EAS参数且已配置集成时）：quit、numbers、operate、org
     */
    public static void updateEASSupStatus(Map<String, Object> param) {
        // The sync runs only when the SRM parameter isuseeas is on and an EAS integration config
        // exists. Otherwise the call does nothing.
        if (SrmCommonUtil.getSrmParameter().get("isuseeas") && ApiConfigUtil.hasEASConfig()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            // The numbers value must be iterable, and each number becomes its own row holding a
            // copy of every other parameter. For example, numbers [A, B] with quit, operate and
            // org gives two rows, each with quit, operate, org and one number.
            for (Object number : (Iterable<?>) param.get("numbers")) {
                Map<String, Object> row = new HashMap<>(param);
                row.remove("numbers");
                row.put("number", number);
                rows.add(row);
            }
            // operate is passed as the sync operation and also stays in every row.
            ErpSyncServiceHelper.syncSuppliers("EAS", (String) param.get("operate"), rows);
        }
    }

    /**
     * Shared by the return steps: deletes the record whose id is in the registration's field_id
     * and clears the field. Because the supplier field is then null, a later BecomeSupplier can
     * link a new master-data supplier.
     */
    private static Map<String, Object> deleteLinked(Long supId, String field, String entity) {
        DynamicObject reg = BusinessDataServiceHelper.loadSingle(supId, "srm_supplierreg");
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", reg.getLong(field + "_id"))});
        reg.set(field, null);
        SaveServiceHelper.save(new DynamicObject[]{reg});
        return result(null);
    }

    /**
     * Reads the business partner from the srm_supplier record with the same id. With no partner,
     * the filter compares against 0.
     */
    private static QFilter bizpartnerFilter(Long supId) {
        long bizpartnerId = BusinessDataServiceHelper.loadSingle(supId, "srm_supplier", "id,bizpartner").getLong("bizpartner_id");
        return new QFilter("bizpartner", "=", bizpartnerId);
    }

    /**
     * Returns all pur_supuser links of the supplier's business partner, with the fields that the
     * admin and enable steps change.
     */
    private static DynamicObject[] supUsers(Long supId) {
        return BusinessDataServiceHelper.load("pur_supuser", "id,user,enable,isadmin", new QFilter[]{bizpartnerFilter(supId)});
    }

    /**
     * Sets isadmin on each link and saves all of them in one call.
     */
    private static void setAdmin(DynamicObject[] supUsers, boolean admin) {
        for (DynamicObject supUser : supUsers) {
            supUser.set("isadmin", admin);
        }
        SaveServiceHelper.save(supUsers);
    }

    /**
     * Collects the user_id of each link and sets enable on the matching bos_user rows.
     */
    private static void setUserEnable(DynamicObject[] supUsers, String enable) {
        List<Object> userIds = new ArrayList<>(supUsers.length);
        for (DynamicObject supUser : supUsers) {
            userIds.add(supUser.getLong("user_id"));
        }
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,enable", new QFilter[]{new QFilter("id", "in", userIds)});
        for (DynamicObject user : users) {
            user.set("enable", enable);
        }
        SaveServiceHelper.save(users);
    }

    /** 结果集合：message 为 null 时成功（message 为空串） */
    static Map<String, Object> result(String message) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // succed is true exactly when message is null, and callers read it with a Boolean cast.
        resultMap.put("succed", message == null);
        resultMap.put("message", message == null ? "" : message);
        return resultMap;
    }
}
