// Stand-in for the host platform: the level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, Info
}
