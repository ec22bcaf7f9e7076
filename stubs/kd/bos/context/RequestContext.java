// Stand-in for the host platform: who runs the request (user, org, tenant, account, trace id, language).
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long userId = 1L;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Tenant and account ids are fixed texts here; the platform gives the request's own.
     */
    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
