// Stand-in for the host platform: the language a request runs in; toString() gives the locale code.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
