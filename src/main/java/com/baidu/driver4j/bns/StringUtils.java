/*
 * Provides null-tolerant string helpers: an emptiness check, trimming, joining an iterator's items
 * with a separator, and lenient int parsing.
 */
package com.baidu.driver4j.bns;

import java.util.Iterator;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    /**
     * The separator goes only between items, so "a", "b", "c" with ',' gives "a,b,c", and an empty
     * iterator gives "".
     */
    public static String join(Iterator<?> iterator, char separator) {
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * 转换为int，空串或非数字时返回0
     */
    public static int toInt(String str) {
        // trimToEmpty turns null into "", which fails to parse, so " 42 " gives 42 while null and
        // "x" both give 0.
        try {
            return Integer.parseInt(trimToEmpty(str));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
