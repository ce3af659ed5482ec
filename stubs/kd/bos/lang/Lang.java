// Stand-in of the platform enum: languages; get() is the current one (zh_CN in the stand-in).
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW;

    public static Lang get() {
        return zh_CN;
    }
}
