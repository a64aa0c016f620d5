// Stand-in web for MobiBrowser, since no machine here reaches the internet: a small HTTP server
// on a loopback port, JDK only, that the emulator reaches as its proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT), so the addresses in the code stay as they are. Whatever the host, it
// serves the files of the pages/ folder beside it by the request's path ("/" or no path gives
// index.html, a missing file 404), and answers the search engine's path /search with links to the
// pages whose text holds every word of q. A plain socket server: the emulator asks the proxy for
// "http://www.cnn.com" with no path, which com.sun.net.httpserver refuses before any handler.
// Run: java stubs/web/StandInWeb.java PORT stubs/web/pages
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StandInWeb {
    static File root;

    public static void main(String[] args) throws Exception {
        root = new File(args[1]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Stand-in web on port " + args[0] + ", pages from " + root);
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                String request = in.readLine();
                for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                    // skip the request's headers
                }
                if (request != null) {
                    respond(new URI(request.split(" ")[1]), socket.getOutputStream());
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    static void respond(URI uri, OutputStream out) throws IOException {
        String path = uri.getPath();
        String status = "200 OK";
        byte[] body;
        if (path.equals("/search")) {
            body = search(uri.getRawQuery()).getBytes("UTF-8");
        } else {
            File file = new File(root, path.isEmpty() || path.endsWith("/") ? path + "/index.html" : path);
            if (file.isFile() && !path.contains("..")) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = "404 Not Found";
                body = ("<h1>Not found</h1><p>" + path).getBytes("UTF-8");
            }
        }
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
    }

    static String search(String rawQuery) throws IOException {
        String query = "";
        for (String param : (rawQuery == null ? "" : rawQuery).split("&")) {
            if (param.startsWith("q=")) {
                query = URLDecoder.decode(param.substring(2), "UTF-8").trim();
            }
        }
        StringBuilder found = new StringBuilder();
        for (File file : pages(root)) {
            String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").replaceAll("<[^>]*>", " ").toLowerCase();
            boolean all = true;
            for (String word : query.toLowerCase().split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                String path = root.toURI().relativize(file.toURI()).getPath();
                found.append("<li><a href=\"/").append(path).append("\">").append(path).append("</a>");
            }
        }
        return "<html><body><h1>Search: " + query + "</h1>"
            + (found.length() > 0 ? "<ul>" + found + "</ul>" : "<p>No page holds all of these words.") + "</body></html>";
    }

    static List<File> pages(File dir) {
        List<File> files = new ArrayList<>();
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                files.addAll(pages(file));
            } else if (file.getName().endsWith(".html")) {
                files.add(file);
            }
        }
        return files;
    }
}
