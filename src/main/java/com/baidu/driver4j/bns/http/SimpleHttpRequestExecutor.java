/*
 * Sends one HTTP GET with the configured connect and read timeouts and returns the body decoded as
 * UTF-8. Both timeouts stay 0 until their setters run, and HttpURLConnection treats 0 as no
 * timeout.
 */
package com.baidu.driver4j.bns.http;

import com.baidu.driver4j.bns.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 简单HTTP请求执行器，超时单位为毫秒
 */
public class SimpleHttpRequestExecutor {

    private int connectTimeout;
    private int readTimeout;

    /**
     * 执行GET请求，返回响应内容
     */
    public String doExecuteGETRequest(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // The stream closes before the finally block disconnects; if getInputStream rejects the
        // response, its IOException reaches the caller.
        try (InputStream input = connection.getInputStream()) {
            return new String(IOUtils.toByteArray(input), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
