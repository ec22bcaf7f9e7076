// Stand-in for the host platform: an extension point; no extension is deployed beside the stand-in, so its default service serves.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class PluginProxy<T> {
    private final T defaultService;

    private PluginProxy(T defaultService) {
        this.defaultService = defaultService;
    }

    public static <T> PluginProxy<T> create(T defaultService, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultService);
    }

    /** The deployed extensions: none. */
    public List<T> getPlugins() {
        return new ArrayList<>();
    }

    /** Calls the extension that replaces the default service, if one is deployed; none is, so the default service. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultService));
        return results;
    }
}
