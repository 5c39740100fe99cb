/*
 * The backend stand-in's state (see Backend): what the seed file gives (cities, sites, scenes, point packages,
 * coupon codes) and what the app's calls create (users and their login tokens, e-mail codes, points, purchases,
 * posts, comments, likes, orders, private messages, events, scan tasks, push tokens, stored objects), and the
 * site packages built from the seed at start.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Store {
    public final JSONObject seed;
    public final Map<Integer, JSONObject> cities = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> sites = new LinkedHashMap<>();
    public final Map<Long, JSONObject> users = new LinkedHashMap<>();
    public final Map<String, Long> tokens = new HashMap<>();
    public final Map<String, String> emailCodes = new HashMap<>();
    public final Map<String, String> mobileCodes = new HashMap<>();
    /** Cities bought, by device uuid and by user id. */
    public final Map<String, Set<String>> devicePurchases = new HashMap<>();
    public final Map<Long, Set<String>> userPurchases = new HashMap<>();
    public final Map<String, Integer> devicePoints = new HashMap<>();
    public final Set<String> usedCoupons = new LinkedHashSet<>();
    public final Map<Long, JSONObject> posts = new LinkedHashMap<>();
    public final Map<Long, List<JSONObject>> comments = new HashMap<>();
    public final Set<String> likes = new LinkedHashSet<>();
    public final Map<Long, JSONObject> orders = new LinkedHashMap<>();
    /** Private messages waiting for each user. */
    public final Map<Long, List<JSONObject>> inbox = new HashMap<>();
    public final List<JSONObject> events = new ArrayList<>();
    public final List<JSONObject> pointStatements = new ArrayList<>();
    public final Map<String, JSONObject> scanTasks = new HashMap<>();
    public final Map<String, String> pushTokens = new HashMap<>();
    /** Site packages by site id (Sites.buildPackage). */
    public final Map<Integer, byte[]> packages = new HashMap<>();
    /** Object storage: objects by key, and the parts of multipart uploads in progress by upload id. */
    public final Map<String, byte[]> objects = new HashMap<>();
    public final Map<String, Map<Integer, byte[]>> uploads = new HashMap<>();
    /** Object storage security tokens handed out, with the object key each one may write. */
    public final Map<String, String> ossTokens = new HashMap<>();
    /** When false the backend answers every call with HTTP 503, as an unreachable server would. */
    public volatile boolean reachable = true;
    /** Milliseconds that the backend waits before it answers, as a busy server would (0: at once). */
    public volatile long answerDelayMs = 0;
    private final AtomicLong ids = new AtomicLong(1000);

    Store(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray cs = seed.getJSONArray("cities");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            cities.put(c.getInt("city_id"), c);
            JSONArray ss = c.getJSONArray("sites");
            for (int j = 0; j < ss.length(); j++) sites.put(ss.getJSONObject(j).getInt("ID"), ss.getJSONObject(j));
        }
        for (JSONObject site : sites.values()) packages.put(site.getInt("ID"), Sites.buildPackage(site));
    }

    static Store seeded() throws Exception {
        File f = new File(System.getProperty("backend.seed", "stubs/backend/seed.json"));
        return new Store(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    public synchronized JSONObject cityByName(String name) {
        for (JSONObject c : cities.values()) if (c.optString("city").equals(name)) return c;
        return null;
    }

    public synchronized JSONObject cityOfSite(int siteId) {
        for (JSONObject c : cities.values()) {
            JSONArray ss = c.optJSONArray("sites");
            for (int j = 0; j < ss.length(); j++) if (ss.optJSONObject(j).optInt("ID") == siteId) return c;
        }
        return null;
    }

    /** The user that a login token belongs to, or null. */
    public synchronized JSONObject userByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** Finds the user known under the given outside account (e-mail, WeChat/Weibo/QQ/Huawei id) or makes one. */
    public synchronized JSONObject login(String accountKey, String accountValue, String nick, String avatar) throws Exception {
        JSONObject user = null;
        for (JSONObject u : users.values()) if (accountValue.equals(u.optString(accountKey))) user = u;
        if (user == null) {
            long id = newId();
            user = new JSONObject().put("ID", id).put(accountKey, accountValue).put("NICK_NAME", nick).put("GENDER", 0)
                    .put("AVATAR", avatar == null ? "" : avatar).put("AVATAR_URL", avatar == null ? "" : avatar)
                    .put("SLOGON", "").put("POINT", 0).put("COMMISSION", 0).put("POINT_TS_UNIX", System.currentTimeMillis() / 1000)
                    .put("TS_REGISTER", System.currentTimeMillis());
            users.put(id, user);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getLong("ID"));
        user.put("LOGIN_TOKEN", token);
        return user;
    }

    public synchronized Set<String> purchasesOf(String device, JSONObject user) {
        Set<String> all = new LinkedHashSet<>(devicePurchases.getOrDefault(device, new LinkedHashSet<>()));
        if (user != null) all.addAll(userPurchases.getOrDefault(user.optLong("ID"), new LinkedHashSet<>()));
        return all;
    }

    public synchronized void purchase(String device, JSONObject user, String city) {
        devicePurchases.computeIfAbsent(device, k -> new LinkedHashSet<>()).add(city);
        if (user != null) userPurchases.computeIfAbsent(user.optLong("ID"), k -> new LinkedHashSet<>()).add(city);
    }

    public synchronized void deliver(long toUser, JSONObject message) {
        inbox.computeIfAbsent(toUser, k -> new ArrayList<>()).add(message);
    }
}
