/*
 * Static helpers that turn integer or hex IPv4 values into dotted strings, resolve host names, and
 * open, write, read and close plain TCP sockets. writeSocket and readSocket first call
 * isSocketConnected and throw IOException when the socket is null, unconnected or closed.
 * closeSocket uses the same check to skip sockets that are not connected or are already closed.
 */
package com.baidu.driver4j.bns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketUtils.class.getName());

    public static String getDottedIP(int ip) {
        return ((ip >>> 24) & 0xFF) + "."
          + ((ip >>> 16) & 0xFF) + "."
          + ((ip >>> 8) & 0xFF) + "."
          + (ip & 0xFF);
    }
    
    /** 
     * 将16进制表示的ip转换为10进制的普通ip，低字节在前，
     * 如"a600f00a"转成"10.0.240.166"
     * @param ipHex 16进制表示的ip
     * @return 点分十进制ip
     */  
    public static String hexStringIp2DottedIp(String ipHex) {  
        long ipInt = Long.parseLong(ipHex, 16);  
        String dottedIp = (ipInt & 0xFF) + "." + ((ipInt >> 8) & 0xFF) + "." +  ((ipInt >> 16) & 0xFF)+ "." + ((ipInt >> 24) & 0xFF);  
        return dottedIp;  
    }  
    
    public static String getIpByHost(String hostName) {
        try {
            // A literal IP is returned as-is. A name is resolved and only the first address's text
            // form is returned, or null when resolution fails.
            InetAddress address = InetAddress.getByName(hostName);
            return address.getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static Socket createSocket(String ipAddress, int port) throws IOException {
        return createSocket(ipAddress, port, -1, -1);
    }

    /**
     * Timeouts are in milliseconds. Zero or negative means connect blocks without limit, and reads
     * keep the socket's default timeout.
     */
    public static Socket createSocket(
            String ipAddress, int port, int connectionTimeout, int readTimeout) throws IOException {
        Socket socket = new Socket();
        InetSocketAddress address = new InetSocketAddress(ipAddress, port);
        if (connectionTimeout > 0) {
            socket.connect(address, connectionTimeout);
        } else {
            socket.connect(address);
        }
        if (readTimeout > 0) {
            socket.setSoTimeout(readTimeout);
        }
        return socket;
    }

    public static void closeSocket(Socket socket) {
        // Skips null, unconnected or already-closed sockets. A failure to close is only logged at
        // debug level and is never thrown.
        if (isSocketConnected(socket)) {
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.debug("Close socket failed: " + e.getMessage());
            }
        }
    }

    public static boolean isSocketConnected(Socket socket) {
        if (socket == null) {
            return false;
        }
        if (socket.isConnected() && !socket.isClosed()) {
            return true;
        }
        return false;
    }

    public static void writeSocket(Socket socket, byte[] message) throws IOException {
        if (!isSocketConnected(socket)) {
            throw new IOException(
                    "Write message to socket failed. to check socket if connect successful");
        }
        OutputStream os = socket.getOutputStream();
        // flush pushes the bytes out before the method returns, so the caller can read a reply
        // straight after.
        os.write(message);
        os.flush();
    }
    
    public static byte[] readSocket(Socket socket) throws IOException {
    	if (!isSocketConnected(socket)) {
            throw new IOException(
                    "Write message to socket failed. to check socket if connect successful");
        }
    	
    	InputStream inputStream = socket.getInputStream();
    	// Reading the whole stream is left to IOUtils.toByteArray.
    	return IOUtils.toByteArray(inputStream);
    }

}
