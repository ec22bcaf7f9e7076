package kd.scm.srm.common;

/**
 * 资质审查单操作插件模板（标记接口）
 */
public interface SrmAptitudeOpTemplate {
}
