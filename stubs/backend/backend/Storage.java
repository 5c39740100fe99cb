/*
 * Object storage of the backend stand-in (see Backend), in the place of the Aliyun OSS service that the app's
 * upload/OssMultipartUploader reaches through the real OSS SDK with the STS credentials that OssTokenApi fetches.
 * It answers the object calls the SDK makes for an upload (PutObject, InitiateMultipartUpload, UploadPart,
 * CompleteMultipartUpload, AbortMultipartUpload; XML answers) on the endpoint that the token calls hand out,
 * accepting only the security tokens handed out for that object key, and serves the stored bytes back where the
 * app later reads them (res.example/{key}-{style}, media.example/{key}).
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class Storage {
    // Its own plain-http port: the SDK reads answer headers by their exact names ("Content-Type", "ETag"), which the
    // JDK's HttpServer rewrites ("Content-type"), so these answers are written by hand (listen below).
    static final int PORT = 8081;
    static final String ENDPOINT = "http://static.travelguide.example:" + PORT, BUCKET = "uploads";

    private Storage() { }

    private static Backend.Raw xml(int status, String body) {
        return new Backend.Raw(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body)
                .getBytes(StandardCharsets.UTF_8)).header("x-oss-request-id", Long.toHexString(System.nanoTime()));
    }

    private static Backend.Raw error(int status, String code, String message) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>0</RequestId></Error>");
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder("\"");
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
        return sb.append('"').toString();
    }

    /** Hands out credentials for one new object: the security token is good for that key only. */
    static String grant(Store s, String kind) {
        String key = "ugc/" + kind + "/" + s.newId();
        String token = Long.toHexString(s.newId() * 2654435761L);
        synchronized (s) { s.ossTokens.put(token, key); }
        return token + " " + key;
    }

    static ServerSocket server;

    /** Serves the object calls on the storage port: one request per connection, answered with exact header names. */
    static void listen(Store s, String address) throws Exception {
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
        Storage.server = server;
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    Thread w = new Thread(() -> serve(s, c), "backend-oss");
                    w.setDaemon(true);
                    w.start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "backend-oss");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Store s, Socket c) {
        try (Socket socket = c) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] line = readLine(in).split(" ");
            com.sun.net.httpserver.Headers headers = new com.sun.net.httpserver.Headers();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) headers.add(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
            byte[] body = new byte[Integer.parseInt(headers.getFirst("Content-Length") == null ? "0" : headers.getFirst("Content-Length"))];
            in.readFully(body);
            int q = line[1].indexOf('?');
            Backend.Request r = new Backend.Request(line[0], "", q < 0 ? line[1] : line[1].substring(0, q), new JSONObject(),
                    Backend.query(q < 0 ? null : line[1].substring(q + 1)), null);
            r.body = body;
            r.headers = headers;
            Backend.Raw a = handle(s, r);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + a.status + " X\r\n");
            if (a.type != null) head.append("Content-Type: ").append(a.type).append("\r\n");
            a.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            head.append("Content-Length: ").append(a.body == null ? 0 : a.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (a.body != null) out.write(a.body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(DataInputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch >= 0 && ch != '\n'; ch = in.read()) if (ch != '\r') b.write(ch);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** Every call on /ugc/{kind}/{id}[-style] (or /uploads/ugc/..., the bucket in the path). */
    static Backend.Raw handle(Store s, Backend.Request r) throws Exception {
        String key = r.path.startsWith("/" + BUCKET + "/") ? r.path.substring(BUCKET.length() + 2) : r.path.substring(1);
        if (r.method.equals("GET") || r.method.equals("HEAD")) {
            byte[] data;
            synchronized (s) {
                data = s.objects.get(key);
                if (data == null && key.lastIndexOf('-') > 0) data = s.objects.get(key.substring(0, key.lastIndexOf('-')));
            }
            return data == null ? error(404, "NoSuchKey", "The specified key does not exist.") : new Backend.Raw(200, "application/octet-stream", data);
        }
        String token = r.header("x-oss-security-token");
        synchronized (s) {
            if (token == null || !key.equals(s.ossTokens.get(token))) return error(403, "InvalidAccessKeyId", "The security token does not grant " + key);
            String uploadId = r.query.get("uploadId");
            if (r.method.equals("POST") && r.query.containsKey("uploads")) {
                String id = Long.toHexString(s.newId());
                s.uploads.put(id, new TreeMap<>());
                return xml(200, "<InitiateMultipartUploadResult><Bucket>" + BUCKET + "</Bucket><Key>" + key + "</Key><UploadId>" + id
                        + "</UploadId></InitiateMultipartUploadResult>");
            }
            if (uploadId != null && !s.uploads.containsKey(uploadId)) return error(404, "NoSuchUpload", "The specified upload does not exist.");
            if (r.method.equals("PUT") && uploadId != null) {
                s.uploads.get(uploadId).put(Integer.parseInt(r.query.get("partNumber")), r.body);
                return xml(200, "").header("ETag", etag(r.body));
            }
            if (r.method.equals("PUT")) {
                s.objects.put(key, r.body);
                return xml(200, "").header("ETag", etag(r.body));
            }
            if (r.method.equals("POST") && uploadId != null) {
                // The parts named in the request body, in its order, joined.
                Map<Integer, byte[]> parts = s.uploads.remove(uploadId);
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<PartNumber>(\\d+)</PartNumber>")
                        .matcher(new String(r.body, StandardCharsets.UTF_8));
                while (m.find()) {
                    byte[] part = parts.get(Integer.parseInt(m.group(1)));
                    if (part == null) return error(400, "InvalidPart", "Part " + m.group(1) + " was not uploaded.");
                    all.write(part);
                }
                s.objects.put(key, all.toByteArray());
                return xml(200, "<CompleteMultipartUploadResult><Location>" + ENDPOINT + "/" + key + "</Location><Bucket>" + BUCKET
                        + "</Bucket><Key>" + key + "</Key><ETag>" + etag(all.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
            }
            if (r.method.equals("DELETE") && uploadId != null) {
                s.uploads.remove(uploadId);
                return new Backend.Raw(204, null, null);
            }
        }
        return error(405, "MethodNotAllowed", r.method);
    }
}
