// Stand-in for the host platform: code rules, as "<ENTITY>-<yyyyMMdd>-<sequence>" numbers not yet used by the entity's records.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    /**
     * Ignores orgId and any configured code rule, by which the platform would build the number.
     */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        String field = obj.containsProperty("billno") ? "billno" : "number";
        String prefix = entity.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        AtomicLong seq = SEQUENCES.computeIfAbsent(entity, k -> new AtomicLong());
        String number;
        do {
            number = prefix + String.format("%06d", seq.incrementAndGet());
        } while (QueryServiceHelper.exists(entity, new QFilter[] {new QFilter(field, "=", number)}));
        return number;
    }
}
