// Stand-in for the host platform: an extension point; without a registered extension its default service is used.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();
    private final T defaultService;
    private final List<T> plugins;

    private PluginProxy(T defaultService, List<T> plugins) {
        this.defaultService = defaultService;
        this.plugins = plugins;
    }

    /** Registers an extension for an extension point (what deploying an extension does). */
    public static void register(String extPoint, Object plugin) {
        EXTENSIONS.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(plugin);
    }

    public static <T> PluginProxy<T> create(T defaultService, Class<T> type, String extPoint, Object filter) {
        List<T> plugins = new ArrayList<>();
        for (Object p : EXTENSIONS.getOrDefault(extPoint, Collections.emptyList())) {
            plugins.add(type.cast(p));
        }
        return new PluginProxy<>(defaultService, plugins);
    }

    /** The registered extensions only. */
    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls the last registered extension, which replaces the default service; else the default service. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        T target = plugins.isEmpty() ? defaultService : plugins.get(plugins.size() - 1);
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(target));
        return results;
    }
}
