/*
 * Contract for node data upgrade steps, with a shared page size.
 */
package kd.scm.srm.opplugin.upgrade;

/**
 * 节点数据升级接口
 *
 */
public interface NodeUpgradeService {
    int PAGE_SIZE = 500;

    /**
     * 节点数据升级
     */
    void nodeDataUpgrade();


}
