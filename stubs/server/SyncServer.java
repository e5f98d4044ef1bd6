/*
 * Stand-in for the company's sync server (and, in TransferProxy, its transfer server), written
 * from the app's calls. Serves from a folder of its own:
 *   update/Update.Id, update/<dir>/...   offered updates
 *   config/, maps/                      config files and maps
 *   products                            one profile a line (1 = MZE, 2 = MEA)
 *   maxmin, billing, strings, registration, registration2
 *   forms.txt, data.txt                 key<TAB>value lines sent as diffs
 *   inbox/                              what the app sends
 * By hand: java stubs/server/SyncServer.java <folder> <port> [<proxyPort> <keystore.p12>]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SyncServer {
    public static final char ESC = 27;

    public final File folder;
    public final HttpServer http;
    public final Set<String> tokens = new HashSet<>();
    /** added to the time the server answers, to try a device clock that is off */
    public volatile long clockOffsetSeconds = 0;

    public SyncServer(File folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SyncServer server = new SyncServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("sync server on 127.0.0.1:" + server.port());
        if (args.length > 3) {
            TransferProxy proxy = new TransferProxy(new File(args[0]), Integer.parseInt(args[2]), new File(args[3]), "changeit");
            System.out.println("transfer proxy on 127.0.0.1:" + proxy.port());
        }
    }

    public static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int p = pair.indexOf('=');
                String key = p < 0 ? pair : pair.substring(0, p);
                params.put(key, p < 0 ? "" : URLDecoder.decode(pair.substring(p + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static int fnv(String s) {
        int h = 0x811c9dc5;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 16777619;
        }
        return h;
    }

    /** a file of the folder, or null when the name leads outside base or there is no such file */
    public File file(String base, String name) throws IOException {
        File dir = new File(folder, base).getCanonicalFile();
        File f = new File(dir, name).getCanonicalFile();
        return f.getPath().startsWith(dir.getPath() + File.separator) && f.isFile() ? f : null;
    }

    public String text(String name) throws IOException {
        File f = file("", name);
        return f == null ? null : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public void save(String dir, String name, byte[] data) throws IOException {
        File d = new File(folder, "inbox/" + dir);
        d.mkdirs();
        Files.write(new File(d, new File(name).getName()).toPath(), data);
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] answer;
        try {
            answer = answer(ex.getRequestURI().getPath(), q, body);
        } catch (Exception e) {
            answer = ("server error " + e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    public byte[] answer(String path, Map<String, String> q, byte[] body) throws IOException {
        String act = q.getOrDefault("act", "");
        if (path.equals("/d") && act.equals("mtr")) {
            save("mtr", q.get("file"), body);
            return utf8("ok");
        }
        if (act.equals("getToken")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (tokens) {
                tokens.add(token);
            }
            return utf8(token);
        }
        int esc = indexOf(body, ESC);
        String token = new String(body, 0, esc < 0 ? body.length : esc, StandardCharsets.UTF_8);
        byte[] data = esc < 0 ? new byte[0] : Arrays.copyOfRange(body, esc + 1, body.length);
        synchronized (tokens) {
            if (!tokens.contains(token)) {
                return utf8("unknown token");
            }
        }
        String dataText = new String(data, StandardCharsets.UTF_8);
        switch (act) {
            case "getFileList":
                return utf8(fileList(dataText.split(String.valueOf(ESC), -1)));
            case "getFile": {
                String type = q.getOrDefault("type", "");
                File f = file(type.equals("config") ? "config" : type.equals("map") ? "maps" : "update", q.getOrDefault("file", ""));
                if (f == null) {
                    return new byte[0];
                }
                byte[] all = Files.readAllBytes(f.toPath());
                int offs = (int) Math.min(all.length, Long.parseLong(q.getOrDefault("offs", "0")));
                return Arrays.copyOfRange(all, offs, all.length);
            }
            case "getProducts": {
                StringBuilder sb = new StringBuilder();
                String products = text("products");
                for (String line : (products == null ? "" : products).split("\n")) {
                    if (!line.trim().isEmpty()) {
                        String t = UUID.randomUUID().toString().replace("-", "");
                        synchronized (tokens) {
                            tokens.add(t);
                        }
                        sb.append(line.trim()).append('\t').append(t).append('\n');
                    }
                }
                return utf8(sb.toString());
            }
            case "mze":
            case "mea":
                return utf8(act + "\t" + (System.currentTimeMillis() / 1000 + clockOffsetSeconds));
            case "mzeData":
            case "meaData":
                save("", act + ".txt", data);
                return utf8("ok");
            case "sendFile":
                save(q.getOrDefault("type", ""), q.getOrDefault("file", "file"), data);
                return utf8("OK");
            case "getConfigFiles":
                return utf8(String.join("\n", names("config")));
            case "getMapFiles": {
                StringBuilder sb = new StringBuilder("[");
                for (String name : names("maps")) {
                    sb.append(sb.length() > 1 ? "," : "").append("{\"name\":\"").append(name)
                            .append("\",\"size\":").append(new File(folder, "maps/" + name).length()).append('}');
                }
                return utf8(sb.append(']').toString());
            }
            case "mzeMaxMin":
            case "meaMaxMin":
                return prefixed("Uberprufen ", "maxmin", "");
            case "mzeRegistrierung":
                return prefixed("DatumAbrechnung ", "billing", "");
            case "mzeStrings":
                return prefixed("{", "strings", "}" + ESC);
            case "meaRegistrierungS":
                return prefixed("Registrierung" + (char) 31, "registration", "");
            case "meaRegistrierung2":
                return prefixed("Registrierung2" + (char) 31, "registration2", "");
            case "meaForms_Diff":
                return utf8(diff("forms.txt", dataText));
            case "mzeData_Diff":
            case "meaData_Diff":
                return utf8(diff("data.txt", dataText));
            default:
                return utf8("unknown act " + act);
        }
    }

    public String fileList(String[] sent) throws IOException {
        String id = text("update/Update.Id");
        if (id == null || (sent.length > 1 && sent[1].equals(id))) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        listUpdates(new File(folder, "update"), "", sb);
        return sb.toString();
    }

    public void listUpdates(File dir, String rel, StringBuilder sb) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                listUpdates(f, rel + f.getName() + "/", sb);
            } else if (!rel.isEmpty()) {
                sb.append(f.getName()).append('\t').append(rel).append('\t').append(rel).append('\n');
            }
        }
    }

    public String[] names(String dir) {
        String[] names = new File(folder, dir).list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    public byte[] prefixed(String prefix, String name, String suffix) throws IOException {
        String content = text(name);
        return utf8(content == null ? "missing " + name + " on the server" : prefix + content + suffix);
    }

    /** the lines of the file whose hash is not among the sent key<TAB>hash lines */
    public String diff(String name, String hashes) throws IOException {
        Map<String, String> known = new HashMap<>();
        for (String line : hashes.split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                known.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
        String content = text(name);
        StringBuilder sb = new StringBuilder();
        for (String line : (content == null ? "" : content).split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0 && !String.format("%08x", fnv(line.substring(tab + 1))).equals(known.get(line.substring(0, tab)))) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static int indexOf(byte[] data, char c) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** reads up to the blank line that ends an HTTP head */
    public static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String s = head.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n")) {
                return s;
            }
        }
        throw new IOException("connection closed");
    }

    /**
     * Stand-in for the transfer server at https://transfer.example, reached as the app reaches it
     * through its proxy setting: answers CONNECT transfer.example:443, then speaks TLS with the
     * build's self-signed certificate and saves each posted file under inbox/transfer/.
     */
    public static class TransferProxy {
        public final File folder;
        public final ServerSocket socket;
        public final SSLContext tls;

        public TransferProxy(File folder, int port, File keystore, String password) throws Exception {
            this.folder = folder;
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        Socket s = socket.accept();
                        new Thread(() -> serve(s)).start();
                    } catch (IOException ignored) {
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        public int port() {
            return socket.getLocalPort();
        }

        public void stop() throws IOException {
            socket.close();
        }

        public void serve(Socket s) {
            try (Socket plain = s) {
                String head = readHead(plain.getInputStream());
                OutputStream out = plain.getOutputStream();
                if (!head.startsWith("CONNECT transfer.example:443 ")) {
                    out.write(utf8("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"));
                    return;
                }
                out.write(utf8("HTTP/1.1 200 Connection established\r\n\r\n"));
                out.flush();
                try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, "transfer.example", 443, true)) {
                    ssl.setUseClientMode(false);
                    InputStream in = ssl.getInputStream();
                    String request = readHead(in);
                    int length = 0;
                    for (String line : request.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    byte[] body = in.readNBytes(length);
                    String target = request.split(" ")[1];
                    Map<String, String> q = query(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
                    String answer = "missing file";
                    if (q.containsKey("file")) {
                        File dir = new File(folder, "inbox/transfer/" + q.getOrDefault("path", "").replace("..", ""));
                        dir.mkdirs();
                        Files.write(new File(dir, new File(q.get("file")).getName()).toPath(), body);
                        answer = "ok";
                    }
                    OutputStream sout = ssl.getOutputStream();
                    sout.write(utf8("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length() + "\r\nConnection: close\r\n\r\n" + answer));
                    sout.flush();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
