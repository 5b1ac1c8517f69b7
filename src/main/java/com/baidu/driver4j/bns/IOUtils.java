/*
 * Reads an input stream to its end into a byte array and leaves the stream open.
 */
package com.baidu.driver4j.bns;

import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具类
 */
public class IOUtils {

    public static byte[] toByteArray(InputStream input) throws IOException {
        return input.readAllBytes();
    }
}
