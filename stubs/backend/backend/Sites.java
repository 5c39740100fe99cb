/*
 * Site data of the backend stand-in (see Backend): site meta, keys and URLs of the seed's sites and scenes, and
 * the files behind those URLs (plain placeholder pictures and short tones as scene audio, made here).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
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
        return (site.optJSONArray("scenes").length() * 48) + "KB";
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
                    .put("trial", sc.optInt("trial")).put("qcode", new JSONArray().put(String.valueOf(id * 100 + sc.getInt("subid")))));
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
