/*
 * Reserves a free loopback port, launches redis-server on it without snapshots or an append-only
 * file, and waits until the server accepts connections. stop and close end the process, and start
 * may be called again on the same port. The server's output goes to a per-port log file under
 * target.
 */
package com.baidu.driver4j.bdrp;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A real redis-server on a free loopback port, for tests.
 */
public class RedisServer implements AutoCloseable {
    private final int port;
    private Process process;

    public RedisServer() throws Exception {
        // The probe socket only picks the port number and is closed before redis-server is
        // launched on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start();
    }

    public void start() throws Exception {
        process = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectOutput(new File("target/redis-" + port + ".log"))
                .redirectErrorStream(true).start();
        // Tries to connect up to 100 times, 50 ms apart, which gives about five seconds, and
        // returns on the first connection that succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("redis-server did not start on port " + port);
    }

    public void stop() throws Exception {
        process.destroy();
        // Waiting for the exit means the process is gone before the caller goes on, for example
        // before start runs again.
        process.waitFor();
    }

    public int getPort() {
        return port;
    }

    public String node() {
        return "127.0.0.1:" + port;
    }

    @Override
    public void close() throws Exception {
        stop();
    }
}
