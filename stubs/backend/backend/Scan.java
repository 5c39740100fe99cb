/*
 * Exhibit scan of the backend stand-in (see Backend). Recognising an exhibit in a photo is what no served package
 * gives: this one is plain. A task runs for two queries, then matches the scenes of the site whose number is the
 * photo's size modulo the number of scenes, plus one; a photo taken more than 1 km from the site (by the location sent
 * with it) matches none.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

final class Scan {
    private Scan() { }

    static JSONObject submit(Store s, Backend.Request r) throws Exception {
        JSONObject site = s.sites.get(r.i("site_id"));
        if (site == null) throw new Backend.Fail(Routes.CODE_NOT_FOUND, "no such site");
        int size = Base64.getDecoder().decode(r.p("image_data")).length;
        int scenes = site.getJSONArray("scenes").length();
        String id = "scan" + s.newId();
        synchronized (s) {
            s.scanTasks.put(id, new JSONObject().put("site", site.getInt("ID")).put("match", far(site, r) ? 0 : size % scenes + 1).put("polls", 0));
        }
        return Routes.ok(id);
    }

    static JSONObject query(Store s, Backend.Request r) throws Exception {
        synchronized (s) {
            JSONObject t = s.scanTasks.get(r.p("task_id"));
            if (t == null) return new JSONObject().put("code", 2).put("data", new JSONObject());
            int polls = t.getInt("polls") + 1;
            t.put("polls", polls);
            if (polls < 2) return new JSONObject().put("code", 1).put("data", new JSONObject().put("progress", 50));
            JSONArray matches = t.getInt("match") > 0 ? new JSONArray().put(t.getInt("match")) : new JSONArray();
            return new JSONObject().put("code", 0).put("data", new JSONObject().put("matches", matches));
        }
    }

    /** Whether the photo was taken more than 1 km from the site. */
    static boolean far(JSONObject site, Backend.Request r) throws Exception {
        if (r.p("latitude").isEmpty() || r.p("longitude").isEmpty()) return false;
        double lat = Double.parseDouble(r.p("latitude")), lng = Double.parseDouble(r.p("longitude"));
        double dy = (lat - site.getDouble("LATITUDE")) * 110540;
        double dx = (lng - site.getDouble("LONGITUDE")) * 111320 * Math.cos(Math.toRadians(lat));
        return Math.hypot(dx, dy) > 1000;
    }
}
