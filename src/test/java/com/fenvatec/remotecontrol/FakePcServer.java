/*
 * Plays the PC for the tests. A daemon thread accepts loopback connections on a free port, and
 * each socket gets a reader thread that parses every line as a JSON object into received. client
 * always holds the newest socket, which send and dropClient act on. accepted counts connections,
 * and clientClosed turns true when the newest socket's reader ends. The fields are volatile or a
 * concurrent queue because these threads write them while the test thread reads them.
 */
package com.fenvatec.remotecontrol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/** The PC side for tests: a ServerSocket on 127.0.0.1 that queues each line the app sends. */
class FakePcServer implements Closeable {
    final LinkedBlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    volatile Socket client;
    volatile int accepted;
    volatile boolean clientClosed;

    FakePcServer() throws IOException {
        // Port 0 lets the system choose a free port, which port() reports. The backlog is 5, and
        // the socket listens on the loopback address only.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                // The loop ends only when close() shuts the server socket and accept throws.
                while (true) {
                    Socket socket = server.accept();
                    client = socket;
                    clientClosed = false;
                    // Only the acceptor thread changes accepted, so the increment on a volatile
                    // int does not race with another writer.
                    accepted++;
                    new Thread(() -> read(socket)).start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            // Each line must be one whole JSON object, because the app ends each command with a
            // newline.
            for (String line; (line = in.readLine()) != null; ) {
                received.add(JsonParser.parseString(line).getAsJsonObject());
            }
        } catch (IOException e) {
            // closed by either side
        }
        // Only the newest socket sets clientClosed, so an older link ending late cannot mark a
        // newer one closed.
        if (socket == client) {
            clientClosed = true;
        }
    }

    int port() {
        return server.getLocalPort();
    }

    void send(String json) throws IOException {
        // A client must have connected first. The newline ends the message as one line, as the app
        // expects.
        client.getOutputStream().write((json + "\n").getBytes(StandardCharsets.UTF_8));
        client.getOutputStream().flush();
    }

    void dropClient() throws IOException {
        client.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
