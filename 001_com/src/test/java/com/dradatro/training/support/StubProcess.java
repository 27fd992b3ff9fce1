/*
 * Starts a Python stub script as a child process on a free local port and waits until it accepts
 * connections. It is used with try-with-resources, so the process is destroyed on close.
 */
package com.dradatro.training.support;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 在本机启动 stubs/ 下的替身服务（python3），测试结束时关闭
 */
public final class StubProcess implements AutoCloseable {

    private final Process process;
    public final int port;

    public StubProcess(String script, String... args) throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed right away so the
        // stub can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The command is `python3 <script> <port>` followed by any extra arguments.
        String[] command = new String[args.length + 3];
        command[0] = "python3";
        command[1] = script;
        command[2] = String.valueOf(port);
        System.arraycopy(args, 0, command, 3, args.length);
        process = new ProcessBuilder(command).inheritIO().start();
        // The port is polled up to 100 times, 100 ms apart, which is about ten seconds, before
        // giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stub did not start: " + script);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
