// Stand-in for the host platform's kd.bos.orm.datamanager.DataEntityCacheManager: the stand-in store has no cache, so there is nothing to clear.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    /** The table name is not needed: the stand-in store keeps no cache of any table. */
    public DataEntityCacheManager(String tableName) {
    }

    /** Nothing to do: there is no cache. */
    public void removeByDt() {
    }
}
