/*
 * A daemon thread accepts loopback connections and gives each one its own daemon thread, which
 * reads the request line, skips the headers and answers with a media file, the status line or the
 * looped stream. The listener counts are shared among those threads and kept under the instance
 * lock, and close() ends both the accept loop and every stream loop.
 */
package com.solrelia.anachid.al3afasi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the sample playlist's audio server, on this machine (localhost): it serves the
 * files of stubs/media (the remote track), a live stream at /live (the stream file sent over and
 * over while the listener stays connected) and, at /7.html, the stream's status line
 * "current,status,peak,max,unique,bitrate,song title": current and peak listeners counted from
 * its /live connections, unique listeners by address, its configured maximum and bitrate and the
 * title of what it streams.
 * Run alone: java -cp target/test-classes com.solrelia.anachid.al3afasi.StandInServer [port]
 */
public final class StandInServer implements AutoCloseable {
    public static final int PORT = 47652;

    private final ServerSocket socket;
    private final File mediaDir;
    private final int maxListeners;
    private final int bitrate;
    private final String streamFile;
    private final String streamTitle;
    private final Set<InetAddress> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StandInServer(int port, File mediaDir, int maxListeners, int bitrate, String streamFile, String streamTitle)
            throws IOException {
        this.mediaDir = mediaDir;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamFile = streamFile;
        this.streamTitle = streamTitle;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The sample's server: stubs/media on PORT, streaming remote_tone.wav. */
    public static StandInServer startSample() throws IOException {
        return new StandInServer(PORT, new File("stubs/media"), 32, 64, "remote_tone.wav", "Stand-in live tone");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = args.length > 0
                ? new StandInServer(Integer.parseInt(args[0]), new File("stubs/media"), 32, 64, "remote_tone.wav", "Stand-in live tone")
                : startSample();
        System.out.println("Stand-in server on http://localhost:" + server.socket.getLocalPort() + "/");
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread handler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(client);
                        } catch (IOException e) {
                            // the client went away
                        } finally {
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                });
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String request = readLine(in);
        while (readLine(in).length() > 0) {
            // headers are not needed
        }
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1] : "/";
        OutputStream out = client.getOutputStream();
        if (!"GET".equals(parts[0])) {
            respond(out, "405 Method Not Allowed", "text/plain", new byte[0]);
        } else if ("/7.html".equals(path)) {
            respond(out, "200 OK", "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if ("/live".equals(path)) {
            stream(client, out);
        } else {
            File file = new File(mediaDir, path.substring(1));
            if (path.indexOf("..") < 0 && file.isFile()) {
                respond(out, "200 OK", "audio/x-wav", Files.readAllBytes(file.toPath()));
            } else {
                respond(out, "404 Not Found", "text/plain", new byte[0]);
            }
        }
    }

    private synchronized String statusLine() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listenerAddresses.size() + ","
                + bitrate + "," + streamTitle;
    }

    private void stream(Socket client, OutputStream out) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                respond(out, "503 Service Unavailable", "text/plain", new byte[0]);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(client.getInetAddress());
        }
        try {
            byte[] audio = Files.readAllBytes(new File(mediaDir, streamFile).toPath());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-name: " + streamTitle + "\r\nicy-br: "
                    + bitrate + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            while (!socket.isClosed()) {
                out.write(audio);
                out.flush();
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
