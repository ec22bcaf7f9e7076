package kd.scm.common.validators;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Validator base that can report a combined message as separate errors.
 */
public abstract class DealErrorInfoValidator extends AbstractValidator {

    /**
     * Adds each line of the message as its own error; the separator (a regular expression, e.g. an
     * escaped "\n" left in the text) also breaks lines.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message, String separator) {
        for (String line : message.replaceAll(separator, "\n").split("\n")) {
            if (!line.trim().isEmpty()) {
                addErrorMessage(dataEntity, line);
            }
        }
    }
}
