// Stand-in for the host platform: a validator of an operation; a bill with an error message leaves the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateType;
    private String entityKey;
    /** Messages per bill index. */
    private final Map<Integer, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /** Called by the host before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateType, String entityKey) {
        this.dataEntities = dataEntities;
        this.operateType = operateType;
        this.entityKey = entityKey;
    }

    public Map<Integer, List<String>> getErrors() {
        return errors;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.computeIfAbsent(entity.getDataEntityIndex(), k -> new ArrayList<>()).add(message);
    }

    /** The message may hold several, split by the separator. */
    public void addErrorMessage(ExtendedDataEntity entity, String message, String separator) {
        addErrorMessage(entity, message);
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        addErrorMessage(entity, message);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        addErrorMessage(entity, message);
    }
}
