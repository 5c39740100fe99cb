/*
 * Builds and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. A fresh
 * install runs onCreate, which builds the current tables directly. For the local post and offline
 * tables it reuses two shared helpers and then applies the same ALTER statements the upgrade path
 * uses, so both routes add those columns. A database at a lower version goes through onUpgrade, a
 * ladder of steps that each raise oldVersion by one, so a single call runs every step from the
 * stored version up to the current one. The one step that reads rows writes a token for each
 * purchased city, derived from an app string resource.
 */
package com.teltania.android.app_core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.Logger;

/**
 * Utility class to create and upgrade database
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper{
    // logging tag
    private static String TAG = "DBOpenHelper";

    /**
     * Constructor
     * @param context app context
     */
    public DatabaseHelper(Context context) {
        // Opens the database file "teltania" with the default cursor factory and schema version
        // 42. SQLiteOpenHelper compares this number with the version stored in the file. It calls
        // onCreate when the file has none and onUpgrade when the stored value is lower. Raising
        // this number means adding a matching step at the end of onUpgrade and the same change in
        // createTables, or new and upgraded installs will differ.
        super(context, "teltania", null, 42);
    }

    /**
     * Creates the offline chat session, chat message, purchase order and cached user profile
     * tables in the shape they had when first added. It is shared by createTables and the 5 to 6
     * upgrade step. Both callers then apply the later message-table change themselves, so
     * statements here must not be edited to the newer shape without removing those follow-up
     * statements.
     */
    private void createOfflineTables(SQLiteDatabase db) {
        //创建离线聊天会话表
        db.execSQL("CREATE TABLE T_OFFLINE_CHAT_SESSION " +
                "(ID INTEGER PRIMARY KEY, " +
                "LOGIN_USER_ID INTEGER, " +
                "LOGIN_USER_AVATAR TEXT, " +
                "LOGIN_USER_AVATAR_URL TEXT, " +
                "LOGIN_USER_NICK TEXT, " +
                "ANOTHER_USER_ID INTEGER, " +
                "ANOTHER_USER_AVATAR TEXT, " +
                "ANOTHER_USER_AVATAR_URL TEXT, " +
                "ANOTHER_USER_NICK TEXT, " +
                "POST_ID INTEGER, " +
                "POST_THUMBNAIL_URL TEXT, " +
                "SUBJECT TEXT, " +
                "CONTENT TEXT, " +
                "LAST_READ_MESSAGE_TIMESTAMP INTEGER DEFAULT 0 NOT NULL, " +
                "TIMESTAMP_LAST_MESSAGE INTEGER DEFAULT 0 NOT NULL, " +
                "COUNT_NEW_MESSAGES INTEGER DEFAULT 0 NOT NULL " +
                "); ");
        // Composite index matching lookups of one conversation by the logged-in user, the other
        // user and the post.
        db.execSQL("CREATE INDEX IDX_OFFLINE_CHAT_SESSION_1 ON T_OFFLINE_CHAT_SESSION(LOGIN_USER_ID, ANOTHER_USER_ID, POST_ID);");
        // Lets a user's sessions be read ordered by the time of their last message without a full
        // table scan.
        db.execSQL("CREATE INDEX IDX_OFFLINE_CHAT_SESSION_2 ON T_OFFLINE_CHAT_SESSION(LOGIN_USER_ID,TIMESTAMP_LAST_MESSAGE);");

        //创建离线聊天消息表
        db.execSQL("CREATE TABLE T_OFFLINE_CHAT_MESSAGE" +
                " (ID INTEGER PRIMARY KEY, " +
                "SERVER_MESSAGE_ID INTEGER, " +
                "CHAT_SESSION_ID INTEGER, " +
                "SENDER_USER_ID INTEGER, " +
                "RECEIVER_USER_ID INTEGER, " +
                "POST_ID INTEGER, " +
                "SUBJECT TEXT, " +
                "CONTENT TEXT, " +
                "TIMESTAMP INTEGER, " +
                "MESSAGE_TYPE INTEGER, " +
                "MESSAGE_DATA TEXT, " +
                "MESSAGE_URL TEXT " +
                "); ");
        // Keyed on SERVER_MESSAGE_ID here; both callers of this helper later drop and recreate
        // this index name on SERVER_MESSAGE_MD5 instead.
        db.execSQL("CREATE INDEX IDX_OFFLINE_CHAT_MESSAGE_1 ON T_OFFLINE_CHAT_MESSAGE(SERVER_MESSAGE_ID,CHAT_SESSION_ID);");
        // Serves reading one session's messages in time order.
        db.execSQL("CREATE INDEX IDX_OFFLINE_CHAT_MESSAGE_2 ON T_OFFLINE_CHAT_MESSAGE(CHAT_SESSION_ID,TIMESTAMP);");

        //创建离线购物订单表
        db.execSQL("CREATE TABLE T_OFFLINE_PURCHASE_ORDER " +
                "(ID INTEGER PRIMARY KEY, " +
                "SERVER_ORDER_ID INTEGER, " +
                "ORDER_NO TEXT, " +
                "SELLER_USER_ID INTEGER, " +
                "SELLER_USER_NICK TEXT, " +
                "SELLER_USER_AVATAR TEXT, " +
                "SELLER_USER_AVATAR_URL TEXT, " +
                "SELLER_REVIEW_SCORE INTEGER, " +
                "SELLER_REVIEW_COMMENT TEXT, " +
                "BUYER_USER_ID INTEGER, " +
                "BUYER_USER_NICK TEXT, " +
                "BUYER_USER_AVATAR TEXT, " +
                "BUYER_USER_AVATAR_URL TEXT, " +
                "BUYER_REVIEW_SCORE INTEGER, " +
                "BUYER_REVIEW_COMMENT TEXT, " +
                "POST_ID INTEGER, " +
                "TITLE TEXT, " +
                "DESCRIPTION TEXT, " +
                "STATUS INTEGER, " +
                "FEE INTEGER, " +
                "TIMESTAMP INTEGER " +
                "); ");
        // Index for finding an order by its order number.
        db.execSQL("CREATE INDEX IDX_T_OFFLINE_PURCHASE_ORDER_1 ON T_OFFLINE_PURCHASE_ORDER(ORDER_NO);");
        // Index for orders between a given seller and buyer about one post.
        db.execSQL("CREATE INDEX IDX_T_OFFLINE_PURCHASE_ORDER_2 ON T_OFFLINE_PURCHASE_ORDER(SELLER_USER_ID,BUYER_USER_ID,POST_ID);");

        //创建缓存用户信息表
        db.execSQL("CREATE TABLE T_OFFLINE_USER_PROFILE_BRIEF " +
                "(ID INTEGER PRIMARY KEY, " +
                "NICK TEXT, " +
                "GENDER INTEGER, " +
                "AVATAR TEXT, " +
                "AVATAR_URL TEXT, " +
                "CITY TEXT, " +
                "PROVINCE TEXT, " +
                "COUNTRY TEXT, " +
                "SLOGON TEXT" +
                "); ");
    }

    /**
     * Creates the local post, post image and post audio tables in their version-3 shape. It is
     * shared by createTables and the 2 to 3 upgrade step, and each caller adds the later columns
     * afterwards with ALTER statements.
     */
    private void createLocalPostTables(SQLiteDatabase db) {
        //创建本地POST的本地图片表
        db.execSQL("CREATE TABLE T_LOCAL_POST_IMAGE (LOCAL_ID INTEGER PRIMARY KEY, LOCAL_POST_ID INTEGER, LAT REAL, LNG REAL, REMOTE_KEY TEXT, LOCAL_FILE_NAME TEXT, LOCAL_THUMBNAIL_FILE_NAME TEXT, ROTATION INTEGER );");
        // Audio rows, like image rows, point back to their post through LOCAL_POST_ID rather than
        // a declared foreign key.
        db.execSQL("CREATE TABLE T_LOCAL_POST_AUDIO (LOCAL_ID INTEGER PRIMARY KEY, LOCAL_POST_ID INTEGER, REMOTE_KEY TEXT, LOCAL_FILE_NAME TEXT, LENGTH INTEGER);");
        // Indexes LOCAL_POST_ID so a post's images can be fetched without scanning the whole image
        // table.
        db.execSQL("CREATE INDEX IDX_LOCAL_POST_ID_IMAGE ON T_LOCAL_POST_IMAGE(LOCAL_POST_ID);");
        // Same per-post lookup index for audio attachments.
        db.execSQL("CREATE INDEX IDX_LOCAL_POST_ID_AUDIO ON T_LOCAL_POST_AUDIO(LOCAL_POST_ID);");
        //创建本地POST表

        db.execSQL("CREATE TABLE T_LOCAL_POST (LOCAL_ID INTEGER PRIMARY KEY, LAT REAL, LNG REAL, LOCATION TEXT, POSTER_ID INTEGER, POSTER_NICK TEXT, PUBLISH_TIME INTEGER, REMOTE_POST_ID INTEGER DEFAULT 0 NOT NULL, TYPE INTEGER DEFAULT 0 NOT NULL,CITY TEXT,TAGS TEXT,CONTENT TEXT );");
    }
    /**
     * 创建数据库表的函数
     * @param db 数据库
     */
    private void createTables(SQLiteDatabase db) {
        //创建作者表
        db.execSQL("DROP TABLE IF EXISTS T_AUTHOR;");
        // The DROP just above makes this CREATE succeed even if a table of the same name is
        // already present. The same holds for the other tables in this method that are preceded by
        // a DROP.
        db.execSQL("CREATE TABLE T_AUTHOR (" +
                "'KEY' TEXT PRIMARY KEY , " +
                "NAME TEXT NOT NULL , " +
                "NAME_EN TEXT NOT NULL , " +
                "PIC_URI TEXT NOT NULL , " +
                "BIRTHDAY TEXT NOT NULL , " +
                "DEATHDAY TEXT NOT NULL " +
                "); ");

        //创建城市POI表
        db.execSQL("DROP TABLE IF EXISTS T_CITY_POI;");
        // AUTOINCREMENT makes SQLite never reuse a deleted row's ID; it keeps the last issued
        // value in the sqlite_sequence table.
        db.execSQL("CREATE TABLE T_CITY_POI (ID INTEGER PRIMARY KEY AUTOINCREMENT, CITY_ID INTEGER NOT NULL, SITE_ID INTEGER NOT NULL, SCENE_ID INTEGER NOT NULL, SITE_KEY TEXT NOT NULL, SCENE_KEY TEXT NOT NULL, TITLE TEXT NOT NULL, TITLE_EN TEXT NOT NULL, LAT REAL DEFAULT 0 NOT NULL, LNG REAL DEFAULT 0 NOT NULL, PIC_URL TEXT NOT NULL, AUDIO_URL TEXT NOT NULL);");
        // POIs are read per city, so CITY_ID is indexed.
        db.execSQL("CREATE INDEX IDX_CITY_POI_CITY_ID ON T_CITY_POI(CITY_ID);");
        //创建城市表
        db.execSQL("DROP TABLE IF EXISTS T_CITY;");
        // TITLE is the primary key here, so a city title identifies exactly one row; the 35 to 36
        // upgrade step relies on this when it updates rows by TITLE.
        db.execSQL("CREATE TABLE T_CITY (" +
                "TITLE TEXT PRIMARY KEY, " +
                "SUBTITLE TEXT NULL, "+
                "LAT REAL, "+
                "LNG REAL, "+
                "MD5 TEXT, " +
                "CITY_META_TS INTEGER DEFAULT 0 NOT NULL, " +
                "CITY_META_TTL INTEGER DEFAULT 0 NOT NULL, " +
                "VERSION INTEGER DEFAULT 0 NOT NULL, " +
                "KEY TEXT, " +
                "CITY_ID INTEGER DEFAULT 0 NOT NULL, " +
                " NUM_SITE INTEGER DEFAULT 0 NOT NULL, " +
                " TAG TEXT NULL, " +
                "COUNTRY TEXT NULL, " +
                "COUNTRY_PY TEXT NULL, " +
                "COUNTRY_ID INTEGER DEFAULT 0 NOT NULL, " +
                "COUNTRY_CONTINENT TEXT NULL, " +
                "PURCHASED INTEGER DEFAULT 0 NOT NULL, " +
                "PURCHASE_TOKEN TEXT NULL, " +
                "PRICE INTEGER DEFAULT 0 NOT NULL, " +
                "PRICE_TOKEN TEXT NULL, " +
                "IS_HOT INTEGER DEFAULT 0 NOT NULL " +
                ");");
        // Indexes on MD5, CITY_ID, VERSION and TITLE match the indexes the upgrade steps create,
        // so fresh and upgraded databases carry the same index names.
        db.execSQL("CREATE INDEX IDX_CITY_MD5 ON T_CITY(MD5);");
        db.execSQL("CREATE INDEX IDX_CITY_ID ON T_CITY(CITY_ID);");
        db.execSQL("CREATE INDEX IDX_CITY_VERSION ON T_CITY(VERSION);");
        db.execSQL("CREATE INDEX IDX_CITY_TITLE ON T_CITY(TITLE);");

        //创建名胜列表表
        db.execSQL("DROP TABLE IF EXISTS T_SITE;");
        // Built as one string and passed to execSQL below; every column added to T_SITE by an
        // upgrade step also appears here.
        String sqlCreateTableSite =
                "CREATE TABLE T_SITE (" +
                "ID INTEGER PRIMARY KEY, " +
                        "CITY_ID INTEGER, " +
                        "CITY TEXT, " +
                        "COUNTRY TEXT, " +
                        "TITLE TEXT, " +
                        "TITLE_EN TEXT, " +
                        "SIZE TEXT, " +
                        "TYPE INTEGER, " +
                        "GUID INTEGER, " +
                        "KEY TEXT, " +
                        "LAT REAL, LNG REAL," +
                        " STATUS INTEGER, " +
                        "LOCAL_FOLDER TEXT, " +
                        "PIC TEXT, " +
                        "ON_SD INTEGER, " +
                        "HAS_CATEGORY INTEGER DEFAULT 0 NOT NULL, " +
                        "ENABLE_SCENE_MAP INTEGER DEFAULT 0 NOT NULL, " +
                        "ENABLE_SCENE_MAP_PIC INTEGER DEFAULT 0 NOT NULL, " +
                        "ENABLE_SCENE_SCAN INTEGER DEFAULT 0 NOT NULL, " +
                        "HAS_AG_CODE INTEGER DEFAULT 0 NOT NULL, " +
                        "SCENE_COUNT INTEGER DEFAULT 0 NOT NULL, " +
                        "NUM_LIKE INTEGER DEFAULT 0 NOT NULL, " +
                        "VERSION INTEGER DEFAULT 0 NOT NULL, " +
                        "MD5 TEXT, "+
                        "SITE_META_MD5 TEXT, "+
                        "SITE_META_TS INTEGER, "+
                        "SITE_META_TTL INTEGER DEFAULT 0 NOT NULL, "+
                        "DOWNLOAD_ID INTEGER DEFAULT 0 NOT NULL, "+
                        "DOWNLOAD_WORK_ID TEXT DEFAULT '' NOT NULL"+
                        "); ";
        // Runs the T_SITE definition; the five indexes that follow mirror those created in the
        // upgrade steps for MD5, STATUS, VERSION, DOWNLOAD_ID and DOWNLOAD_WORK_ID.
        db.execSQL(sqlCreateTableSite);
        db.execSQL("CREATE INDEX IDX_SITE_MD5 ON T_SITE(MD5);");
        db.execSQL("CREATE INDEX IDX_SITE_STATUS ON T_SITE(STATUS);");
        db.execSQL("CREATE INDEX IDX_SITE_VERSION ON T_SITE(VERSION);");
        // DOWNLOAD_ID defaults to 0 and DOWNLOAD_WORK_ID to an empty string, so rows without a
        // download still satisfy NOT NULL and can be matched through these indexes.
        db.execSQL("CREATE INDEX IDX_SITE_DOWNLOAD_ID ON T_SITE(DOWNLOAD_ID);");
        db.execSQL("CREATE INDEX IDX_SITE_DOWNLOAD_WORK_ID ON T_SITE(DOWNLOAD_WORK_ID);");

        //创建景点列表表
        db.execSQL("DROP TABLE IF EXISTS T_SCENE;");
        // T_SCENE declares no primary key; a scene row is located by its ID together with SITE_ID
        // through the composite index below.
        String sqlCreateTableScene =
                "CREATE TABLE T_SCENE (" +
                        "ID INTEGER , " +
                        "SITE_ID INTEGER , " +
                        "TITLE TEXT, " +
                        "TITLE_EN TEXT, " +
                        "PIC TEXT, " +
                        "AUDIO TEXT, " +
                        "KEY TEXT, " +
                        "LAT REAL, " +
                        "LNG REAL, " +
                        "AG_CODE TEXT, " +
                        "CATEGORY TEXT NULL, " +
                        "PIC_DISCOUNT TEXT, " +
                        "AUTHOR_KEY TEXT DEFAULT '' NOT NULL, " +
                        "IS_TRIAL INTEGER DEFAULT 0 NOT NULL, " +
                        "FEATURED INTEGER " +
                        "); ";
        db.execSQL(sqlCreateTableScene);
        // A non-unique composite index, so the database does not stop duplicate (ID, SITE_ID)
        // pairs; callers that need one row per pair must keep that themselves.
        db.execSQL("CREATE INDEX IDX_SCENE_ID_SITE ON T_SCENE(ID, SITE_ID);");

        //创建本地POST表
        createLocalPostTables(db);
        // Brings the version-3 local post tables up to the current shape. It repeats the upgrade
        // steps 14 to 15, 15 to 16 and 41 onward, in that order. ADD COLUMN appends each column at
        // the end, so the column order matches that of an upgraded database.
        db.execSQL("ALTER TABLE T_LOCAL_POST ADD COLUMN SITE_ID INTEGER DEFAULT 0 NOT NULL ;");
        db.execSQL("ALTER TABLE T_LOCAL_POST ADD COLUMN SCENE_ID INTEGER DEFAULT 0 NOT NULL ;");
        db.execSQL("ALTER TABLE T_LOCAL_POST ADD COLUMN LOCATION_ACCURACY REAL DEFAULT 0 NOT NULL ;");
        db.execSQL("ALTER TABLE T_LOCAL_POST ADD COLUMN LOCATION_TS INTEGER DEFAULT 0 NOT NULL ;");
        // Image width and height default to 0, so rows inserted without dimensions remain valid.
        db.execSQL("ALTER TABLE T_LOCAL_POST_IMAGE ADD COLUMN WIDTH INTEGER DEFAULT 0 NOT NULL;");
        db.execSQL("ALTER TABLE T_LOCAL_POST_IMAGE ADD COLUMN HEIGHT INTEGER DEFAULT 0 NOT NULL;");

        //创建离线数据表
        createOfflineTables(db);

        // Repeats the 6 to 7 upgrade step on the freshly created offline tables. The old
        // IDX_OFFLINE_CHAT_MESSAGE_1 has to be dropped before it is recreated, because an index
        // name can exist only once per database.
        db.execSQL("ALTER TABLE T_OFFLINE_CHAT_MESSAGE ADD COLUMN SERVER_MESSAGE_MD5 TEXT;");
        db.execSQL("DROP INDEX IF EXISTS IDX_OFFLINE_CHAT_MESSAGE_1;");
        db.execSQL("CREATE INDEX IDX_OFFLINE_CHAT_MESSAGE_1 ON T_OFFLINE_CHAT_MESSAGE(SERVER_MESSAGE_MD5,CHAT_SESSION_ID);");


        // Same definition as the 21 to 22 upgrade step; INTEXT_DATA is the column name both paths
        // use, so queries must spell it that way.
        db.execSQL("CREATE TABLE T_RECENT_SEARCH (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ICON1 TEXT, " +
                "TEXT1 TEXT, " +
                "TEXT2 TEXT, " +
                "QUERY TEXT, " +
                "INTENT_ACTION TEXT, " +
                "INTEXT_DATA TEXT" +
                "); ");


        // Same definition as the 13 to 14 upgrade step; ORIGINAL_LANGUAGE and TRANSLATED_LANGUAGE
        // are stored as integers and must be supplied on insert because they are NOT NULL without
        // a default.
        db.execSQL("CREATE TABLE T_TRANSLATION (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ORIGINAL_TEXT TEXT NOT NULL, " +
                "ORIGINAL_LANGUAGE INTEGER NOT NULL, " +
                "TRANSLATED_TEXT TEXT, " +
                "TRANSLATED_LANGUAGE INTEGER NOT NULL, " +
                "IS_TRANSLATED INTEGER, " +
                "IS_LEFT INTEGER, " +
                "TIMESTAMP INTEGER, " +
                "AUDIO TEXT " +
                "); ");

        //创建景点收藏表
        db.execSQL("CREATE TABLE T_SITE_SCENE_FAVORITE (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "USER_ID INTEGER DEFAULT 0 NOT NULL " +
                "); ");
        // Favorites are looked up by site, scene and user together, in that column order; a query
        // filtering only on SCENE_ID cannot use this index.
        db.execSQL("CREATE INDEX IDX_T_SITE_SCENE_FAVORITE_1 ON T_SITE_SCENE_FAVORITE(SITE_ID, SCENE_ID, USER_ID);");

        //创建SITE MAPPIC表
        db.execSQL("CREATE TABLE T_SITE_MAP_PIC (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "SITE_ID INTEGER NOT NULL, " +
                "IDX INTEGER NOT NULL, " +
                "PIC_URL TEXT  NOT NULL" +
                "); ");
        // Map pictures are fetched per site; IDX keeps their order within one site.
        db.execSQL("CREATE INDEX IDX_SITE_MAP_PIC_SITE_ID ON T_SITE_MAP_PIC(SITE_ID);");


        //创建景点签到表
        db.execSQL("CREATE TABLE T_SITE_SCENE_CHECKIN (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "USER_ID INTEGER DEFAULT 0 NOT NULL, " +
                "TIMESTAMP INTEGER DEFAULT 0 NOT NULL " +
                "); ");
        // Check-ins, contributions and reports share one layout and one index pattern, with the
        // (SITE_ID, SCENE_ID, USER_ID) index serving per-user lookups at a given scene.
        db.execSQL("CREATE INDEX IDX_T_SITE_SCENE_CHECKIN_1 ON T_SITE_SCENE_CHECKIN(SITE_ID, SCENE_ID, USER_ID);");

        //创建景点贡献点
        db.execSQL("CREATE TABLE T_SITE_SCENE_CONTRIBUTE (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "USER_ID INTEGER DEFAULT 0 NOT NULL, " +
                "TIMESTAMP INTEGER DEFAULT 0 NOT NULL " +
                "); ");
        // Same structure as the check-in table, used for contribution records.
        db.execSQL("CREATE INDEX IDX_T_SITE_SCENE_CONTRIBUTE_1 ON T_SITE_SCENE_CONTRIBUTE(SITE_ID, SCENE_ID, USER_ID);");

        //创建景点报告点
        db.execSQL("CREATE TABLE T_SITE_SCENE_REPORT (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "USER_ID INTEGER DEFAULT 0 NOT NULL, " +
                "TIMESTAMP INTEGER DEFAULT 0 NOT NULL " +
                "); ");
        // Same structure again, used for report records.
        db.execSQL("CREATE INDEX IDX_T_SITE_SCENE_REPORT_1 ON T_SITE_SCENE_REPORT(SITE_ID, SCENE_ID, USER_ID);");

        //创建景点二维码
        db.execSQL("CREATE TABLE T_SCENE_QR (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "QR TEXT NOT NULL " +
                "); ");
        // QR text is stored per scene and found by site and scene.
        db.execSQL("CREATE INDEX IDX_T_SCENE_QR_1 ON T_SCENE_QR(SITE_ID, SCENE_ID);");

        //创建景点照片的HASH值表
        db.execSQL("CREATE TABLE T_SCENE_PICHASH (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                "KEY TEXT NOT NULL, " +
                " VALUE TEXT NOT NULL " +
                "); ");
        // Holds key and value text pairs per scene, both required; the index serves reading all
        // pairs for one site and scene.
        db.execSQL("CREATE INDEX IDX_T_SCENE_PICHASH_1 ON T_SCENE_PICHASH(SITE_ID, SCENE_ID);");

        //创建IAP表
        db.execSQL("CREATE TABLE T_IAP (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "NAME TEXT NOT NULL , " +
                "POINT INTEGER DEFAULT 0 NOT NULL , " +
                "FEE INTEGER DEFAULT 0 NOT NULL, " +
                "PROMOTION INTEGER DEFAULT 0 NOT NULL, " +
                "MD5 TEXT " +
                "); ");
    }
    /**
     * SQLiteOpenHelper calls this only when the database has no stored version, inside a
     * transaction it opens itself. If any statement throws, the whole creation is rolled back and
     * no version is recorded.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full current schema in one call; no upgrade steps run for a new install.
        createTables(db);
        Log.d(TAG, "database created");
    }

    /**
     * Each block handles exactly one version and then sets oldVersion to the next, so control
     * falls through every later block in order. For example, a stored version of 39 runs the 39,
     * 40 and 41 blocks in one call. SQLiteOpenHelper runs this inside one transaction and records
     * newVersion only if it returns normally, so a failing statement leaves the stored version
     * unchanged. newVersion itself is not read; the ladder always climbs to the end.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //升级数据库1->2
        if(oldVersion == 1) {
            Log.d(TAG, "upgrade database from version 1 to 2");
            // ADD COLUMN with DEFAULT 0 NOT NULL fills every existing row with 0, which SQLite
            // requires for a NOT NULL column added to a table that already has rows.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN HAS_CATEGORY INTEGER DEFAULT 0 NOT NULL ;");
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN SCENE_COUNT INTEGER DEFAULT 0 NOT NULL ;");
            // Advancing oldVersion here is what lets the next block run; dropping such a line
            // would stop the upgrade at that version.
            oldVersion = 2;
        }

        //升级数据库2->3
        if(oldVersion == 2) {
            Log.d(TAG, "upgrade database from version 2 to 3");
            // Creates the local post tables in their version-3 shape; later steps add the rest.
            createLocalPostTables(db);
            // Advances to version 3 so the following block applies its change.
            oldVersion = 3;
        }

        //升级数据库3->4
        if(oldVersion == 3) {
            Log.d(TAG, "upgrade database from version 3 to 4");
            // From this point the scene table gains columns one step at a time; fresh installs get
            // FEATURED from the CREATE in createTables instead.
            db.execSQL("ALTER TABLE T_SCENE ADD COLUMN FEATURED INTEGER DEFAULT 0 NOT NULL ;");
            oldVersion = 4;
        }


        //升级数据库4->5
        if(oldVersion == 4) {
            Log.d(TAG, "upgrade database from version 4 to 5");
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN NUM_LIKE INTEGER DEFAULT 0 NOT NULL ;");
            oldVersion = 5;
        }

        //升级数据库5->6
        if(oldVersion == 5) {
            Log.d(TAG, "upgrade database from version 5 to 6");
            // Reuses the shared helper, so these tables start in the same shape as on a fresh
            // install before the 6 to 7 step changes the message index.
            createOfflineTables(db);
            oldVersion = 6;
        }

        //升级数据库6->7
        if(oldVersion == 6) {
            Log.d(TAG, "upgrade database from version 6 to 7");
            // Adds the MD5 column before the index that uses it. The index name is then dropped
            // and recreated so it covers SERVER_MESSAGE_MD5 instead of SERVER_MESSAGE_ID.
            db.execSQL("ALTER TABLE T_OFFLINE_CHAT_MESSAGE ADD COLUMN SERVER_MESSAGE_MD5 TEXT;");
            db.execSQL("DROP INDEX IF EXISTS IDX_OFFLINE_CHAT_MESSAGE_1;");
            db.execSQL("CREATE INDEX IDX_OFFLINE_CHAT_MESSAGE_1 ON T_OFFLINE_CHAT_MESSAGE(SERVER_MESSAGE_MD5,CHAT_SESSION_ID);");
            oldVersion = 7;
        }

        //V8增加country
        if(oldVersion == 7) {
            Log.d(TAG, "upgrade database from version 7 to 8");
            // Four city columns are added in one step, and each new NOT NULL column gets DEFAULT 0
            // so existing rows stay valid.
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN CITY_ID INTEGER DEFAULT 0 NOT NULL ;");
            //在city表里添加COUNTRY字段
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN COUNTRY TEXT NULL ;");
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN COUNTRY_ID INTEGER DEFAULT 0 NOT NULL ;");
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN COUNTRY_CONTINENT TEXT NULL ;");
            oldVersion = 8;
        }

        //V9增加城市是否热门
        if(oldVersion == 8) {
            Log.d(TAG, "upgrade database from version 8 to 9");
            // Existing cities get IS_HOT = 0.
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN IS_HOT INTEGER DEFAULT 0 NOT NULL ;");
            oldVersion = 9;
        }
        //V10 增加景点的景点地图功能
        if(oldVersion == 9) {
            Log.d(TAG, "upgrade database from version 9 to 10");
            // Both scene map flags start at 0 for existing sites.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN ENABLE_SCENE_MAP INTEGER DEFAULT 0 NOT NULL ;");
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN ENABLE_SCENE_MAP_PIC INTEGER DEFAULT 0 NOT NULL;");
            oldVersion = 10;
        }
        //V11 添加城市是否已经购买标志
        if(oldVersion == 10) {
            Log.d(TAG, "upgrade database from version 10 to 11");
            // Existing cities start as not purchased; the 35 to 36 step later reads rows where
            // this flag equals 1.
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN PURCHASED INTEGER DEFAULT 0 NOT NULL ;");
            db.execSQL("CREATE INDEX IDX_CITY_ID ON T_CITY(CITY_ID);");
            oldVersion = 11;
        }

        // V12 添加景点是否有AG编码
        if(oldVersion == 11) {
            Log.d(TAG, "upgrade database from version 11 to 12");
            // Existing sites start with HAS_AG_CODE = 0.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN HAS_AG_CODE INTEGER DEFAULT 0 NOT NULL ;");
            oldVersion = 12;
        }

        //V13 为T_SITE、T_CITY和T_SCENE添加KEY字段
        if(oldVersion == 12) {
            Log.d(TAG, "upgrade database from version 12 to 13");
            // KEY is added as nullable, so existing rows hold NULL until filled elsewhere.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN KEY TEXT NULL ;");
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN KEY TEXT NULL ;");
            db.execSQL("ALTER TABLE T_SCENE ADD COLUMN KEY TEXT NULL ;");
            oldVersion = 13;
        }

        //V14 创建翻译数据库表
        if(oldVersion == 13) {
            // Same table definition as in createTables; this is the first version in which
            // translations are stored.
            db.execSQL("CREATE TABLE T_TRANSLATION (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ORIGINAL_TEXT TEXT NOT NULL, " +
                    "ORIGINAL_LANGUAGE INTEGER NOT NULL, " +
                    "TRANSLATED_TEXT TEXT, " +
                    "TRANSLATED_LANGUAGE INTEGER NOT NULL, " +
                    "IS_TRANSLATED INTEGER, " +
                    "IS_LEFT INTEGER, " +
                    "TIMESTAMP INTEGER, " +
                    "AUDIO TEXT " +
                    "); ");
            oldVersion = 14;
        }

        //V15 本地POST添加SITE_ID和SCENE_ID
        if(oldVersion == 14) {
            // Together with the next step, these match the ALTER statements createTables applies
            // after createLocalPostTables.
            db.execSQL("ALTER TABLE T_LOCAL_POST ADD COLUMN SITE_ID INTEGER DEFAULT 0 NOT NULL ;");
            db.execSQL("ALTER TABLE T_LOCAL_POST ADD COLUMN SCENE_ID INTEGER DEFAULT 0 NOT NULL ;");
            oldVersion = 15;
        }

        //V16 本地POST添加位置精度和位置时间
        if(oldVersion == 15) {
            // Location accuracy is REAL and the location time is INTEGER, each defaulting to 0 for
            // existing posts.
            db.execSQL("ALTER TABLE T_LOCAL_POST ADD COLUMN LOCATION_ACCURACY REAL DEFAULT 0 NOT NULL ;");
            db.execSQL("ALTER TABLE T_LOCAL_POST ADD COLUMN LOCATION_TS INTEGER DEFAULT 0 NOT NULL ;");
            oldVersion = 16;
        }

        //V17 增加景点收藏
        if(oldVersion == 16) {
            //创建景点收藏表
            db.execSQL("CREATE TABLE T_SITE_SCENE_FAVORITE (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "USER_ID INTEGER DEFAULT 0 NOT NULL " +
                    "); ");
            // Matches the favorite index created for new installs.
            db.execSQL("CREATE INDEX IDX_T_SITE_SCENE_FAVORITE_1 ON T_SITE_SCENE_FAVORITE(SITE_ID, SCENE_ID, USER_ID);");
            oldVersion = 17;
        }

        //V18 T_CITY添加TAG、COUNTRY_PY和NUM_SITE字段
        if(oldVersion == 17) {
            // TAG and COUNTRY_PY are nullable while NUM_SITE defaults to 0.
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN TAG TEXT NULL;");
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN COUNTRY_PY TEXT NULL;");
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN NUM_SITE INTEGER DEFAULT 0 NOT NULL;");
            oldVersion = 18;
        }

        //V19 T_CITY添加VERSION字段
        if(oldVersion == 18) {
            // Adds the column and its index in one step; the index must come after the column
            // exists.
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN VERSION INTEGER DEFAULT 0 NOT NULL;");
            db.execSQL("CREATE INDEX IDX_CITY_VERSION ON T_CITY(VERSION);");
            oldVersion = 19;
        }

        //V20 T_SITE添加VERSION字段
        if(oldVersion == 19) {
            // Same column-then-index order for the site table.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN VERSION INTEGER DEFAULT 0 NOT NULL;");
            db.execSQL("CREATE INDEX IDX_SITE_VERSION ON T_SITE(VERSION);");
            oldVersion = 20;
        }

        //V21 创建表T_CITY支持SUBTITLE字段
        if(oldVersion == 20){
            // A nullable subtitle column; existing cities read NULL.
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN SUBTITLE TEXT NULL;");
            oldVersion = 21;
        }

        //V22 增加最近一次搜索纪录
        if(oldVersion == 21){
            // Same definition as in createTables.
            db.execSQL("CREATE TABLE T_RECENT_SEARCH (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ICON1 TEXT, " +
                    "TEXT1 TEXT, " +
                    "TEXT2 TEXT, " +
                    "QUERY TEXT, " +
                    "INTENT_ACTION TEXT, " +
                    "INTEXT_DATA TEXT" +
                    "); ");
            oldVersion = 22;
        }


        //V23 T_SITE添加SITE_META_MD5和SITE_META_TS，创建表T_SITE_MAP_PIC
        if(oldVersion == 22) {
            // SITE_META_TS is added here as nullable INTEGER, and the site map picture table is
            // created in the same step.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN SITE_META_MD5 TEXT NULL;");
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN SITE_META_TS INTEGER NULL;");


            //创建SITE MAPPIC表
            db.execSQL("CREATE TABLE T_SITE_MAP_PIC (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "SITE_ID INTEGER NOT NULL, " +
                    "IDX INTEGER NOT NULL, " +
                    "PIC_URL TEXT  NOT NULL" +
                    "); ");
            // Index by site for map pictures, matching the fresh-install index.
            db.execSQL("CREATE INDEX IDX_SITE_MAP_PIC_SITE_ID ON T_SITE_MAP_PIC(SITE_ID);");
            oldVersion = 23;
        }

        //V24 在SCENE中增加CATEGORY
        if(oldVersion == 23){
            // Nullable category text on scenes.
            db.execSQL("ALTER TABLE T_SCENE ADD COLUMN CATEGORY TEXT NULL;");
            oldVersion =24;
        }

        //V25 无表结构变化
        if(oldVersion == 24){
            // No schema change belongs to this version; the block only advances oldVersion so the
            // chain continues to the 25 to 26 step.
            oldVersion =25;
        }

        //V26 在CITY中添加定期更新标志
        if(oldVersion == 25){
            // Both city refresh fields default to 0 for existing rows.
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN CITY_META_TS INTEGER DEFAULT 0 NOT NULL;");
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN CITY_META_TTL INTEGER DEFAULT 0 NOT NULL;");
            oldVersion =26;
        }

        //V27 在SITE中添加定期更新标志
        if(oldVersion == 26){
            // Site refresh TTL defaults to 0.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN SITE_META_TTL INTEGER DEFAULT 0 NOT NULL;");
            oldVersion =27;
        }

        //V28 创建T_CITY_POI表格
        if(oldVersion == 27){
            // Same POI table definition as in createTables, listed column by column here.
            db.execSQL("CREATE TABLE T_CITY_POI (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "CITY_ID INTEGER NOT NULL, " +
                    "SITE_ID INTEGER NOT NULL, " +
                    "SCENE_ID INTEGER NOT NULL, " +
                    "SITE_KEY TEXT NOT NULL, " +
                    "SCENE_KEY TEXT NOT NULL, " +
                    "TITLE TEXT NOT NULL, " +
                    "TITLE_EN TEXT NOT NULL, " +
                    "LAT REAL DEFAULT 0 NOT NULL, " +
                    "LNG REAL DEFAULT 0 NOT NULL, " +
                    "PIC_URL TEXT NOT NULL, " +
                    "AUDIO_URL TEXT NOT NULL" +
                    ");");
            // Index on CITY_ID for per-city POI reads.
            db.execSQL("CREATE INDEX IDX_CITY_POI_CITY_ID ON T_CITY_POI(CITY_ID);");
            oldVersion = 28;
        }



        //V29 增加本地目录
        if(oldVersion == 28){
            // Nullable local folder path on sites.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN LOCAL_FOLDER TEXT NULL;");
            oldVersion = 29;
        }

        //V30 增加CITY的Title索引
        if(oldVersion == 29){
            // Adds the TITLE index that createTables also creates.
            db.execSQL("CREATE INDEX IDX_CITY_TITLE ON T_CITY(TITLE);");
            oldVersion = 30;
        }

        //V31 创建表T_SITE_SCENE_CHECKIN
        if(oldVersion == 30){
            // Check-in table and index, identical to the fresh-install definitions.
            db.execSQL("CREATE TABLE T_SITE_SCENE_CHECKIN (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "USER_ID INTEGER DEFAULT 0 NOT NULL, " +
                    "TIMESTAMP INTEGER DEFAULT 0 NOT NULL " +
                    "); ");
            db.execSQL("CREATE INDEX IDX_T_SITE_SCENE_CHECKIN_1 ON T_SITE_SCENE_CHECKIN(SITE_ID, SCENE_ID, USER_ID);");
            oldVersion = 31;
        }

        //V32 创建表T_SITE_SCENE_Contribute
        if(oldVersion == 31){
            // Contribution table, same layout as the check-in table.
            db.execSQL("CREATE TABLE T_SITE_SCENE_CONTRIBUTE (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "USER_ID INTEGER DEFAULT 0 NOT NULL, " +
                    "TIMESTAMP INTEGER DEFAULT 0 NOT NULL " +
                    "); ");
            db.execSQL("CREATE INDEX IDX_T_SITE_SCENE_CONTRIBUTE_1 ON T_SITE_SCENE_CONTRIBUTE(SITE_ID, SCENE_ID, USER_ID);");
            oldVersion = 32;
        }

        //V33 创建表创建T_SITE_SCENE_REPORT
        if(oldVersion == 32){
            // Report table, same layout again.
            db.execSQL("CREATE TABLE T_SITE_SCENE_REPORT (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "USER_ID INTEGER DEFAULT 0 NOT NULL, " +
                    "TIMESTAMP INTEGER DEFAULT 0 NOT NULL " +
                    "); ");
            db.execSQL("CREATE INDEX IDX_T_SITE_SCENE_REPORT_1 ON T_SITE_SCENE_REPORT(SITE_ID, SCENE_ID, USER_ID);");
            oldVersion =33;
        }

        //V34 创建表创建SCENE的二维码表
        if(oldVersion == 33){
            //创建景点二维码表
            db.execSQL("CREATE TABLE T_SCENE_QR (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "QR TEXT NOT NULL " +
                    "); ");
            db.execSQL("CREATE INDEX IDX_T_SCENE_QR_1 ON T_SCENE_QR(SITE_ID, SCENE_ID);");

            //创建景点照片的HASH值表
            db.execSQL("CREATE TABLE T_SCENE_PICHASH (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "SITE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "SCENE_ID INTEGER DEFAULT 0 NOT NULL , " +
                    "KEY TEXT NOT NULL, " +
                    " VALUE TEXT NOT NULL " +
                    "); ");
            db.execSQL("CREATE INDEX IDX_T_SCENE_PICHASH_1 ON T_SCENE_PICHASH(SITE_ID, SCENE_ID);");
            oldVersion =34;
        }

        // V35 添加景点是否有扫码二维码
        if(oldVersion == 34) {
            // Existing sites start with scanning disabled (0).
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN ENABLE_SCENE_SCAN INTEGER DEFAULT 0 NOT NULL;");
            oldVersion = 35;
        }

        // V36 为已购买城市生成购买token
        if(oldVersion == 35) {
            //增加城市购买token列
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN PURCHASE_TOKEN TEXT NULL;");

            // Reads the secret from a string resource through the AppContext singleton, so this
            // step depends on that application instance being reachable while the database is
            // being opened.
            String secret = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);

            //查询所有已经购买城市，逐一加上购买token，并更新数据库
            String getPurchasedCity = "SELECT * FROM T_CITY WHERE PURCHASED = 1 ";
            // Only rows with PURCHASED = 1 are selected. With no purchased cities, moveToFirst
            // leaves the cursor after the last row and the loop body never runs.
            Cursor cursor = db.rawQuery(getPurchasedCity, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column indexes come from getColumnIndex on the SELECT * result, so the names
                // here must match the T_CITY columns present by this version.
                int cityId = cursor.getInt(cursor.getColumnIndex("CITY_ID")); //城市ID
                String cityTitle = cursor.getString(cursor.getColumnIndex("TITLE")); //城市Title

                // The token is the hex form of Crypto.encrypt applied to the secret and the city
                // title, so it is tied to the title string exactly as stored.
                String token = Crypto.toHex(Crypto.encrypt(secret, cityTitle));
                //save token to database
                ContentValues values = new ContentValues();
                values.put("PURCHASE_TOKEN", token);
                // Updates by TITLE, the table's primary key, so each iteration writes the token
                // into exactly one city row.
                db.update("T_CITY", values,"TITLE = ?",new String[]{cityTitle});

                Logger.debug(TAG, String.format("Generate city purchase token, cityid: %d, citytitle: %s",  cityId, cityTitle));
                cursor.moveToNext();
            }
            // The cursor is closed before the step ends and oldVersion advances.
            cursor.close();
            oldVersion = 36;
        }

        // Creates the in-app purchase table with the same definition used for new installs.
        if(oldVersion == 36) {
            //创建IAP表
            db.execSQL("CREATE TABLE T_IAP (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "NAME TEXT NOT NULL , " +
                    "POINT INTEGER DEFAULT 0 NOT NULL , " +
                    "FEE INTEGER DEFAULT 0 NOT NULL, " +
                    "PROMOTION INTEGER DEFAULT 0 NOT NULL, " +
                    "MD5 TEXT " +
                    "); ");
            oldVersion = 37;
        }

        if(oldVersion == 37) {
            // PRICE defaults to 0 while PRICE_TOKEN stays nullable.
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN PRICE INTEGER DEFAULT 0 NOT NULL;");
            db.execSQL("ALTER TABLE T_CITY ADD COLUMN PRICE_TOKEN TEXT NULL;");
            oldVersion = 38;
        }

        if(oldVersion == 38) {
            // Column first, then its index; existing sites get DOWNLOAD_ID = 0.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN DOWNLOAD_ID INTEGER DEFAULT 0 NOT NULL;");
            db.execSQL("CREATE INDEX IDX_SITE_DOWNLOAD_ID ON T_SITE(DOWNLOAD_ID);");
            oldVersion = 39;
        }

        if(oldVersion == 39) {
            // DEFAULT '' lets this NOT NULL text column be added to a table that already has rows.
            db.execSQL("ALTER TABLE T_SITE ADD COLUMN DOWNLOAD_WORK_ID TEXT DEFAULT '' NOT NULL;");
            db.execSQL("CREATE INDEX IDX_SITE_DOWNLOAD_WORK_ID ON T_SITE(DOWNLOAD_WORK_ID);");
            oldVersion = 40;
        }

        if(oldVersion == 40) {
            // Two scene columns plus the author table, whose quoted 'KEY' column is the primary
            // key as in createTables.
            db.execSQL("ALTER TABLE T_SCENE ADD COLUMN AUTHOR_KEY TEXT DEFAULT '' NOT NULL;");
            db.execSQL("ALTER TABLE T_SCENE ADD COLUMN IS_TRIAL INTEGER DEFAULT 0 NOT NULL;");

            //创建作者表
            db.execSQL("CREATE TABLE T_AUTHOR (" +
                    "'KEY' TEXT PRIMARY KEY , " +
                    "NAME TEXT NOT NULL , " +
                    "NAME_EN TEXT NOT NULL , " +
                    "PIC_URI TEXT NOT NULL , " +
                    "BIRTHDAY TEXT NOT NULL , " +
                    "DEATHDAY TEXT NOT NULL " +
                    "); ");
            oldVersion = 41;
        }

        // This is the last step, so oldVersion is not advanced here. A step added after it must
        // first set oldVersion to 42 in this block, or the new block will never run.
        if(oldVersion == 41) {
            // Adds image width and height, matching the ALTER statements createTables runs after
            // createLocalPostTables.
            db.execSQL("ALTER TABLE T_LOCAL_POST_IMAGE ADD COLUMN WIDTH INTEGER DEFAULT 0 NOT NULL;");
            db.execSQL("ALTER TABLE T_LOCAL_POST_IMAGE ADD COLUMN HEIGHT INTEGER DEFAULT 0 NOT NULL;");
        }
    }
}
