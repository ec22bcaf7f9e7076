// Stand-in for the outside purchasing systems (CQ source list, XK) that supplier data is handed to: a recorded inbox per system.
package outside;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PurchasingSystems {
    private static final Map<String, List<Object[]>> INBOX = new ConcurrentHashMap<>();

    private PurchasingSystems() {
    }

    /** Hands data to a system: the system records the action and the data it received. */
    public static void send(String system, String action, Object data) {
        INBOX.computeIfAbsent(system, k -> new ArrayList<>()).add(new Object[]{action, data});
    }

    /** What a system received so far, in order: {action, data}. */
    public static List<Object[]> inbox(String system) {
        return INBOX.getOrDefault(system, new ArrayList<>());
    }

    public static void clear() {
        INBOX.clear();
    }
}
