package kd.sdk.scm.srm.extpoint;

import java.util.List;

/**
 * Extension point: further fields to copy from the registered supplier to bd_supplier.
 */
public interface ISrmSynBdSupplierService {
    List<String> setSynFileds();
}
