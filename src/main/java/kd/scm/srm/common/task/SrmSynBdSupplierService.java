/*
 * Default extension that returns an empty list, so no extra fields are added to the supplier
 * master data sync.
 */
package kd.scm.srm.common.task;

import java.util.Collections;
import java.util.List;

import kd.sdk.scm.srm.extpoint.ISrmSynBdSupplierService;

/**
 * 供应商变更同步主数据供应商：缺省不追加字段
 */
public class SrmSynBdSupplierService implements ISrmSynBdSupplierService {
    @Override
    public List<String> setSynFileds() {
        return Collections.emptyList();
    }
}
