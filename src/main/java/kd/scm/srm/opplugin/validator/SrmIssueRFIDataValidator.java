/*
 * Checks each submitted record's supplier name, email and phone against records already stored,
 * and reports every clash as an error on that record. A first pass over the data entities gathers
 * the non-empty values into maps keyed by record id. For phones it also keeps a short form with
 * the part up to the first '-' removed. Five queries then look the values up in supplier
 * registrations, suppliers, platform users, SRM users and approved blacklisted enterprises, and
 * each query fills its own id-to-message map. A final pass attaches the messages, so every query
 * finishes before any error is added.
 */
package kd.scm.srm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 校验供应商名称、邮箱、手机号是否已存在
 *
 */
public class SrmIssueRFIDataValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The value maps are keyed by record id but later searched by value, so two submitted
        // records with the same name are both flagged by a stored match.
        Map<Long, String> supplierNameMap = new HashMap<>(1024);
        Map<Long, String> emailMap = new HashMap<>(1024);
        Map<Long, String> phoneMap = new HashMap<>(1024);
        // 存储截串后的手机号
        Map<Long, String> simplePhoneMap = new HashMap<>(1024);

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataObj = extendedDataEntity.getDataEntity();
            // The same id is read again in the final pass, which is how a message found for this
            // id reaches this entity.
            Long id = dataObj.getLong("id");

            String suppliername = dataObj.getString("suppliername");
            // Null or empty values are left out, so they never enter the IN filters below; a
            // record with no name takes part in no name check.
            if (suppliername != null && !suppliername.isEmpty()) {
                supplierNameMap.put(id, suppliername);
            }

            String email = dataObj.getString("email");
            if (email != null && !email.isEmpty()) {
                emailMap.put(id, email);
            }

            String phone = dataObj.getString("phone");
            if (phone != null && !phone.isEmpty()) {
                phoneMap.put(id, phone);
                // beginIndex stays 0 when there is no '-', so the phone is kept whole. For
                // "86-12345678" the first '-' is at index 2, so beginIndex becomes 3 and the short
                // form is "12345678". Only the first '-' counts, so "86-123-456" gives "123-456".
                int beginIndex = 0;
                for (int i = 0; i < phone.length(); i++) {
                    if (phone.charAt(i) == '-') {
                        beginIndex = i + 1;
                        break;
                    }
                }
                // 查询用户表时用这个
                String newPhone = phone.substring(beginIndex, phone.length());
                // Both forms are kept because platform users are matched on either form, while SRM
                // users are matched only on the short form.
                simplePhoneMap.put(id, newPhone);
            }
        }
        // 实体名称
        String regSupplierName = EntityMetadataCache.getDataEntityType("srm_supplierreg").getDisplayName().getLocaleValue();
        String supplierName = EntityMetadataCache.getDataEntityType("bd_supplier").getDisplayName().getLocaleValue();
        String srmUserName = EntityMetadataCache.getDataEntityType("srm_user").getDisplayName().getLocaleValue();
        String srmBlackEnterprise = EntityMetadataCache.getDataEntityType("srm_blackenterprise").getDisplayName().getLocaleValue();
        String secUserName = EntityMetadataCache.getDataEntityType("bos_user").getDisplayName().getLocaleValue();

        // There is one message map per source; a record can collect messages from several maps,
        // and each is reported as a separate error.
        Map<Long, String> regSupplierMap = new HashMap<>();
        Map<Long, String> supplierMap = new HashMap<>();
        Map<Long, String> secUserMap = new HashMap<>();
        Map<Long, String> srmUserMap = new HashMap<>();
        Map<Long, String> srmBlackEnterpriseMap = new HashMap<>();
        String traceId = RequestContext.get().getTraceId();

        // 查询在srm_supplierreg存在名称相同数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(traceId, "srm_supplierreg", "id,number,name", new QFilter[]{new QFilter("name", "in", supplierNameMap.values())}, "id")) {
            // Rows come back ordered by id. Each stored name is matched against every submitted
            // record carrying that name. A later row with the same name replaces the earlier
            // message, so each record gets at most one registration message.
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String name = next.getString("name");
                // containsValue is a quick test before the full scan of entries that finds which
                // ids hold this name.
                if (supplierNameMap.containsValue(name)) {
                    for (Map.Entry<Long, String> entry : supplierNameMap.entrySet()) {
                        Long id = entry.getKey();
                        String value = entry.getValue();
                        if (name.equals(value)) {
                            regSupplierMap.put(id, bulidMessage(regSupplierName, name, next.getString("number")));
                        }
                    }
                }
            }
        }

        // 查询在bd_supplier存在名称相同数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(traceId, "bd_supplier", "id,number,name", new QFilter[]{new QFilter("name", "in", supplierNameMap.values())}, "id")) {
            // This uses the same matching as for registrations: at most one supplier message per
            // record, citing the stored supplier's number.
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String name = next.getString("name");
                if (supplierNameMap.containsValue(name)) {
                    for (Map.Entry<Long, String> entry : supplierNameMap.entrySet()) {
                        Long id = entry.getKey();
                        String value = entry.getValue();
                        if (name.equals(value)) {
                            supplierMap.put(id, bulidMessage(supplierName, name, next.getString("number")));
                        }
                    }
                }
            }
        }

        // 查询在bos_user存在手机或邮箱用户
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(traceId, "bos_user", "id,name,phone,email", new QFilter[]{new QFilter("enable", "=", "1").and(new QFilter("email", "in", emailMap.values()).or(new QFilter("phone", "in", phoneMap.values())).or(new QFilter("phone", "in", simplePhoneMap.values())))}, "id")) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String phone = next.getString("phone");
                String email = next.getString("email");
                if (emailMap.containsValue(email) || phoneMap.containsValue(phone) || simplePhoneMap.containsValue(phone)) {
                    // Unlike the name checks, user messages are appended rather than replaced, so
                    // a record that matches several users or several fields gets every message
                    // joined into one string.
                    for (Map.Entry<Long, String> entry : emailMap.entrySet()) {
                        Long id = entry.getKey();
                        String value = entry.getValue();
                        if (value.equals(email)) {
                            StringBuilder sb = new StringBuilder();
                            if (secUserMap.get(id) != null) {
                                sb.append(secUserMap.get(id));
                            }
                            sb.append(bulidMessage(secUserName, value, next.getString("name")));
                            secUserMap.put(id, sb.toString());
                        }
                    }
                    for (Map.Entry<Long, String> entry : phoneMap.entrySet()) {
                        Long id = entry.getKey();
                        String value = entry.getValue();
                        if (value.equals(phone)) {
                            StringBuilder sb = new StringBuilder();
                            if (secUserMap.get(id) != null) {
                                sb.append(secUserMap.get(id));
                            }
                            sb.append(bulidMessage(secUserName, value, next.getString("name")));
                            secUserMap.put(id, sb.toString());
                        }
                    }

                    // The short form lets a stored phone without the prefix, for example
                    // "12345678", match a submitted "86-12345678".
                    for (Map.Entry<Long, String> entry : simplePhoneMap.entrySet()) {
                        Long id = entry.getKey();
                        String value = entry.getValue();
                        if (value.equals(phone)) {
                            StringBuilder sb = new StringBuilder();
                            if (secUserMap.get(id) != null) {
                                sb.append(secUserMap.get(id));
                            }
                            sb.append(bulidMessage(secUserName, value, next.getString("name")));
                            secUserMap.put(id, sb.toString());
                        }
                    }
                }
            }
        }

        // 查询在srmUser存在手机或邮箱用户
        List<String> numbers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(emailMap.values())) {
            numbers.addAll(emailMap.values());
        }
        if (CollectionUtils.isNotEmpty(simplePhoneMap.values())) {
            numbers.addAll(simplePhoneMap.values());
        }

        // Only enabled SRM users are read; validSrmUser does the matching and builds the messages.
        try (DataSet srmUsers = QueryServiceHelper.queryDataSet(traceId, "srm_user", "id,enterprise,number,name", new QFilter[]{new QFilter("enable", "=", "1").and(new QFilter("number", "in", numbers))}, "id")) {
            validSrmUser(srmUsers, srmUserMap, emailMap, simplePhoneMap, srmUserName);
        }


        // 查询在srm_blackenterprise存在名称相同数据
        try (DataSet srmBlacdata = QueryServiceHelper.queryDataSet(traceId, "srm_blackenterprise", "id,name,number,auditstatus", new QFilter[]{new QFilter("enable", "=", "1").and(new QFilter("auditstatus", "=", "C").and(new QFilter("name", "in", supplierNameMap.values())))}, "id")) {
            validsrmBlackEnterprise(srmBlacdata, supplierNameMap, srmBlackEnterprise, srmBlackEnterpriseMap);
        }

        // Messages are added per record in a fixed order: registration, supplier, platform user,
        // SRM user, blacklist.
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataObj = extendedDataEntity.getDataEntity();
            Long id = dataObj.getLong("id");

            String regMessage = regSupplierMap.get(id);
            if (regMessage != null) {
                this.addErrorMessage(extendedDataEntity, regMessage);
            }

            String supplierMessage = supplierMap.get(id);
            if (supplierMessage != null) {
                this.addErrorMessage(extendedDataEntity, supplierMessage);
            }

            String secUserMessage = secUserMap.get(id);
            if (secUserMessage != null) {
                this.addErrorMessage(extendedDataEntity, secUserMessage);
            }

            String srmUserMessage = srmUserMap.get(id);
            if (srmUserMessage != null) {
                this.addErrorMessage(extendedDataEntity, srmUserMessage);
            }

            String srmBlackEnterpriseMessage = srmBlackEnterpriseMap.get(id);
            if (srmBlackEnterpriseMessage != null) {
                this.addErrorMessage(extendedDataEntity, srmBlackEnterpriseMessage);
            }
        }
    }

    /**
     * Maps each blacklisted name to every submitted record with that name. As with the supplier
     * checks, a later row replaces an earlier message for the same record.
     */
    private void validsrmBlackEnterprise(DataSet srmBlacdata, Map<Long, String> supplierNameMap, String srmBlackEnterprise, Map<Long, String> srmBlackEnterpriseMap) {
        while (srmBlacdata.hasNext()) {
            Row next = srmBlacdata.next();
            String name = next.getString("name");
            if (supplierNameMap.containsValue(name)) {
                for (Map.Entry<Long, String> entry : supplierNameMap.entrySet()) {
                    Long id = entry.getKey();
                    String value = entry.getValue();
                    if (name.equals(value)) {
                        srmBlackEnterpriseMap.put(id, bulidMessage(srmBlackEnterprise, name, next.getString("number")));
                    }
                }
            }
        }
    }

    /**
     * A stored SRM user number can equal a submitted email or short phone. Each hit appends a
     * message citing the user's name to that record's entry, so several matches are joined into
     * one string.
     */
    private void validSrmUser(DataSet srmUsers, Map<Long, String> srmUserMap, Map<Long, String> emailMap, Map<Long, String> simplePhoneMap, String srmUserName) {
        while (srmUsers.hasNext()) {
            Row srmUser = srmUsers.next();
            String number = srmUser.getString("number");
            if (emailMap.containsValue(number) || simplePhoneMap.containsValue(number)) {
                for (Map.Entry<Long, String> entry : emailMap.entrySet()) {
                    Long id = entry.getKey();
                    String value = entry.getValue();
                    if (number.equals(value)) {
                        StringBuilder sb = new StringBuilder();
                        if (srmUserMap.get(id) != null) {
                            sb.append(srmUserMap.get(id));
                        }
                        sb.append(bulidMessage(srmUserName, value, srmUser.getString("name")));
                        srmUserMap.put(id, sb.toString());
                    }
                }
                for (Map.Entry<Long, String> entry : simplePhoneMap.entrySet()) {
                    Long id = entry.getKey();
                    String value = entry.getValue();
                    if (number.equals(value)) {
                        StringBuilder sb = new StringBuilder();
                        if (srmUserMap.get(id) != null) {
                            sb.append(srmUserMap.get(id));
                        }
                        sb.append(bulidMessage(srmUserName, value, srmUser.getString("name")));
                        srmUserMap.put(id, sb.toString());
                    }
                }
            }
        }
    }

    /**
     * Builds the localized text from the template keyed SrmIssueRFIDataValidator_1: %1 is the
     * entity display name, %2 the submitted value that clashed, and %3 the stored record's number
     * or user name.
     */
    private String bulidMessage(String entityName, String checkedValue, String storedName) {
        return ResManager.loadResFormat(ResManager.loadKDString("“%1”已存在“%2”的数据“%3”，请修改。", "SrmIssueRFIDataValidator_1", "scm-srm-opplugin", new Object[0]), "SrmIssueRFIDataValidator", "scm-srm-opplugin", new Object[]{entityName, checkedValue, storedName});
    }
}
