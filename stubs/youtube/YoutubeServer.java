// Stand-in for YouTube on this machine: watch pages and video files made from the files in a folder DIR.
package youtube;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;

public class YoutubeServer {
    private final File dir;
    private final ServerSocket socket;

    public YoutubeServer(File dir, int port) throws IOException {
        this.dir = dir;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException e) {
            }
        }).start();
    }

    public static void main(String[] args) throws IOException {
        new YoutubeServer(new File(args[0]), Integer.parseInt(args[1]));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String target = in.readLine().split(" ")[1];
            String range = null;
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                if (line.startsWith("Range: ")) range = line.substring("Range: ".length());
            }
            String value = target.substring(target.indexOf('=') + 1);
            if (target.startsWith("/watch?v=")) {
                watchPage(client.getOutputStream(), value);
            } else {
                video(client.getOutputStream(), new File(dir, value), range);
            }
        } catch (IOException e) {
        }
    }

    private void watchPage(OutputStream out, String id) throws IOException {
        File[] files = dir.listFiles((d, name) -> name.startsWith(id + "."));
        Arrays.sort(files);
        StringJoiner formats = new StringJoiner(",");
        for (File file : files) {
            formats.add("{\"url\":\"http://localhost:" + getPort() + "/videoplayback?file=" + file.getName() + "\"}");
        }
        String response = files.length == 0 ? "{\"playabilityStatus\":{\"reason\":\"Video unavailable\"}}"
                : "{\"streamingData\":{\"formats\":[" + formats + "]}}";
        String page = "var ytInitialPlayerResponse = " + response + ";";
        send(out, "200 OK", "", page.getBytes(StandardCharsets.UTF_8));
    }

    private void video(OutputStream out, File file, String range) throws IOException {
        if (!file.isFile()) {
            send(out, "404 Not Found", "", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String headers = "Accept-Ranges: bytes\r\n";
        if (range == null) {
            send(out, "200 OK", headers, data);
            return;
        }
        // Only the closed form bytes=first-last is read here. HTTP also allows the open form
        // bytes=first-, which leaves no second bound, so the request throws and the connection
        // closes with no response.
        String[] bounds = range.substring("bytes=".length()).split("-");
        int first = Integer.parseInt(bounds[0]);
        int last = Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        send(out, "206 Partial Content", headers + "Content-Range: bytes " + first + "-" + last + "/" + data.length + "\r\n",
                Arrays.copyOfRange(data, first, last + 1));
    }

    private static void send(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
