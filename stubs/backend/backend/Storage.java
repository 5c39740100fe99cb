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
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

final class Storage {
    // Plain http: the OSS SDK refuses an https endpoint whose host it takes for an IP address, and under Robolectric
    // it takes every host for one (it then also addresses the bucket in the path: /uploads/{key}).
    static final String ENDPOINT = "http://static.travelguide.example", BUCKET = "uploads";

    private Storage() { }

    private static Backend.Raw xml(int status, String body) {
        return new Backend.Raw(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body)
                .getBytes(StandardCharsets.UTF_8)).header("x-oss-request-id", Long.toHexString(System.nanoTime()));
    }

    private static Backend.Raw error(int status, String code, String message) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>0</RequestId></Error>");
    }

    private static String etag(byte[] data) throws Exception {
        return "\"" + Backend.md5(new String(data, StandardCharsets.ISO_8859_1)).toUpperCase() + "\"";
    }

    /** Hands out credentials for one new object: the security token is good for that key only. */
    static String grant(Store s, String kind) {
        String key = "ugc/" + kind + "/" + s.newId();
        String token = Long.toHexString(s.newId() * 2654435761L);
        synchronized (s) { s.ossTokens.put(token, key); }
        return token + " " + key;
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
        System.err.println("OSSDEBUG " + r.method + " " + r.path + " " + r.query + " " + r.body.length);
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
