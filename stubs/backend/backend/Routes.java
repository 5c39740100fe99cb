/*
 * The endpoints of the backend stand-in (see Backend), each computing its answer from the request and the Store.
 * Translation, speech recognition, photo recognition and weather are services that no served package gives: their
 * answers here are plain, derived from the request and the state (marked "plain" below).
 */
package backend;

import static backend.Backend.Kind.ETAG_GET;
import static backend.Backend.Kind.GET_DECRYPTED;
import static backend.Backend.Kind.PLAIN;
import static backend.Backend.Kind.POST;

import com.teltania.android.app_core.util.Crypto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Routes {
    static final int CODE_AUTH = 1004, CODE_NOT_ENOUGH_POINTS = 2001, CODE_BAD_CODE = 2002, CODE_NOT_FOUND = 2004,
            CODE_LOGIN_REQUIRED = 10015;
    static final String NODE_HOST = "node.chat-app.example";

    private Routes() { }

    static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 0).put("data", data == null ? JSONObject.NULL : data);
    }

    /** The user of the request's login token; a token that is given but not (or no longer) valid is refused with 1004. */
    static JSONObject user(Store s, Backend.Request r, boolean required) throws Exception {
        JSONObject u = s.userByToken(r.p("login_token"));
        if (u == null && (required || !r.p("login_token").isEmpty())) throw new Backend.Fail(CODE_AUTH, "login required");
        return u;
    }

    /** A user as other users see it: no token, no points. */
    static JSONObject publicUser(JSONObject u) throws Exception {
        JSONObject p = new JSONObject(u.toString());
        p.remove("LOGIN_TOKEN");
        p.remove("POINT");
        p.remove("COMMISSION");
        return p;
    }

    /** A binary block as Crypto reads it: a 16-byte salt, then AES/CTR under MD5(salt). */
    static byte[] block(byte[] plain) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Crypto.deriveKey(salt, false, 0), "AES"), new IvParameterSpec(salt));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(salt);
        out.write(c.doFinal(plain));
        return out.toByteArray();
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }

    static void register(Backend b, Store s) {
        site(b, s);
        user(b, s);
        purchase(b, s);
        post(b, s);
        message(b, s);
        misc(b, s);
    }

    // ---- sites, cities, metadata ----
    static void site(Backend b, Store s) {
        b.on(ETAG_GET, "/process3/metaV2/1/4", r -> {
            JSONArray list = new JSONArray();
            synchronized (s) {
                for (JSONObject c : s.cities.values()) {
                    JSONObject o = new JSONObject(c.toString());
                    o.remove("sites");
                    o.put("num_site", c.getJSONArray("sites").length());
                    list.put(o);
                }
            }
            JSONObject meta = new JSONObject().put("city_list", list).put("iap_map", s.seed.optJSONArray("iap_map"));
            return ok(Base64.getEncoder().encodeToString(block(meta.toString().getBytes(StandardCharsets.UTF_8)))).put("review", "");
        });
        b.on(ETAG_GET, "/process3/pingX", r -> new JSONObject().put("code", 0).put("host_site3", "site3.restapi.example"));
        b.on(ETAG_GET, "/process3/cityMeta/1/4/", r -> {
            JSONObject c = s.cities.get(Integer.parseInt(r.tail("/process3/cityMeta/1/4/")));
            if (c == null) throw new Backend.Fail(CODE_NOT_FOUND, "no such city");
            JSONArray sites = new JSONArray(), pois = new JSONArray();
            JSONArray ss = c.getJSONArray("sites");
            for (int i = 0; i < ss.length(); i++) {
                JSONObject site = ss.getJSONObject(i);
                JSONArray scenes = site.getJSONArray("scenes");
                sites.put(new JSONObject().put("ID", site.getInt("ID")).put("TITLE", site.getString("TITLE"))
                        .put("TITLE_EN", site.getString("TITLE_EN")).put("PACKAGE_SIZE", Sites.packageSize(s, site))
                        .put("CITY_TITLE", c.getString("city")).put("CITY_ID", c.getInt("city_id"))
                        .put("COUNTRY_TITLE", c.getString("country")).put("TYPE", site.getInt("TYPE"))
                        .put("LATITUDE", site.getDouble("LATITUDE")).put("LONGITUDE", site.getDouble("LONGITUDE"))
                        .put("PROMOTION_PIC_URL", Sites.picUrl(site.getInt("ID"), 0)).put("PRICE", site.getInt("PRICE"))
                        .put("SITE_KEY", Sites.siteKey(site)).put("NUM_SCENE", scenes.length() + 1)
                        .put("NUM_LIKE", site.optInt("NUM_LIKE")).put("ENABLE_SCENE_MAP", 1));
                for (int j = 0; j < scenes.length(); j++) {
                    JSONObject sc = scenes.getJSONObject(j);
                    pois.put(new JSONObject().put("SITE_KEY", Sites.siteKey(site)).put("SCENE_KEY", Sites.sceneKey(site, sc))
                            .put("SCENE_ID", sc.getInt("subid")).put("SITE_ID", site.getInt("ID")).put("TITLE", sc.getString("name"))
                            .put("TITLE_EN", sc.getString("ename")).put("AUDIO_URL", Sites.audioName(sc))
                            .put("PIC_URL", Sites.picUrl(site.getInt("ID"), sc.getInt("subid")))
                            .put("LATITUDE", sc.getDouble("lat")).put("LONGITUDE", sc.getDouble("lng")));
                }
            }
            return new JSONObject().put("code", 0).put("list_site", sites).put("list_poi", pois);
        });
        b.on(ETAG_GET, "/process3/siteMeta/", r -> {
            JSONObject site = s.sites.get(Integer.parseInt(r.tail("/process3/siteMeta/")));
            if (site == null) throw new Backend.Fail(CODE_NOT_FOUND, "no such site");
            return ok(Sites.meta(site));
        });
        b.on(POST, "/process3/query/querySiteScene", r -> {
            JSONObject site = s.sites.get(r.i("site_id"));
            if (site == null) throw new Backend.Fail(CODE_NOT_FOUND, "no such site");
            // Scene 0 is the site itself (its root scene), as the site page's comments name it.
            JSONObject sc = r.i("scene_id") == 0 ? new JSONObject().put("subid", 0).put("name", site.getString("TITLE"))
                    .put("ename", site.getString("TITLE_EN")) : Sites.scene(site, r.i("scene_id"));
            if (sc == null) throw new Backend.Fail(CODE_NOT_FOUND, "no such scene");
            return ok(new JSONObject().put("SCENE_ID", sc.getInt("subid")).put("SITE_ID", site.getInt("ID"))
                    .put("SCENE_KEY", sc.getInt("subid") == 0 ? Sites.siteKey(site) : Sites.sceneKey(site, sc)).put("SITE_KEY", Sites.siteKey(site))
                    .put("SCENE_TITLE", sc.getString("name")).put("SCENE_TITLE_EN", sc.getString("ename"))
                    .put("SITE_TITLE", site.getString("TITLE")).put("SITE_TITLE_EN", site.getString("TITLE_EN"))
                    .put("SCENE_PIC_URL", Sites.picUrl(site.getInt("ID"), sc.getInt("subid")))
                    .put("SCENE_PIC_URL_FULL", Sites.picUrl(site.getInt("ID"), sc.getInt("subid")))
                    .put("SITE_PIC_URL", Sites.picUrl(site.getInt("ID"), 0)).put("SITE_PIC_URL_FULL", Sites.picUrl(site.getInt("ID"), 0)));
        });
        b.on(GET_DECRYPTED, "/process3/checkFreeCity/1/4/", r -> {
            JSONObject c = s.cities.get(Integer.parseInt(r.tail("/process3/checkFreeCity/1/4/")));
            if (c == null) throw new Backend.Fail(CODE_NOT_FOUND, "no such city");
            if (!c.has("city_price")) return new JSONObject().put("code", 0);
            return new JSONObject().put("code", 1).put("data", new JSONObject().put("price", c.getInt("city_price")));
        });
        b.on(PLAIN, "/files/", r -> Sites.file(s, r.tail("/files/")));
        b.on(PLAIN, "/sitePackage/", r -> Sites.sitePackage(s, r));
        b.on(PLAIN, "/audio/", r -> Sites.audio(s, r));
        b.on(PLAIN, "/styled/", r -> new Backend.Raw(200, "image/png", Sites.png(0xFF000000 | (r.path.hashCode() & 0x7F7F7F))));
        b.on(PLAIN, "/maptiles/", r -> new Backend.Raw(200, "image/png", Sites.png(0xFF000000 | (r.path.hashCode() & 0x7F7F7F))));
    }

    // ---- users, login, points ----
    static void user(Backend b, Store s) {
        b.on(POST, "/api_user/user2/send_register_verify_code_by_email", r -> {
            String email = r.p("email");
            if (!email.contains("@")) throw new Backend.Fail(CODE_BAD_CODE, "invalid e-mail");
            synchronized (s) { s.emailCodes.put(email, String.format("%06d", Math.abs(email.hashCode() + System.nanoTime()) % 1000000)); }
            return ok(null);
        });
        b.on(POST, "/api_user/user2/verify_email_code", r -> {
            String email = r.p("email");
            synchronized (s) {
                if (!r.p("verify").equals(s.emailCodes.get(email))) return new JSONObject().put("code", 0);
                s.emailCodes.remove(email);
                return ok(s.login("EMAIL", email, email.substring(0, email.indexOf('@')), null));
            }
        });
        b.on(POST, "/api_user/user2/login_wechat", r -> {
            JSONObject w = new JSONObject(r.p("wechat_user"));
            return ok(s.login("WECHAT_ID", w.optString("unionid", w.getString("openid")), w.optString("nickname"), w.optString("avatar")));
        });
        b.on(POST, "/api_user/user2/login_weibo", r -> {
            JSONObject w = new JSONObject(r.p("weibo_user"));
            return ok(s.login("WEIBO_ID", w.getString("id"), w.optString("screen_name"), w.optString("avatar_large")));
        });
        b.on(POST, "/api_user/user2/login_qq", r -> {
            JSONObject q = new JSONObject(r.p("qq_user"));
            return ok(s.login("QQ_ID", r.p("openid"), q.optString("nickname"), q.optString("avatar")));
        });
        b.on(POST, "/api_user/user2/login_huawei", r -> {
            JSONObject h = new JSONObject(r.p("huawei_user"));
            return ok(s.login("HUAWEI_ID", h.optString("unionid", h.getString("openid")), h.optString("nickname"), h.optString("avatar")));
        });
        b.on(POST, "/api_user/user2/user_info", r -> {
            JSONObject u = s.users.get(r.l("user_id"));
            return ok(u == null ? null : publicUser(u));
        });
        b.on(POST, "/api_user/user2/user_info_public_full", r -> {
            JSONObject u = s.users.get(r.l("user_id"));
            if (u == null) throw new Backend.Fail(CODE_NOT_FOUND, "no such user");
            return ok(publicUser(u));
        });
        b.on(POST, "/api_user/user2/list_by_ids", r -> {
            JSONArray ids = new JSONArray(r.p("ids")), out = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject u = s.users.get(ids.getLong(i));
                if (u != null) out.put(publicUser(u));
            }
            return ok(out);
        });
        b.on(POST, "/api_user/user2/update", r -> {
            JSONObject u = user(s, r, true), changes = new JSONObject(r.p("user"));
            String[] app = {"nickname", "gender", "notes", "city", "province", "country"}, server = {"NICK_NAME", "GENDER", "SLOGON", "CITY", "PROVINCE", "COUNTRY"};
            synchronized (s) {
                for (int i = 0; i < app.length; i++) if (changes.has(app[i])) u.put(server[i], changes.get(app[i]));
            }
            return ok(null);
        });
        b.on(POST, "/api_user/user2/update_avatar2", r -> {
            JSONObject u = user(s, r, true);
            String url = "http://res.example/" + r.p("avatar") + "-userAvatarBig";
            synchronized (s) { u.put("AVATAR", r.p("avatar")).put("AVATAR_URL", url); }
            return ok(new JSONObject().put("AVATAR", r.p("avatar")).put("AVATAR_URL", url));
        });
        b.on(POST, "/api_user/user2/logout", r -> {
            synchronized (s) { s.tokens.remove(r.p("login_token")); }
            return ok(null);
        });
        b.on(POST, "/api_user/user2/query_point2", r -> {
            JSONObject u = user(s, r, false);
            int points = u != null ? u.optInt("POINT") : s.devicePoints.getOrDefault(r.p("device_uuid"), 0);
            return ok(new JSONObject().put("POINT", points).put("POINT_TS_UNIX", System.currentTimeMillis() / 1000)
                    .put("COMMISSION", u != null ? u.optDouble("COMMISSION", 0) : 0));
        });
        b.on(POST, "/api_user/user2/query_device_point", r -> ok(new JSONObject()
                .put("POINT", s.devicePoints.getOrDefault(r.p("device_uuid"), 0)).put("POINT_TS_UNIX", System.currentTimeMillis() / 1000)));
        b.on(POST, "/api_user/user2/generate_device_qr", r -> { // the bare agcode: MyQRActivity puts it into its link
            JSONObject u = user(s, r, false);
            return ok(u != null ? "u" + u.getLong("ID") : "d" + Math.abs(r.p("device_uuid").hashCode()));
        });
        b.on(POST, "/api_user/user2/query_buyer_reviews", r -> {
            JSONArray list = new JSONArray();
            synchronized (s) {
                for (JSONObject o : s.orders.values())
                    if (o.optLong("BUYER_USER_ID") == r.l("user_id") && o.has("SELLER_REVIEW_SCORE"))
                        list.put(new JSONObject().put("USER_ID", o.getLong("SELLER_USER_ID")).put("CONTENT", o.optString("SELLER_REVIEW_COMMENTS"))
                                .put("SCORE", o.getInt("SELLER_REVIEW_SCORE")).put("TS", o.getLong("TS")));
            }
            return ok(new JSONObject().put("COMMENTS_LIST", list).put("COMMENTS_MORE", false));
        });
    }

    // ---- purchases, coupons, orders ----
    static void purchase(Backend b, Store s) {
        b.on(POST, "/api_purchase/order2/queryDeviceCityPurchase", r -> {
            Set<String> cities = s.purchasesOf(r.p("device_uuid"), null);
            return ok(array(cities)).put("request_coupon_code", false);
        });
        b.on(POST, "/api_purchase/order2/query_user_city_purchase", r -> {
            boolean bought = s.purchasesOf(r.p("buyer_id"), null).contains(r.p("city"));
            return new JSONObject().put("code", bought ? 0 : 1);
        });
        b.on(POST, "/api_purchase/order2/purchase_city_by_point", r -> {
            JSONObject u = user(s, r, true);
            JSONObject c = s.cityByName(r.p("city"));
            if (c == null || !c.has("city_price")) throw new Backend.Fail(CODE_NOT_FOUND, "no such paid city");
            synchronized (s) {
                int price = r.i("point");
                if (price < c.getInt("city_price")) throw new Backend.Fail(CODE_BAD_CODE, "wrong price");
                if (u.optInt("POINT") < price) throw new Backend.Fail(CODE_NOT_ENOUGH_POINTS, "not enough points", "点数不足",
                        "解锁" + c.getString("city") + "需要 " + price + " 点，您现在有 " + u.optInt("POINT") + " 点。");
                u.put("POINT", u.optInt("POINT") - price);
                s.purchase(r.p("device_uuid"), u, c.getString("city"));
            }
            return ok(new JSONObject().put("user", new JSONObject().put("point", u.getInt("POINT"))));
        });
        b.on(POST, "/api_purchase/order2/purchase_city_by_reseller_code", r -> {
            coupon(s, r, r.p("code"));
            return ok(null);
        });
        b.on(POST, "/api_purchase/reseller2/activateCouponCode", r -> ok(new JSONObject().put("ACTIVATE_CITY", coupon(s, r, r.p("code")))));
        b.on(POST, "/api_purchase/reseller2/activateCouponCode3", r -> {
            JSONObject coupon = findCoupon(s, r.p("code"));
            JSONObject u = user(s, r, coupon.has("points"));
            JSONObject data = new JSONObject().put("ACTIVATE_CITY", coupon(s, r, r.p("code")));
            if (coupon.has("points")) {
                synchronized (s) { u.put("POINT", u.optInt("POINT") + coupon.getInt("points")); }
                data.put("POINT_COUPON", new JSONObject().put("POINT_ADD", coupon.getInt("points")).put("POINT_TOTAL", u.getInt("POINT"))
                        .put("POINT_TOTAL_TS", System.currentTimeMillis() / 1000));
            }
            if (coupon.has("redpack")) { // a red packet to hand on: its share page is the code's own
                String page = "https://m.tourapp.example/redpack/" + r.p("code").toUpperCase();
                return ok(new JSONObject().put("SPECIAL_ACTION", "REDPACK").put("REDPACK", new JSONObject(coupon.getJSONObject("redpack").toString())
                        .put("wx_url", page).put("wx_moments_url", page + "?moments=1")));
            }
            return ok(data);
        });
        b.on(POST, "/api_purchase/reseller2/activate_code", r -> {
            JSONArray cities = coupon(s, r, r.p("code"));
            return ok(new JSONObject().put("ACTIVATE_CODE", r.p("code")).put("ACTIVATE_PACKAGE", "coupon")
                    .put("ACTIVATE_PACKAGE_ID", 1).put("ACTIVATE_CITY", cities)).put("msg_user_subject", "激活成功")
                    .put("msg_user_content", "已解锁" + cities.join("、").replace("\"", "") + "所有景点语音讲解");
        });
        b.on(POST, "/api_purchase/coupon/sendMobileCouponVerifyCode", r -> {
            synchronized (s) { s.mobileCodes.put(r.p("mobile"), String.format("%04d", Math.abs(r.p("mobile").hashCode()) % 10000)); }
            return ok(null);
        });
        // A wrong verify code answers the mobile coupon's own code 12 (the app tells it apart from 11, a number refused).
        b.on(POST, "/api_purchase/reseller2/activateMobileCoupon", r -> {
            synchronized (s) {
                if (!r.p("verify_code").equals(s.mobileCodes.get(r.p("mobile")))) throw new Backend.Fail(12, "wrong verify code", "验证码错误", "请输入发送到 " + r.p("mobile") + " 的验证码。");
            }
            JSONArray all = new JSONArray();
            for (JSONObject c : s.cities.values()) if (c.has("city_price")) { s.purchase(r.p("device_uuid"), null, c.getString("city")); all.put(c.getString("city")); }
            return ok(new JSONObject().put("ACTIVATE_CITY", all));
        });
        b.on(POST, "/api_purchase/order2/submitLocalPointStatementV2", r -> {
            JSONObject st = new JSONObject(r.p("point_statement"));
            JSONObject u = s.users.get(st.optLong("USER_ID"));
            synchronized (s) {
                s.pointStatements.add(st);
                if (u != null) u.put("POINT", u.optInt("POINT") + st.optInt("POINT"));
                else s.devicePoints.merge(r.p("device_uuid"), st.optInt("POINT"), Integer::sum);
            }
            return new JSONObject().put("code", 0).put("point", u != null ? u.getInt("POINT") : s.devicePoints.get(r.p("device_uuid")))
                    .put("userid", st.optLong("USER_ID"));
        });
        Orders.register(b, s);
    }

    static JSONObject findCoupon(Store s, String code) throws Exception {
        JSONArray cs = s.seed.optJSONArray("coupons");
        for (int i = 0; cs != null && i < cs.length(); i++) if (cs.getJSONObject(i).getString("code").equalsIgnoreCase(code)) return cs.getJSONObject(i);
        throw new Backend.Fail(CODE_BAD_CODE, "invalid code", "优惠码无效", "没有找到优惠码 " + code + "，请检查后重新输入。");
    }

    /** Uses a coupon code once and unlocks its cities on the device (and the user, if logged in). */
    static JSONArray coupon(Store s, Backend.Request r, String code) throws Exception {
        JSONObject coupon = findCoupon(s, code);
        synchronized (s) {
            if (!s.usedCoupons.add(code.toUpperCase())) throw new Backend.Fail(CODE_BAD_CODE, "code already used", "优惠码已使用", "优惠码 " + code + " 已经被使用过了。");
        }
        JSONArray cities = coupon.optJSONArray("cities");
        if (cities == null) cities = new JSONArray();
        JSONObject u = s.userByToken(r.p("login_token"));
        for (int i = 0; i < cities.length(); i++) s.purchase(r.p("device_uuid"), u, cities.getString(i));
        return cities;
    }

    // ---- posts, comments, albums ----
    static void post(Backend b, Store s) {
        Posts.register(b, s);
    }

    // ---- messenger ----
    static void message(Backend b, Store s) {
        b.on(POST, "/api_messenger/messenger/getNodeHost", r -> ok(NODE_HOST));
        b.on(POST, "/api_messenger/messenger/regUser", r -> { user(s, r, true); return ok(null); });
        b.on(POST, "/api_messenger/messenger/unregUser", r -> ok(null));
        b.on(POST, "/api_messenger/messenger/receiveNew", r -> {
            JSONObject u = user(s, r, true);
            List<JSONObject> waiting;
            synchronized (s) {
                waiting = new ArrayList<>(s.inbox.getOrDefault(u.getLong("ID"), List.of()));
                s.inbox.remove(u.getLong("ID"));
            }
            return ok(new JSONObject().put("hasMore", false).put("list", array(waiting)));
        });
        b.on(POST, "/api_messenger/messenger/send", r -> {
            JSONObject u = user(s, r, true);
            long ts = System.currentTimeMillis();
            JSONObject m = new JSONObject().put("type", r.i("type")).put("text", r.p("text")).put("ts", ts)
                    .put("from_uid", u.getLong("ID")).put("prod_id", r.p("prod_id")).put("url", r.p("url"))
                    .put("meta", r.i("type") == 4 ? java.net.URLEncoder.encode(r.p("meta"), "UTF-8") : r.p("meta"));
            s.deliver(r.l("to_uid"), m);
            return ok(new JSONObject().put("ts", ts));
        });
    }

    // ---- the rest: events, commercial data, weather, translation, speech, scan, upload tokens, push ----
    static void misc(Backend b, Store s) {
        b.on(ETAG_GET, "/api_commercial/commercial/queryV2/1/4", r -> {
            JSONArray ads = new JSONArray();
            for (JSONObject site : s.sites.values())
                if (site.optInt("PRICE") == 1)
                    // a targeted item (TYPE 1) shown in the list of the site's city (rule TYPE 1 = city name), landing on a URL
                    ads.put(new JSONObject().put("TYPE", 1).put("KEY", "site" + site.getInt("ID")).put("TITLE", site.getString("TITLE"))
                            .put("PIC_URL", Sites.picUrl(site.getInt("ID"), 0)).put("DATA", new JSONObject()
                                    .put("DESTINATION", new JSONArray().put(new JSONObject().put("TYPE", 1)
                                            .put("VALUE", s.cityOfSite(site.getInt("ID")).getString("city")).put("RANKING", 1)))
                                    .put("LANDING", new JSONObject().put("TYPE", "URL").put("DATA", "app_scheme://site/" + site.getInt("ID")))));
            return ok(ads);
        });
        b.on(ETAG_GET, "/api_weather/query/forecast/", r -> Weather.forecast(s, r));
        b.on(POST, "/api_geo/geo2/reverse_geo/", r -> {
            double lat = Double.parseDouble(r.p("lat")), lng = Double.parseDouble(r.p("lng"));
            JSONObject best = null;
            double bestD = Double.MAX_VALUE;
            for (JSONObject c : s.cities.values()) {
                double d = Math.hypot(c.getDouble("lat") - lat, c.getDouble("lng") - lng);
                if (d < bestD) { bestD = d; best = c; }
            }
            return ok(new JSONObject().put("country", best.getString("country")).put("city", best.getString("city")));
        });
        b.on(POST, "/api_translation/translation/translate", r -> ok(Speech.translate(r.p("text"), r.i("language_from"), r.i("language_to"))));
        b.on(POST, "/asr/processX", r -> ok(Speech.recognize(r.p("audio_content_b64"), r.p("language"))));
        b.on(PLAIN, "/v1/speech:recognize", r -> Speech.googleRecognize(r.form));
        b.on(PLAIN, "/synthesize", r -> Speech.synthesize(r.p("text")));
        b.on(PLAIN, "/speech-api/v1/synthesize", r -> Speech.synthesize(r.p("text")));
        b.on(POST, "/api_ugc/sceneScan/submit", r -> Scan.submit(s, r));
        b.on(POST, "/api_ugc/sceneScan/queryTaskResult", r -> Scan.query(s, r));
        b.on(POST, "/api_ugc/sceneScan/cancelTask", r -> { synchronized (s) { s.scanTasks.remove(r.p("task_id")); } return ok(null); });
        String[][] kinds = {{"tokenOSSAvatarUpload", "avatar"}, {"tokenOSSPostAudioUpload", "postaudio"}, {"tokenOSSPostPictureUpload", "postpic"}};
        for (String[] kind : kinds)
            b.on(POST, "/api_ugc/accessToken/" + kind[0], r -> {
                String[] grant = Storage.grant(s, kind[1]).split(" ");
                return ok(new JSONObject().put("AccessKeyId", "STS.local").put("AccessKeySecret", "local").put("SecurityToken", grant[0])
                        .put("EndPoint", Storage.ENDPOINT).put("ObjectKey", grant[1]).put("Bucket", Storage.BUCKET));
            });
        b.on(Backend.Kind.RAW, "/ugc/", r -> Storage.handle(s, r));
        b.on(Backend.Kind.RAW, "/" + Storage.BUCKET + "/", r -> Storage.handle(s, r));
        b.on(POST, "/api_event/events/upload", r -> {
            JSONArray list = new JSONArray(r.p("events"));
            synchronized (s) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject e = list.getJSONObject(i), p = s.posts.get(e.optLong("target"));
                    s.events.add(e);
                    // A post's like and unlike (target: the post, target2: the user) count into its likes, once per user.
                    if (!"post_like".equals(e.optString("event")) || p == null) continue;
                    boolean like = "like".equals(e.optString("target3"));
                    String key = p.getLong("ID") + ":" + e.optLong("target2");
                    if (like ? s.likes.add(key) : s.likes.remove(key)) p.put("NUM_LIKES", p.optInt("NUM_LIKES") + (like ? 1 : -1));
                }
            }
            return ok(null);
        });
        // WeChat and Weibo sign-in: the code that the WeChat stand-in hands the app is exchanged for a token whose
        // user is derived from the code; the Weibo stand-in's token names its uid.
        b.on(POST, "/api_wechat/token2", r -> ok(new JSONObject().put("access_token", "wxtoken_" + r.p("code"))
                .put("openid", "wx_" + r.p("code")).put("expires_in", 7200).put("scope", "snsapi_userinfo").put("unionid", "wxu_" + r.p("code"))));
        // Unlike WeChat's own userinfo endpoint, which checks the access_token and answers with an
        // errcode when it is missing or invalid, this stub ignores the token and builds the
        // profile from the openid alone. The nickname comes from the openid's hash, the avatar is
        // a fixed file, and the unionid is made by swapping the wx_ prefix for wxu_, which matches
        // what token2 hands out for the same code.
        b.on(PLAIN, "/sns/userinfo", r -> new JSONObject().put("openid", r.p("openid")).put("nickname", "微信用户" + r.p("openid").hashCode() % 1000)
                .put("sex", 1).put("province", "").put("city", "").put("country", "").put("headimgurl", Sites.FILES + "avatar/wx.png")
                .put("unionid", r.p("openid").replace("wx_", "wxu_")));
        // Unlike Weibo's users/show, which needs a valid access_token and returns the account's
        // real profile, this stub ignores the token and answers any numeric uid with a fixed
        // profile: a screen name built from the uid, a fixed avatar and verified false. A uid that
        // is not a number makes Long.parseLong throw.
        b.on(PLAIN, "/2/users/show.json", r -> new JSONObject().put("id", Long.parseLong(r.p("uid"))).put("screen_name", "微博用户" + r.p("uid"))
                .put("location", "").put("gender", "m").put("description", "").put("city", "").put("province", "")
                .put("avatar_large", Sites.FILES + "avatar/wb.png").put("domain", "").put("profile_image_url", Sites.FILES + "avatar/wb.png")
                .put("url", "").put("verified", false).put("verified_reason", ""));
        // The payment settings that the app keeps (PaymentMeta): the channels it may offer and the point packages.
        b.on(POST, "/api_purchase/order2/query_payment_meta", r -> ok(new JSONObject().put("QUERY_STRING", r.p("query_string"))
                .put("CHANNELS", new JSONArray().put("alipay").put("wechat")).put("IAP_MAP", s.seed.optJSONArray("iap_map"))));
        b.on(POST, "/api_push/push/register", r -> {
            synchronized (s) { s.pushTokens.put(r.p("name"), r.p("value")); }
            return ok(null);
        });
    }
}
