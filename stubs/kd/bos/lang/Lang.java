// Stand-in for the host platform: the languages a request can run in; toString() gives the locale code.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
