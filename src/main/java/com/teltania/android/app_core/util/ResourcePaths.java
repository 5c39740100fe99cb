package com.teltania.android.app_core.util;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.site.model.Site;

import java.io.File;
import java.io.IOException;

/**
 * Where the app keeps its files, and the signed URLs of the resources it downloads.
 * Site packages live under files/site/&lt;siteId&gt;/scene (pictures, audio, sitemap/).
 */
public class ResourcePaths {

    /** Host of site, scene and author pictures and scene audio (signed like album photos). */
    static final String SITE_RES_HOST = "http://site-res.example";
    static final String SITE_RES_KEY = "YOUR_URL_SIGNING_KEY";
    /** Host of user pictures (signed like post avatars). */
    static final String USER_RES_HOST = "http://res.example";
    static final String USER_RES_KEY = "CDN_URL_KEY_PLACEHOLDER";
    /** Hosts of site packages: the default one and the CDN (see SiteApi.pickHost). */
    static final String PACKAGE_HOST = "https://site3.restapi.example";
    static final String PACKAGE_CDN_HOST = "https://cdn.restapi.example";

    private static File dir(File parent, String name) {
        File d = new File(parent, name);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File filesDir() {
        return AppContext.getInstance().getApp().getFilesDir();
    }

    private static File externalFilesDir() {
        File d = AppContext.getInstance().getApp().getExternalFilesDir(null);
        return d != null ? d : filesDir();
    }

    // ---- local folders and files ----

    /** Private data kept per user (point statements, one folder per user); nothing else lives here. */
    public static File getInternalDataDir() {
        return dir(filesDir(), "data");
    }

    /** Folder of one downloaded site package. */
    public static File getSiteDir(Site site) {
        return new File(new File(filesDir(), "site"), Integer.toString(site.getSiteId()));
    }

    /** Deletes the downloaded files of a site. */
    public static void deleteSiteFiles(Site site) {
        FileUtils.deleteDir(getSiteDir(site));
    }

    /** Removes a downloaded site from the device (its files, and its downloaded state). */
    public static void removeSite(Site site) {
        deleteSiteFiles(site);
        SiteDao.clearSiteDownload(site.getSiteId());
    }

    /** A scene's file (picture or audio) inside the downloaded package of its site. */
    public static File getSceneFileInSite(Site site, String name) {
        return new File(new File(getSiteDir(site), "scene"), name);
    }

    public static File getLocalAudioFile(Site site, String audioName) {
        return getSceneFileInSite(site, audioName);
    }

    /** A site map picture inside the downloaded package of its site. */
    public static File getSitemapResourceFile(Site site, String mapKey) {
        return new File(new File(new File(getSiteDir(site), "scene"), "sitemap"), mapKey);
    }

    /** Cache of a scene picture (or its thumbnail) of a site that is not downloaded. */
    public static File getSceneImageFile(String key, boolean thumbnail) {
        return new File(dir(externalFilesDir(), thumbnail ? "scenethumb" : "scenepic"), Digests.md5(key));
    }

    /** Cache of a site map picture of a site that is not downloaded. */
    public static File getSiteMapImageFile(String mapKey) {
        return new File(dir(externalFilesDir(), "sitemap"), Digests.md5(mapKey));
    }

    /** Cache of a site's picture. */
    public static File getHashedFile(int siteId, String key) {
        return new File(dir(externalFilesDir(), "sitepic"), siteId + "_" + Digests.md5(key));
    }

    /** Cache of a file downloaded from url, named by the url's digest. */
    public static File getExternalHashedFile(String url) {
        return new File(dir(externalFilesDir(), "hashed"), Digests.md5(url));
    }

    public static File getCityPngFile(int cityId) {
        return new File(dir(externalFilesDir(), "city"), cityId + ".png");
    }

    public static File getSceneAuthorAvatarFile(String avatarFileName) {
        return new File(dir(externalFilesDir(), "author"), avatarFileName);
    }

    /** Cached weather report of a city. */
    public static File getCacheFileById(int cityId) {
        return new File(dir(filesDir(), "weather"), cityId + ".json");
    }

    /** The signed-in user's avatar picture. */
    public static File getCurrentUserAvatarFile() {
        return new File(dir(filesDir(), "user"), "avatar.jpg");
    }

    /** The avatar picture being cropped (shared with the cropper through the FileProvider). */
    public static File getKdAvatarCacheFile() {
        return new File(dir(externalFilesDir(), "avatar"), "avatar_crop.jpg");
    }

    /** A file of a post written on this device, by its name. */
    public static File getNewPostFileByName(String name) {
        return new File(PostFiles.getNewPostDir(), name);
    }

    /** A new file for a post written on this device; its name ends with suffix. */
    public static File createUniqueNewPostFile(String suffix) {
        return FileUtils.createFile(PostFiles.getNewPostDir(), suffix);
    }

    /** A new file for the camera to write a photo into (shared through the FileProvider). */
    public static File newCameraFile() {
        return new File(dir(externalFilesDir(), "camera"), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static File createTempDownloadFile() throws IOException {
        return File.createTempFile("download", ".tmp", PostFiles.getCacheDir());
    }

    // ---- signed URLs (ttl: seconds the URL stays valid) ----

    private static String siteRes(String path, int ttl) {
        return SITE_RES_HOST + UrlSigner.buildAuthUrl(path, SITE_RES_KEY, ttl);
    }

    /**
     * A picture given by key: a key that is already a URL (the metadata's *_URL and "img" fields)
     * is signed as it is; any other key names a picture of the given style on the resource host.
     */
    private static String sitePicture(String key, String style, int ttl) {
        if (key != null && (key.startsWith("http://") || key.startsWith("https://"))) {
            return UrlSigner.buildAuthUrl(key, SITE_RES_KEY, ttl);
        }
        return siteRes("/" + key + "-" + style, ttl);
    }

    public static String getSitePicUrl(String key, int ttl) {
        return sitePicture(key, "sitePic", ttl);
    }

    public static String getScenePicUrl(String key, int ttl) {
        return sitePicture(key, "scenePic", ttl);
    }

    public static String getSceneThumbnailUrl(String key, int ttl) {
        return sitePicture(key, "sceneThumbnail", ttl);
    }

    public static String getSiteMapPicUrl(String mapKey, int ttl) {
        return sitePicture(mapKey, "siteMapPic", ttl);
    }

    public static String getPeopleThumbnailUrl(String avatarKey, int ttl) {
        return sitePicture(avatarKey, "peopleThumbnail", ttl);
    }

    public static String getAudioUrl(int siteId, int sceneId, int ttl) {
        return siteRes("/audio/" + siteId + "/" + sceneId, ttl);
    }

    public static String getUserAvatarBigUrl(String avatarName) {
        return USER_RES_HOST + UrlSigner.buildAuthUrl("/" + avatarName + "-userAvatarBig", USER_RES_KEY, 3600);
    }

    public static String getSceneZipUrl(int siteId, int ttl) {
        return PACKAGE_HOST + UrlSigner.buildAuthUrl("/sitePackage/" + siteId + ".zip", SITE_RES_KEY, ttl);
    }

    public static String getSceneZipCdnUrl(int siteId, int ttl) {
        return PACKAGE_CDN_HOST + UrlSigner.buildAuthUrl("/sitePackage/" + siteId + ".zip", SITE_RES_KEY, ttl);
    }
}
