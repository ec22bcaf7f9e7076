/*
 * Field keys that the access-node code uses to read node entries.
 */
package kd.scm.srm.common.constant;

/**
 * 供应商准入常量：资质审查单的准入节点分录及其准入节点字段
 */
public class SrmConstant {
    public static final String ENTRY_NODE = "entry_node";
    public static final String ACCESS_NODE = "accessnode";
}
