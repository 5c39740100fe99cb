/*
 * Site data of the backend stand-in (see Backend): site meta, keys and URLs of the seed's sites and scenes, and
 * the files behind those URLs (plain placeholder pictures and short tones as scene audio, made here): the site
 * packages (built at start, in the form that download/SitePackageWorker and SitePackageDownloadService install),
 * the scene audio stream of sites that are not downloaded, and pictures named by key and style.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Sites {
    static final String FILES = "https://static.tourapp.example/files/";

    private Sites() { }

    static String siteKey(JSONObject site) {
        return "site" + site.optInt("ID");
    }

    static String sceneKey(JSONObject site, JSONObject scene) {
        return siteKey(site) + "_" + scene.optInt("subid");
    }

    static String audioName(JSONObject scene) {
        return "scene" + scene.optInt("subid") + ".wav";
    }

    static String picUrl(int siteId, int sceneId) {
        return FILES + "pic/" + siteId + "/" + sceneId + ".png";
    }

    static JSONObject scene(JSONObject site, int sceneId) {
        JSONArray scenes = site.optJSONArray("scenes");
        for (int i = 0; i < scenes.length(); i++) if (scenes.optJSONObject(i).optInt("subid") == sceneId) return scenes.optJSONObject(i);
        return null;
    }

    static String packageSize(Store s, JSONObject site) {
        return Math.max(1, s.packages.get(site.optInt("ID")).length / 1024) + "KB";
    }

    /** The key that ResourcePaths signs site resource URLs with (UrlSigner: auth_key=expiry-rand-0-md5). */
    static final String URL_KEY = "YOUR_URL_SIGNING_KEY";

    /** Whether a signed path carries a valid, unexpired auth_key. */
    static boolean signed(Backend.Request r) throws Exception {
        String[] k = r.query.getOrDefault("auth_key", "").split("-");
        if (k.length != 4 || Long.parseLong(k[0]) < System.currentTimeMillis() / 1000) return false;
        return k[3].equals(Backend.md5(r.path + "-" + k[0] + "-" + k[1] + "-0-" + URL_KEY));
    }

    /** Pictures named by key and style on the resource hosts (ResourcePaths.sitePicture, post avatars): "/key-style". */
    static boolean isStyledPicture(String path) {
        return path.matches(".*-(sitePic|scenePic|sceneThumbnail|siteMapPic|peopleThumbnail|userAvatarBig|userAvatarSmall|avatarSmall)$");
    }

    /** The tone of a scene (0 = the site itself). */
    static byte[] tone(int siteId, int sceneId) {
        return wav(440 + (siteId * 37 + sceneId * 60) % 400, 2);
    }

    /**
     * The package of a site: a zip, itself a Crypto binary block, holding scene/install.json (a binary block),
     * the scene pictures, the scene audio (binary blocks, as the player decrypts them), scene/qr.json and the
     * site map (scene/sitemap.json and scene/sitemap/).
     */
    static byte[] buildPackage(JSONObject site) throws Exception {
        int id = site.getInt("ID");
        JSONArray sub = new JSONArray(), qr = new JSONArray();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            JSONArray scenes = site.getJSONArray("scenes");
            for (int i = 0; i <= scenes.length(); i++) {
                int sceneId = i == 0 ? 0 : scenes.getJSONObject(i - 1).getInt("subid");
                entry(zip, "scene/scene" + sceneId + ".png", png(0xFF000000 | ((id * 7919 + sceneId * 104729) & 0x7F7F7F)));
                entry(zip, "scene/scene" + sceneId + ".wav", Routes.block(tone(id, sceneId)));
                if (i == 0) continue;
                JSONObject sc = scenes.getJSONObject(i - 1);
                sub.put(new JSONObject().put("subid", sceneId).put("name", sc.getString("name")).put("ename", sc.getString("ename"))
                        .put("audio", audioName(sc)).put("img", "scene" + sceneId + ".png").put("lat", sc.getDouble("lat"))
                        .put("lng", sc.getDouble("lng")).put("repid", "").put("featured", 0));
                qr.put(new JSONObject().put(String.valueOf(sceneId), new JSONArray().put(String.valueOf(id * 100 + sceneId))));
            }
            JSONObject install = new JSONObject().put("guid", id).put("name", site.getString("TITLE")).put("ename", site.getString("TITLE_EN"))
                    .put("lat", site.getDouble("LATITUDE")).put("lng", site.getDouble("LONGITUDE")).put("audio", "scene0.wav")
                    .put("img", "scene0.png").put("enable_scene_map", 1).put("enable_scene_map_pic", 1).put("has_ag_code", 0)
                    .put("has_category", 0).put("enable_scene_scan", 1).put("sublist", sub);
            entry(zip, "scene/install.json", Routes.block(install.toString().getBytes(StandardCharsets.UTF_8)));
            entry(zip, "scene/qr.json", qr.toString().getBytes(StandardCharsets.UTF_8));
            entry(zip, "scene/sitemap.json", new JSONArray().put(new JSONObject().put("img", "map0.png").put("idx", 0)).toString()
                    .getBytes(StandardCharsets.UTF_8));
            entry(zip, "scene/sitemap/map0.png", png(0xFF000000 | ((id * 31337) & 0x7F7F7F)));
        }
        return Routes.block(zipped.toByteArray());
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** /sitePackage/{siteId}.zip on the package hosts, signed by ResourcePaths.getSceneZipUrl. */
    static Backend.Raw sitePackage(Store s, Backend.Request r) throws Exception {
        if (!signed(r)) return new Backend.Raw(403, "text/plain", new byte[0]);
        byte[] zip = s.packages.get(Integer.parseInt(r.tail("/sitePackage/").replace(".zip", "")));
        return zip == null ? new Backend.Raw(404, "text/plain", new byte[0]) : new Backend.Raw(200, "application/zip", zip);
    }

    /** /audio/{siteId}/{sceneId}: the scene audio streamed (plain) to sites that are not downloaded. */
    static Backend.Raw audio(Store s, Backend.Request r) throws Exception {
        if (!signed(r)) return new Backend.Raw(403, "text/plain", new byte[0]);
        String[] ids = r.tail("/audio/").split("/");
        JSONObject site = s.sites.get(Integer.parseInt(ids[0]));
        int sceneId = Integer.parseInt(ids[1]);
        if (site == null || (sceneId != 0 && scene(site, sceneId) == null)) return new Backend.Raw(404, "text/plain", new byte[0]);
        return new Backend.Raw(200, "audio/wav", tone(site.getInt("ID"), sceneId));
    }

    /** siteMeta: the root scene (the site itself), its scenes and the site map pictures. */
    static JSONObject meta(JSONObject site) throws Exception {
        int id = site.getInt("ID");
        JSONArray sub = new JSONArray();
        JSONArray scenes = site.getJSONArray("scenes");
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject sc = scenes.getJSONObject(i);
            sub.put(new JSONObject().put("subid", sc.getInt("subid")).put("name", sc.getString("name")).put("ename", sc.getString("ename"))
                    .put("audio", audioName(sc)).put("img", picUrl(id, sc.getInt("subid"))).put("lat", sc.getDouble("lat"))
                    .put("lng", sc.getDouble("lng")).put("scene_key", sceneKey(site, sc)).put("discount", "")
                    .put("trial", sc.optInt("trial")).put("qcode", new JSONArray().put(String.valueOf(id * 100 + sc.getInt("subid"))))
                    .put("repid", String.valueOf(id * 100 + sc.getInt("subid"))));
        }
        return new JSONObject().put("name", site.getString("TITLE")).put("ename", site.getString("TITLE_EN")).put("audio", "scene0.wav")
                .put("img", picUrl(id, 0)).put("lat", site.getDouble("LATITUDE")).put("lng", site.getDouble("LONGITUDE"))
                .put("scene_key", siteKey(site)).put("has_agcode", 1).put("enable_scene_map", 1).put("enable_scene_map_pic", 1)
                .put("enable_scene_scan", 1).put("sublist", sub)
                .put("sitemaplist", new JSONArray().put(new JSONObject().put("pic", FILES + "map/" + id + ".png").put("idx", 0)));
    }

    /** The files under /files/: pic/<site>/<scene>.png, map/<site>.png, avatar/..., audio/<site>/sceneN.wav. */
    static Backend.Raw file(Store s, String path) {
        if (path.endsWith(".png")) return new Backend.Raw(200, "image/png", png(0xFF000000 | (path.hashCode() & 0x7F7F7F)));
        if (path.endsWith(".wav")) return new Backend.Raw(200, "audio/wav", wav(440 + Math.abs(path.hashCode() % 400), 2));
        return new Backend.Raw(404, "text/plain", new byte[0]);
    }

    /** A 64x64 picture of one colour. */
    static byte[] png(int argb) {
        int n = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < n; y++) {
            raw.write(0);
            for (int x = 0; x < n; x++) {
                raw.write((argb >> 16) & 0xFF); raw.write((argb >> 8) & 0xFF); raw.write(argb & 0xFF);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[raw.size() + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes());
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A tone of the given pitch, seconds long, as 8 kHz 16-bit mono WAV. */
    static byte[] wav(int hz, int seconds) {
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }
}
