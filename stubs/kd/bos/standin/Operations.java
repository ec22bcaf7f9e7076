// Stand-in for the host platform: runs an operation through its bound plug-ins and validators in the host's order.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.CodeRuleServiceHelper;

public final class Operations {
    private static final List<String> STANDARD = List.of("save", "submit", "audit", "unsubmit", "unaudit", "delete", "enable", "disable");

    private Operations() {
    }

    /** Runs the operation on the records (given as objects or as ids); a failure is reported in the result, never thrown. */
    public static OperationResult execute(String opKey, String entity, Object[] items, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            return run(opKey, entity, items, option, result);
        } catch (RuntimeException e) {
            return fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static OperationResult run(String opKey, String entity, Object[] items, OperateOption option, OperationResult result) {
        MainEntityType type = Host.type(entity);
        if (items.length == 0) {
            return result;
        }
        option = option == null ? OperateOption.create() : option;
        List<String> binding = Host.operation(entity, opKey);
        if (binding == null && STANDARD.contains(opKey)) {
            binding = List.of(opKey);
        }
        if (binding == null) {
            return fail(result, "Operation " + opKey + " is not configured for " + entity);
        }
        String opType = binding.get(0);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : items) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Host.find(entity, item);
            if (bill == null) {
                result.addInfo(item, "No " + entity + " record " + item);
            } else {
                bills.add(bill);
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        Map<String, String> settings = new LinkedHashMap<>();
        for (String className : binding.subList(1, binding.size())) {
            if (className.contains("=")) {
                settings.put(className.substring(0, className.indexOf('=')), className.substring(className.indexOf('=') + 1));
                continue;
            }
            Object created = TypesContainer.createInstance(className);
            // A validator class bound to the operation is run as one of its validation rules.
            if (created instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) created);
                continue;
            }
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) created;
            plugin.initialize(type, option);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        plugins.forEach(p -> p.onAddValidators(validators));
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            valid.add(new ExtendedDataEntity(bills.get(i), i));
        }
        if (!"true".equals(option.getVariableValue("ignoreValidation"))) {
            valid = validate(validators.getValidators(), valid, opType, entity, result);
        }
        DynamicObject[] dataEntities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (dataEntities.length == 0) {
            return fail(result, joinInfos(result, "No record to " + opKey));
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, dataEntities, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                return fail(result, before.getCancelMessage());
            }
        }
        Map<String, ?> snapshot = Host.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, dataEntities);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            for (DynamicObject bill : settings.isEmpty() ? new DynamicObject[0] : dataEntities) {
                settings.forEach(bill::set);
                Host.store(bill);
            }
            applyEffect(opType, type, opKey, dataEntities, option);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, dataEntities);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException e) {
            Host.restore(snapshot);
            Extras.afterRollback(entity, Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList()));
            throw e;
        }
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, dataEntities, valid);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(joinInfos(result, ""));
        }
        Extras.afterOperation(entity, opKey, result.getSuccessPkIds());
        return result;
    }

    private static List<ExtendedDataEntity> validate(List<AbstractValidator> validators, List<ExtendedDataEntity> bills,
            String opType, String entity, OperationResult result) {
        ExtendedDataEntity[] all = bills.toArray(new ExtendedDataEntity[0]);
        List<Integer> failed = new ArrayList<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(all, opType, entity);
            validator.validate();
            validator.getErrors().forEach((index, messages) -> {
                failed.add(index);
                messages.forEach(m -> result.addInfo(all[index].getBillPkId(), m));
            });
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity bill : bills) {
            if (!failed.contains(bill.getDataEntityIndex())) {
                valid.add(bill);
            }
        }
        return valid;
    }

    private static void applyEffect(String opType, MainEntityType type, String opKey, DynamicObject[] bills, OperateOption option) {
        String status = type.getStatusField();
        for (DynamicObject bill : bills) {
            switch (opType) {
                case "save":
                    if (bill.containsProperty("createtime") && bill.getDate("createtime") == null) {
                        bill.set("createtime", new Date());
                    }
                    if (bill.containsProperty("billno") && StringUtils.isBlank(bill.getString("billno"))) {
                        bill.set("billno", CodeRuleServiceHelper.getNumber(type.getName(), bill, null));
                    }
                    break;
                case "submit":
                case "audit":
                case "unsubmit":
                case "unaudit":
                    if (status != null) {
                        bill.set(status, "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "A");
                    }
                    break;
                case "enable":
                case "disable":
                    bill.set(type.getEnableField(), "enable".equals(opType) ? "1" : "0");
                    break;
                case "delete":
                    Host.remove(type.getName(), bill.getPkValue());
                    continue;
                case "donothing":
                    continue;
                default:
                    if (!Extras.effect(opType, type.getName(), opKey, bills, option)) {
                        throw new IllegalStateException("Unknown operation type " + opType);
                    }
                    return;
            }
            Host.store(bill);
        }
    }

    private static String joinInfos(OperationResult result, String otherwise) {
        StringBuilder sb = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(info -> sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage()));
        return sb.length() > 0 ? sb.toString() : otherwise;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }
}
