/*
 * Posts, comments and album photos of the backend stand-in (see Backend): what the app publishes is kept and
 * served back in the server's form, newest first, ten to a page.
 */
package backend;

import static backend.Backend.Kind.ETAG_GET;
import static backend.Backend.Kind.POST;
import static backend.Routes.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

final class Posts {
    static final int PAGE = 10;

    private Posts() { }

    /** The server form of a post that the app sent in Post.toJson's form. */
    static JSONObject fromApp(Store s, JSONObject p, JSONObject user) throws Exception {
        long id = s.newId();
        JSONArray images = new JSONArray(), audios = new JSONArray();
        JSONArray in = p.optJSONArray("images");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject im = in.getJSONObject(i);
            images.put(new JSONObject().put("STORAGE_KEY", im.optString("remote_key")).put("ROTATION", im.optInt("rotation"))
                    .put("WIDTH", im.optInt("width")).put("HEIGHT", im.optInt("height")));
        }
        JSONObject audio = p.optJSONObject("audio");
        if (audio != null) audios.put(new JSONObject().put("STORAGE_KEY", audio.optString("remote_key"))
                .put("AUDIO_LENGTH_IN_SECS", audio.optInt("audio_length")));
        return new JSONObject().put("ID", id).put("GUID", p.optString("guid").isEmpty() ? "p" + id : p.optString("guid"))
                .put("CONTENT", p.optString("text")).put("TS", System.currentTimeMillis())
                .put("USER_ID", user.getLong("ID")).put("USER_NICK", user.optString("NICK_NAME")).put("USER_AVATAR", user.optString("AVATAR_URL"))
                .put("LOCATION_TITLE", p.optString("address")).put("LATITUDE", p.optDouble("latitude", 0)).put("LONGITUDE", p.optDouble("longitude", 0))
                .put("TYPE", p.optInt("type")).put("CITY", p.optString("city")).put("TAGS", p.optString("tags")).put("SCORE", p.optInt("score"))
                .put("SITE_ID", p.optInt("siteid")).put("SCENE_ID", p.optInt("sceneid")).put("REWARD_POINTS", p.optInt("rewardpoints"))
                .put("CONTENT_FORMAT", p.optInt("contentFormat")).put("NUM_LIKES", 0).put("NUM_COMMENTS", 0)
                .put("NUM_PURCHASE_COMMENTS", 0).put("NUM_RECENT_SALES", 0).put("PAGE_VIEW", 0).put("IMAGES", images).put("AUDIOS", audios);
    }

    /** A page of the posts that match, newest first: {POSTS_MORE, POSTS_LIST}. */
    static JSONObject page(Store s, int start, Predicate<JSONObject> which) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        synchronized (s) { for (JSONObject p : s.posts.values()) if (which.test(p)) all.add(p); }
        Collections.reverse(all);
        JSONArray list = new JSONArray();
        for (int i = start; i < Math.min(all.size(), start + PAGE); i++) list.put(all.get(i));
        return new JSONObject().put("POSTS_MORE", start + PAGE < all.size()).put("POSTS_LIST", list);
    }

    static JSONObject byKey(Store s, String key) {
        synchronized (s) {
            for (JSONObject p : s.posts.values()) if (key.equals(p.optString("GUID")) || key.equals(p.optString("ID"))) return p;
        }
        return null;
    }

    static JSONObject comments(Store s, long postId, int start, int type) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        synchronized (s) { for (JSONObject c : s.comments.getOrDefault(postId, List.of())) if (type == -1 || c.optInt("TYPE") == type) all.add(c); }
        JSONArray list = new JSONArray();
        for (int i = start; i < Math.min(all.size(), start + PAGE); i++) list.put(all.get(i));
        return new JSONObject().put("COMMENTS_LIST", list).put("COMMENTS_MORE", start + PAGE < all.size());
    }

    static void register(Backend b, Store s) {
        b.on(POST, "/api_post/publish2", r -> {
            JSONObject in = new JSONObject(r.p("post"));
            // The upload worker publishes with the token "na": the poster is the one the post names.
            JSONObject u = "na".equals(r.p("login_token")) ? s.users.get(in.optLong("posterid")) : Routes.user(s, r, true);
            // A missing exhibit (type 9) is reported from the exhibit code keypad by whoever stands there, signed in or not.
            if (u == null && in.optInt("type") == 9) u = new JSONObject().put("ID", 0);
            if (u == null) throw new Backend.Fail(Routes.CODE_AUTH, "login required");
            JSONObject p = fromApp(s, in, u);
            synchronized (s) { s.posts.put(p.getLong("ID"), p); }
            return ok(new JSONObject().put("ID", p.getLong("ID")));
        });
        b.on(POST, "/api_post/query2/queryMyPostList", r -> {
            long uid = Routes.user(s, r, true).getLong("ID");
            return ok(page(s, r.i("start_idx"), p -> p.optLong("USER_ID") == uid));
        });
        b.on(POST, "/api_post/query2/querySiteScenePostListV2", r -> {
            int site = r.i("site_id"), scene = r.i("scene_id");
            return ok(page(s, r.i("start_idx"), p -> p.optInt("SITE_ID") == site && (scene <= 0 || p.optInt("SCENE_ID") == scene)));
        });
        b.on(POST, "/api_post/query2/queryUserAlbum", r -> {
            long uid = Routes.user(s, r, true).getLong("ID");
            JSONArray photos = new JSONArray();
            synchronized (s) {
                for (JSONObject p : s.posts.values()) {
                    if (p.getLong("USER_ID") != uid) continue;
                    JSONObject site = s.sites.get(p.optInt("SITE_ID"));
                    JSONArray ims = p.getJSONArray("IMAGES");
                    for (int i = 0; i < ims.length(); i++)
                        photos.put(new JSONObject().put("CONTENT", p.getString("CONTENT")).put("REMOTE_KEY", ims.getJSONObject(i).getString("STORAGE_KEY"))
                                .put("ROTATION", ims.getJSONObject(i).optInt("ROTATION")).put("SITE", site == null ? "" : site.getString("TITLE"))
                                .put("SITE_KEY", site == null ? "" : Sites.siteKey(site)).put("SCENE", "").put("SCENE_KEY", "")
                                .put("CONTENT_FORMAT", p.optInt("CONTENT_FORMAT")).put("TS", p.getLong("TS")));
                }
            }
            int start = r.i("start_idx");
            JSONArray list = new JSONArray();
            for (int i = start; i < Math.min(photos.length(), start + PAGE); i++) list.put(photos.get(i));
            return ok(new JSONObject().put("hasMore", start + PAGE < photos.length()).put("list", list));
        });
        b.on(ETAG_GET, "/api_post/query2/queryPost/", r -> {
            JSONObject p = byKey(s, r.tail("/api_post/query2/queryPost/"));
            if (p == null) throw new Backend.Fail(Routes.CODE_NOT_FOUND, "no such post");
            synchronized (s) { p.put("PAGE_VIEW", p.optInt("PAGE_VIEW") + 1); }
            return ok(p);
        });
        b.on(POST, "/api_post/query2/list_by_ids", r -> {
            JSONArray ids = new JSONArray(r.p("ids")), out = new JSONArray();
            synchronized (s) { for (int i = 0; i < ids.length(); i++) if (s.posts.containsKey(ids.getLong(i))) out.put(s.posts.get(ids.getLong(i))); }
            return ok(out);
        });
        b.on(POST, "/api_post/query2/query_post_statistic", r -> {
            JSONObject p = s.posts.get(r.l("post_id"));
            if (p == null) throw new Backend.Fail(Routes.CODE_NOT_FOUND, "no such post");
            return ok(new JSONObject().put("NUM_LIKES", p.optInt("NUM_LIKES")).put("NUM_COMMENTS", p.optInt("NUM_COMMENTS"))
                    .put("NUM_PURCHASE_COMMENTS", p.optInt("NUM_PURCHASE_COMMENTS")).put("NUM_RECENT_SALES", p.optInt("NUM_RECENT_SALES"))
                    .put("SCORE", p.optInt("SCORE")));
        });
        b.on(POST, "/api_post/comments2", r -> {
            JSONObject u = Routes.user(s, r, true), c = new JSONObject(r.p("comment"));
            long postId = c.optLong("post_id");
            JSONObject p = s.posts.get(postId);
            if (p == null) throw new Backend.Fail(Routes.CODE_NOT_FOUND, "no such post");
            long id = s.newId(), ts = System.currentTimeMillis();
            JSONObject stored = new JSONObject().put("POST_ID", postId).put("ID", id).put("CONTENT", c.optString("text"))
                    .put("USER_ID", u.getLong("ID")).put("USER_NICK", u.optString("NICK_NAME")).put("USER_AVATAR", u.optString("AVATAR_URL"))
                    .put("TS", ts).put("TYPE", c.optInt("type")).put("SCORE", c.optInt("score"))
                    .put("REPLY_TO_COMMENT_ID", c.optLong("reply_to_comment_id")).put("REPLY_TO_USER_NICK", c.optString("reply_to_user_nickname"));
            synchronized (s) {
                s.comments.computeIfAbsent(postId, k -> new ArrayList<>()).add(stored);
                p.put("NUM_COMMENTS", p.optInt("NUM_COMMENTS") + 1);
                if (c.optInt("type") == 1) p.put("NUM_PURCHASE_COMMENTS", p.optInt("NUM_PURCHASE_COMMENTS") + 1);
            }
            return ok(new JSONObject().put("ID", id).put("USER_AVATAR", u.optString("AVATAR_URL")).put("TS", ts));
        });
        b.on(POST, "/api_post/comments2/query", r -> ok(comments(s, r.l("post_id"), r.i("start_idx"), r.i("type"))));
        b.on(POST, "/api_post/comments2/query2", r -> {
            JSONObject p = byKey(s, r.p("post_key"));
            if (p == null) throw new Backend.Fail(Routes.CODE_NOT_FOUND, "no such post");
            JSONObject u = Routes.user(s, r, false);
            boolean liked = u != null && s.likes.contains(p.getLong("ID") + ":" + u.getLong("ID"));
            return ok(comments(s, p.getLong("ID"), r.i("start_idx"), r.i("type")).put("POST_UPDATE", new JSONObject()
                    .put("IS_LIKE", liked ? 1 : 0).put("PAGE_VIEW", p.optInt("PAGE_VIEW")).put("NUM_LIKES", p.optInt("NUM_LIKES"))
                    .put("NUM_COMMENTS", p.optInt("NUM_COMMENTS"))));
        });
    }
}
