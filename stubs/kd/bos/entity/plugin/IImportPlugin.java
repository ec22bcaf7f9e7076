// Stand-in for the host platform: a plug-in around the import of rows into an entity (see kd.bos.standin.Jobs.runImport).
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    /** Called per row before it is saved; false drops the row. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return true;
    }

    /** Called with the ids of the saved rows. */
    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> logs) {
    }
}
