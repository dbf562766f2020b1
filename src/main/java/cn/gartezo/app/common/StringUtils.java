package cn.gartezo.app.common;

/**
 * 字符串工具类
 */
public final class StringUtils {

    /**
     * null and "" count as empty; blanks do not.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
