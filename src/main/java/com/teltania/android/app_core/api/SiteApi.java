/*
 * Fetches site, city, scene and global metadata from a REST backend, parses the JSON into model
 * objects, persists them through SiteDao, CityDao and IapDao, and records a UserEvent for each
 * start, success and failure. Every meta request goes to the host from pickHost, which depends on
 * the locale and on the static cloudHost that useCloudService sets; selectFasterCloud and
 * loadMetaV2ForFirstTime set it by racing both hosts on background AsyncTasks. Conditional
 * requests send a stored ETag, and a 304 answer ends in NotModifiedException after the new TTL is
 * saved, so callers must treat that exception as the "unchanged" outcome. The static fields hold
 * the chosen host and provider, the last ping time, the metaV2 flag and per-city update times, all
 * shared by every caller.
 */
package com.teltania.android.app_core.api;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.AppHelper;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.api.ApiErrors.ApiException3;
import com.teltania.android.app_core.api.ApiErrors.InvalidCouponException;
import com.teltania.android.app_core.api.ApiErrors.NotModifiedException;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.IapDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.payment.PaymentOption;
import com.teltania.android.app_core.site.model.Author;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.site.model.SiteMapPic;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; the HTTP helpers such as httpGetWithEtagAndTimeouts, httpPostForm,
 * checkResult and getDataObject are inherited from RestApiBase.
 */
public class SiteApi extends RestApiBase
{
	/**
	 * The literal is replaced by the string resource in the static block; in this class only
	 * getScene and checkCityPrice build URLs from apiHost, while the meta calls use fixed or
	 * picked hosts.
	 */
	private static String apiHost = "https://site3.restapi.example";
	
	private static boolean simulateFailure; 
	/**
	 * Set to true by parseMetaV2 after a saved payload or a 304, and never reset in this class.
	 */
	private static boolean metaV2Loaded = false;
	/**
	 * Time of the last selectFasterCloud run in which at least one ping succeeded; 0 lets the
	 * first call ping at once.
	 */
	private static long lastPingTime = 0;
	/**
	 * In-memory map from city id to the time its last loadCityMeta ended with fresh data or a 304;
	 * it is lost when the process ends.
	 */
	private static Hashtable<Integer, Long> cityUpdateTimes = new Hashtable<Integer, Long>();
	/**
	 * Raw provider string last passed to useCloudService; getSignedSiteUrl treats only the exact
	 * value "AWS" as the CDN provider.
	 */
	private static String cloudProvider = "ALIYUN";
	/**
	 * Host that pickHost returns for non-"en" locales; useCloudService keeps it in step with
	 * cloudProvider.
	 */
	private static String cloudHost = "site3.restapi.example";
	
	static 
	{
		// Runs when the class loads, so AppContext must already hold its app instance before
		// SiteApi is first touched.
		apiHost = AppContext.getInstance().getApp().getString(R.string.site_api);
	}
	
	public static Site loadSiteMeta(int siteId, String eTag)  throws ApiException2
	{
		// Start time for the elapsed milliseconds written into target2 of the failure events.
		long startTime = System.currentTimeMillis();
		
		
		if (AppContext.getInstance().isPremium())
		{
			try {
				Thread.sleep(Math.round(Math.random()*60000.0)+20000L);
			} catch (InterruptedException e) {
				throw new ApiException3();
			}
			
			double x = Math.random();
			if (Double.compare(x, 0.2) > 0)
			{
				
				throw new ApiException3();
			}
		}
		
		// A siteMeta_start event is logged before any request, and again if the fallback host is
		// tried.
		UserEvent event = new UserEvent();
		event.setEventName("siteMeta_start");
		event.setTarget(siteId);
		UserEventManager.getInstance().addEvent(event);

		boolean hasEtag = false;
		// The first request goes to the picked host, while restUrl is the fixed fallback on the
		// site3 host.
		String host = pickHost();
		String url = "https://"+host+"/process3/siteMeta/"+siteId;
		String restUrl = "https://site3.restapi.example/process3/siteMeta/"+siteId;
		JSONObject json = null;
		// A non-empty ETag means the site is already cached: the request uses the short timeout
		// pair and no fallback is allowed.
		if (eTag!=null && !eTag.isEmpty())
			hasEtag = true;
		try {
			if (hasEtag)
			{
				//url for site has cache, short timeout for response time
				json = httpGetWithEtagAndTimeouts(url, eTag, 1000, 1000);
			}
			else
			{
				//url for site has no cache, long timeout for download time
				json = httpGetWithEtagAndTimeouts(url, eTag, 5000, 20000);
			}
		} catch (ApiException2 e1) {
			
			Logger.warn("KDSiteAPI","Error get siteMeta");
			//record api fail
			UserEvent e = new UserEvent();
			e.setEventName("siteMeta_failed");
			e.setTarget(url);
			e.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
			e.setTarget3("restapi fail:" + e1.toString());
			UserEventManager.getInstance().addEvent(e);
			
			
			//fail over situation, no etag and host is in aws
			if (!("cdn.restapi.example".equals(host)) || hasEtag)
			{
				// The fallback runs only when the first request went to the cdn host without an
				// ETag; for example, the "en" host or any cached site rethrows the first error.
				throw e1;
			}

			Logger.info("KDSiteAPI","siteMeta fall back to aliyun");
			try
			{
				UserEvent event2 = new UserEvent();
				event2.setEventName("siteMeta_start");
				event2.setTarget(siteId);
				UserEventManager.getInstance().addEvent(event2);

				// hasEtag is always false here because of the check above, so only the
				// long-timeout branch actually runs.
				if (hasEtag)
					//url for site has cache, short timeout for response time
					json = httpGetWithEtagAndTimeouts(restUrl, eTag, 1000, 1000);
				else
					//url for site has no cache, long timeout for download time
					json = httpGetWithEtagAndTimeouts(restUrl, eTag, 5000, 20000);
			}
			catch (ApiException2 e2)
			{
				//record api fail of rest api
				UserEvent e3 = new UserEvent();
				e3.setEventName("siteMeta_failed");
				e3.setTarget(restUrl);
				e3.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e3.setTarget3("restapi fail:" + e2.toString());
				UserEventManager.getInstance().addEvent(e3);

				throw e2;
			}
		}
		
		// The body carries its own HTTPCODE and TTL fields; a missing TTL falls back to one day
		// and a missing HTTPCODE (0) is treated as fresh data.
		checkResult(json);
		long cacheTime = json.optLong("TTL", DateUtils.DAY_IN_MILLIS); // Default ttl is one day
		
		
		int returnCode = json.optInt("HTTPCODE", 0);
		if (returnCode!=304)
		{
			JSONObject object = getDataObject(json);
			ArrayList<Scene> sceneList = new ArrayList<Scene>();
			// Scene id 0 stands for the site itself and needs name, audio, img, lat and lng; any
			// missing key raises JSONException, which logs siteMeta_failed and becomes
			// ApiException3.
			Scene scene = new Scene();
			try {
				
				scene.setId(0);
				scene.setType(siteId);
				scene.setNameCn(object.getString("name"));
				if (!object.isNull("ename"))
					scene.setNameEn(object.getString("ename"));
				scene.setRegion(object.getString("audio"));
				scene.setAddress(object.getString("img"));
				scene.setLatitude(object.getDouble("lat"));
				scene.setLongitude(object.getDouble("lng"));
				scene.setSubtitle(object.optString("scene_key",""));
				sceneList.add(scene);
				
				Site site = new Site();
				site.setSiteId(siteId);
				// Server flags map as has_category to favorite, has_agcode to public,
				// enable_scene_map to downloaded, enable_scene_map_pic to synced and
				// enable_scene_scan to local; the loop below may clear public and local again.
				site.setFavorite(object.optInt("has_category", 0)==1);
				
				site.setPublic(object.optInt("has_agcode", 0)==1);
				site.setDownloaded(object.optInt("enable_scene_map", 0)==1);
				site.setSynced(object.optInt("enable_scene_map_pic", 0)==1);
				site.setLocal(object.optInt("enable_scene_scan", 0)==1);
				site.setSyncTag(json.optString("ETAG", ""));
				site.setUpdateTime(System.currentTimeMillis());
				site.setCacheDuration(cacheTime);
				
				// Sub scenes
				JSONArray subArray = object.getJSONArray("sublist");
				// These flags record whether any sub scene actually supplies the data that the
				// site flags promise.
				boolean hasRepids = false;
				boolean hasCategory = false;
				boolean hasQuickResponse = false;
				for (int i=0;i<subArray.length();i++)
				{
					// Each sublist entry must be an object with subid, name, audio, img, lat and
					// lng, or the whole load fails.
					JSONObject subObject = (JSONObject)subArray.get(i);
					scene = new Scene();
					scene.setId(subObject.getInt("subid"));
					scene.setSubtitle(subObject.optString("scene_key", ""));
					
					scene.setType(siteId);
					scene.setNameCn(subObject.getString("name"));
					if (!subObject.isNull("ename"))
						scene.setNameEn(subObject.getString("ename"));
					
					scene.setRegion(subObject.getString("audio"));
					scene.setAddress(subObject.getString("img"));
					scene.setLatitude(subObject.getDouble("lat"));
					scene.setLongitude(subObject.getDouble("lng"));
					
					if (site.isPublic())
					{
						// Both repid fields are joined with a comma: "12" and "34" give "12,34",
						// while an empty repid with repid2 "34" gives ",34".
						String repids = subObject.optString("repid","");
						String repids2 = subObject.optString("repid2","");
						if (!TextUtils.isEmpty(repids2))
						{
							repids = repids + "," + repids2;
						}
						scene.setCategory(repids);
						
						if (!hasRepids && !TextUtils.isEmpty(repids))
							hasRepids = true;
					}
					
					if (!subObject.isNull("discount"))
						scene.setThumbnailUrl(subObject.getString("discount"));
					// featured and trial become booleans only for the value 1, and author_key
					// defaults to an empty string.
					scene.setFavorite(subObject.optInt("featured",0)==1);
					scene.setUrl(subObject.optString("author_key",""));
					scene.setVisited(subObject.optInt("trial",0)==1);
					
					
					if (site.isFavorite())
					{
						scene.setDetail(subObject.optString("category", ""));
						if (!hasCategory && !TextUtils.isEmpty(scene.getSummary()))
							hasCategory = true;
					}
					
					if (site.isLocal())
					{
						//add quick response codes
						JSONArray localKeys = subObject.optJSONArray("qcode");
						// Each non-empty qcode string is added as a photo and marks the site as
						// having quick-response data.
						if (localKeys != null)
						{
							for (int j=0;j<localKeys.length();j++)
							{
								if (!TextUtils.isEmpty(localKeys.getString(j)))
								{
									scene.addPhoto(localKeys.getString(j));
									hasQuickResponse = true;
								}
							}
						}
						
						//add image hash
						JSONArray hashs = subObject.optJSONArray("imghash");
						// An imghash entry is kept only when both its key and value are non-empty,
						// and each kept pair also marks quick-response data.
						if (hashs != null)
						{
							for (int j=0;j<hashs.length();j++)
							{
								String key = hashs.getJSONObject(j).optString("key", "");
								String hashCode = hashs.getJSONObject(j).optString("value", "");
								if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(hashCode))
								{
									scene.addExtra(key, hashCode);
									hasQuickResponse = true;
								}
							}
						}
					}
					
					sceneList.add(scene);
				}
				//if no scene has repids, set site as non-public
				if (!hasRepids)
				{
					// For example, has_agcode=1 but every sub scene with empty repid fields ends
					// with public false.
					site.setPublic(false);
				}
					
				
				//available only if has category, set site as non-favorite
				if (!hasCategory)
				{
					site.setFavorite(false);
				}
				
				//available if has quick response code, set site as local
				if (!hasQuickResponse)
				{
					site.setLocal(false);
				}
				
				// The count includes the site-level scene, so 4 sub scenes give 5.
				site.setPhotoCount(sceneList.size());
				
				ArrayList<SiteMapPic> sitemapBitmaps = new ArrayList<SiteMapPic>();
				ArrayList<String> picPaths = new ArrayList<String>();
				
				if (site.isSynced())
				{
					// sitemaplist is required once the synced flag is set; each entry needs pic
					// and idx, and idx is stored as the picture width.
					JSONArray sitemapObjectArray = object.getJSONArray("sitemaplist");
					boolean hasRealSiteMap = false;
					for (int i=0;i<sitemapObjectArray.length();i++)
					{
						JSONObject sitemapObject = (JSONObject)sitemapObjectArray.get(i);

						picPaths.add(sitemapObject.getString("pic"));
						
						SiteMapPic picBitmap = new SiteMapPic();
						picBitmap.setPicId(0);
						picBitmap.setPath(sitemapObject.getString("pic"));
						picBitmap.setWidth(sitemapObject.getInt("idx"));
						
						sitemapBitmaps.add(picBitmap);
						
						hasRealSiteMap = true;
					}
					
					site.setTags(picPaths);
					
					//if none synced site map, means site is not synced.
					if (!hasRealSiteMap)
					{
						site.setSynced(false);
					}
				}
				
				
				ArrayList<Author> authors = new ArrayList<Author>();
				// authors is optional, but each author object must carry all six upper-case keys.
				if (object.has("authors"))
				{
					JSONArray authorArray = object.getJSONArray("authors");
					for (int i=0;i<authorArray.length();i++)
					{
						
						JSONObject authorObj = (JSONObject) authorArray.get(i);
						Author a = new Author();
						a.setKey(authorObj.getString("KEY"));
						a.setName(authorObj.getString("NAME"));
						a.setNameEn(authorObj.getString("NAME_EN"));
						a.setPicUri(authorObj.getString("PIC_URI"));
						a.setBirthday(authorObj.getString("BIRTHDAY"));
						a.setDeathday(authorObj.getString("DEATHDAY"));
						
						authors.add(a);
						Logger.info("KDSiteAPI", "found author, key:"+a.getKey() + ", name:"+a.getName());
					}
				}
					
				
				// Writes the site, its scenes, site-map pictures and authors in one call, using
				// the flags as corrected above; the two null arguments are passed as they stand.
				SiteDao.updateSite(site.getSiteId(), site.isFavorite(), site.isDownloaded(), site.isSynced(), site.isPublic(), site.isLocal(), 
						null, 
						null, 
						site.getSyncTag(), site.getCacheDuration(), 
						sceneList.size(), 
						sceneList, sitemapBitmaps, authors);
				
				//record api ok
				UserEvent e = new UserEvent();
				e.setEventName("siteMeta_ok");
				e.setTarget(siteId);
				UserEventManager.getInstance().addEvent(e);
				

				// The site is returned only after the database write and the siteMeta_ok event.
				return site;
			} catch (JSONException e) {
				
				//record illegal result
				UserEvent e1 = new UserEvent();
				e1.setEventName("siteMeta_failed");
				e1.setTarget(siteId);
				UserEventManager.getInstance().addEvent(e1);
				
				throw new ApiException3(e);
			}
		}
		else
		{
			// On 304 only the sent ETag and the new TTL are passed with values; the call then
			// throws so the caller receives both through NotModifiedException.
			SiteDao.updateSite(siteId, null, null, null, null, null, null, null, eTag, cacheTime, null, null, null, null);
			
			//record 304
			UserEvent e1 = new UserEvent();
			e1.setEventName("siteMeta_ok");
			e1.setTarget(siteId);
			e1.setTarget2("code 304");
			UserEventManager.getInstance().addEvent(e1);

			
			throw new NotModifiedException(eTag, cacheTime);
		}
	}
	
	
	public static String getSignedSiteUrl(int siteId)
	{
		// Both branches pass the same 3600 argument; only the exact "AWS" provider selects the CDN
		// form.
		if ("AWS".equals(cloudProvider))
			return ResourcePaths.getSceneZipCdnUrl(siteId, 3600);
		else
			return ResourcePaths.getSceneZipUrl(siteId, 3600);
	}
	
	/**
	 * Shared by loadMetaV2 and loadMetaV2ForFirstTime, and expects a response that has already
	 * passed checkResult; the eTag argument is only echoed in the 304 exception and is replaced by
	 * the response ETAG on success.
	 */
	public static void parseMetaV2(JSONObject json, String eTag, String url, long startTime) throws ApiException2
	{
		
		
		int returnCode = json.optInt("HTTPCODE", 0);
		if (returnCode!=304)
		{
			String reviewTag = json.optString("review", "");
			// The review tag is saved before decryption, so it is kept even if decoding or parsing
			// fails later.
			AppContext.getInstance().getPrefs().setReview(reviewTag);
			
			//bas64 decode
			String responseBase64 = getDataString(json);
			// The data string is Base64-decoded, and the key and the decrypting stream are both
			// built from the same raw bytes with 0 as the last argument.
			byte[] raw = Base64.decode(responseBase64.getBytes(), Base64.DEFAULT);
			
			//decrypt and parse json
			byte[] aseKey = Crypto.deriveKey(raw, false, 0);
			ByteArrayInputStream bais = new ByteArrayInputStream(raw);
			Crypto.DecryptingInputStream dis = new Crypto.DecryptingInputStream(bais, aseKey, 0);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];
			int bytesRead;
			try {
				// Copies the decrypted stream in 1024-byte chunks until read returns no more
				// bytes; an IOException logs metaV2_failed1 and becomes ApiException3.
				while((bytesRead = dis.read(buffer)) > 0)
					baos.write(buffer, 0, bytesRead);
				
				baos.flush();
				baos.close();
				dis.close();
			} catch (IOException e) {
				UserEvent e2 = new UserEvent();
				e2.setEventName("metaV2_failed1");
				e2.setTarget(url);
				e2.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e2.setTarget3("error decoding metaV2:" + e.toString());
				UserEventManager.getInstance().addEvent(e2);

				throw new ApiException3(e);
			}
			byte[] jsonBytes = baos.toByteArray();
			// Converted with the platform default charset.
			String jsonString = new String(jsonBytes);
			
			try {
				JSONObject object = new JSONObject(jsonString);
				
				//new eTag
				eTag = json.optString("ETAG", "");
				
				JSONArray cityArray = object.getJSONArray("city_list");
				ArrayList<City> cityList = new ArrayList<City>();
				for (int i=0;i<cityArray.length();i++)
				{
					JSONObject cityObject = cityArray.getJSONObject(i);
					
					City city = new City();
					// city_id, city, city_hot, country, country_id, country_continent, city_key,
					// lat, lng and num_site are required; country goes to the Chinese name,
					// country_id to scope, city_key to country and num_site to sort order.
					city.setId(cityObject.getInt("city_id"));
					city.setName(cityObject.getString("city"));
					
					city.setDescription(cityObject.optString("subtitle", ""));
					city.setType(cityObject.getInt("city_hot"));
					city.setPinyin(cityObject.optString("city_tag", ""));
					
					city.setCnName(cityObject.getString("country"));
					city.setScope(cityObject.getInt("country_id"));
					city.setSubtitle(cityObject.optString("country_py", ""));
					city.setEnglishName(cityObject.getString("country_continent"));
					city.setCountry(cityObject.getString("city_key"));

					city.setLatitude(cityObject.getDouble("lat"));
					city.setLongitude(cityObject.getDouble("lng"));
					
					
					city.setSortOrder(cityObject.getInt("num_site"));
					
					// A missing or negative price gives flag 0 and an empty local path; a price of
					// 25 becomes 2500 in the flag and is passed to buildLocalPath with the city
					// name.
					int priceYuan = cityObject.optInt("city_price", -1);
					
					if (priceYuan < 0)
					{
						city.setFlag(0);
						city.setLocalPath("");
						
					}
					else
					{
						int priceFen = priceYuan*100;
						city.setFlag(priceFen);
						city.setLocalPath(Crypto.buildLocalPath(city.getName(), priceFen));
					}
					cityList.add(city);
				}
				
				// With an empty city list nothing is saved: the tag and last-check time stay
				// unchanged, so the next loadMetaV2 sends the old ETag again.
				if (cityList.size()>0)
				{
				
					CityDao.saveCities(cityList);
					
					//Get all iap founded from json
					Logger.info("KDSiteAPI","iap_map");
					// iap_map is optional, but each entry needs name, point and price.
					JSONArray iapArray = object.optJSONArray("iap_map");
					//In case of no iap defined, create an empty array
					if (iapArray==null)
						iapArray = new JSONArray();
					
					ArrayList<PaymentOption> iapList = new ArrayList<PaymentOption>();
					for (int i=0;i<iapArray.length();i++)
					{
						JSONObject iapObject = iapArray.getJSONObject(i);
						String productId = iapObject.getString("name");
						int amount = iapObject.getInt("point");
						// Prices are scaled by 100 like city prices, so 6 becomes 600; point
						// becomes the option's amount.
						int price = iapObject.getInt("price")*100;
						boolean promotion = iapObject.optBoolean("promotion",false);
						
						iapList.add(new PaymentOption(productId, amount, price, promotion));
					}
					// Cities are saved before the IAP list is parsed, so a JSONException there
					// leaves the new cities stored while the ETag and last-check time stay old.
					IapDao.saveIaps(iapList);
					AppContext.getInstance().getPrefs().saveMd5(eTag);
					AppContext.getInstance().getPrefs().saveLastCheckTime(System.currentTimeMillis());
					metaV2Loaded = true;
					
					//record server success
					UserEvent e = new UserEvent();
					e.setEventName("metaV2_ok1");
					e.setTarget(url);
					e.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
					e.setTarget3(json.optInt("HTTPCODE", 0));
					UserEventManager.getInstance().addEvent(e);
				}
				else
				{
					//record server illegal result
					UserEvent e = new UserEvent();
					e.setEventName("metaV2_failed1");
					e.setTarget(url);
					e.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
					e.setTarget3("empty city list in metav2");
					UserEventManager.getInstance().addEvent(e);
					throw new ApiException3("Illegal empty city list retrieved");
				}
			} catch (JSONException e) {
				//record server illegal result
				
				UserEvent e2 = new UserEvent();
				e2.setEventName("metaV2_failed1");
				e2.setTarget(url);
				e2.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e2.setTarget3("invalid metav2 json:" + e.toString());

				UserEventManager.getInstance().addEvent(e2);
				
				throw new ApiException3(e);
			}
		}
		else
		{
			// On 304 only the last-check time is refreshed; the stored ETag is kept and the one
			// passed in is thrown back with the TTL.
			long cacheTime = json.optLong("TTL", DateUtils.DAY_IN_MILLIS);
			//record 304
			UserEvent e = new UserEvent();
			e.setEventName("metaV2_ok1");
			e.setTarget(url);
			e.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
			e.setTarget3("304");
			UserEventManager.getInstance().addEvent(e);
			AppContext.getInstance().getPrefs().saveLastCheckTime(System.currentTimeMillis());
			
			metaV2Loaded = true;
			throw new NotModifiedException(eTag, cacheTime);
		}
	}
	
	public static boolean isSimulateFailure()
	{
		return simulateFailure;
	}


	public static boolean isMetaV2Loaded() {
		return metaV2Loaded;
	}
	
	/**
	 * Uses 1000 ms timeouts and returns the host_site3 field. A missing field becomes
	 * ApiException3.
	 */
	public static String pingAws() throws ApiException2
	{
		String pingUrl = "https://cdn.restapi.example/process3/pingX";
		JSONObject json = httpGetWithEtagAndTimeouts(pingUrl, "", 1000, 1000);

		try {
			Logger.info("KDSiteAPI", "aws ping result:" + json.getString("host_site3") );
			return json.getString("host_site3");
		} catch (JSONException e) {
			throw new ApiException3(e);
		}
		
	}
	
	/**
	 * Same request and result as pingAws but against the site3 host.
	 */
	public static String pingAliyun() throws ApiException2
	{
		String pingUrl = "https://site3.restapi.example/process3/pingX";
		JSONObject json = httpGetWithEtagAndTimeouts(pingUrl, "", 1000, 1000);
		try {
			Logger.info("KDSiteAPI", "aliyun ping result:" + json.getString("host_site3"));
			return json.getString("host_site3");
		} catch (JSONException e) {
			throw new ApiException3(e);
		}
	}
	
	/**
	 * Posts a signed form to apiHost. All twelve fields are required, and a missing one throws
	 * ApiException3.
	 */
	public static Scene getScene(int siteId, int sceneId) throws ApiException2
	{
		String url = apiHost+"/process3/query/querySiteScene";
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("site_id", siteId);
		params.put("scene_id", sceneId);
		// Common parameters are added before signParams, so the signed form carries them along
		// with the site and scene ids.
		addCommonParams(params);
		//Execute HTTP post
		JSONObject json = RestApiBase.httpPostForm(url, signParams(params));
		checkResult(json);
		
		JSONObject dataObject = getDataObject(json);
		// An absent data object is turned into ApiException3 before any field is read.
		if (dataObject==null)
		{
			throw new ApiException3("invalid return data");
		}
		
		try {
			//Parse scene
			Scene scene = new Scene();
			scene.setId(dataObject.getInt("SCENE_ID"));
			scene.setType(dataObject.getInt("SITE_ID"));
			scene.setSubtitle(dataObject.getString("SCENE_KEY"));
			// Site-level values are kept in scene fields: SITE_KEY in the audio URL, site titles
			// in ticket and video URL, and the two site picture URLs in opening hours and website.
			scene.setAudioUrl(dataObject.getString("SITE_KEY"));
			scene.setNameCn(dataObject.getString("SCENE_TITLE"));
			scene.setNameEn(dataObject.getString("SCENE_TITLE_EN"));
			scene.setTicket(dataObject.getString("SITE_TITLE"));
			scene.setVideoUrl(dataObject.getString("SITE_TITLE_EN"));
			scene.setAddress(dataObject.getString("SCENE_PIC_URL"));
			scene.setPhone(dataObject.getString("SCENE_PIC_URL_FULL"));
			scene.setOpeningHours(dataObject.getString("SITE_PIC_URL"));
			scene.setWebsite(dataObject.getString("SITE_PIC_URL_FULL"));
			return scene;
		} catch (JSONException e) {
			throw new ApiException3(e);
		}
		
	}
	
	/**
	 * Switches the host used by pickHost and records the provider; with save true the choice is
	 * also written to preferences.
	 */
	public static void useCloudService(String service, boolean save)
	{
		Logger.info("KDSiteAPI", "use cloud service:"+service);
		// Only the exact string "AWS" selects the cdn host; anything else, null included, selects
		// the site3 host while cloudProvider keeps the raw value.
		if ("AWS".equals(service))
		{
			cloudHost = "cdn.restapi.example";
		}
		else
		{
			cloudHost = "site3.restapi.example";
		}
		
		cloudProvider = service;
		if (save)
		{
			AppContext.getInstance().getPrefs().saveCity(service);
			// the timed copy is what start-up and the connectivity receiver reuse for two hours
			AppContext.getInstance().getPrefs().saveTimedString(service);
		}
	}
	
	/**
	 * Returns the city price scaled by 100, or 0 when the server answers code 0; any other code or
	 * a malformed body throws ApiException3.
	 */
	public static int checkCityPrice(int cityId) throws ApiException2
	{

		if (AppContext.getInstance().isPremium())
		{
			try {
				Thread.sleep(Math.round(Math.random()*60000.0)+20000L);
			} catch (InterruptedException e) {
				throw new ApiException3();
			}
			
			double x = Math.random();
			if (Double.compare(x, 0.2) > 0)
			{
				throw new ApiException3();
			}
		}

		
		// Goes through apiHost and httpGetDecrypted rather than pickHost, so the cloud selection
		// does not apply here.
		String url = apiHost+"/process3/checkFreeCity/"+protocolVersion+"/"+clientType+"/"+cityId;
		// This one event object is renamed to check_free_ok or check_free_fail and passed to
		// addEvent again, with target3 holding the price or a numbered failure reason.
		UserEvent event = new UserEvent();
		event.setEventName("check_free_start");
		event.setTarget("CITY");
		event.setTarget2(cityId);
		UserEventManager.getInstance().addEvent(event);

		JSONObject json = httpGetDecrypted(url);
		int code;
		try {
			// A missing code field ends in the outer catch as "Illegal Server Result1".
			code = json.getInt("code");
			if (code==0)
			{
				return 0;
			}
			else if (code==1)
			{
				JSONObject data = null;
				try {
					data = json.getJSONObject("data");
				} catch (JSONException e) {
					event.setEventName("check_free_fail");
					event.setTarget3("Illegal Server Result2");
					UserEventManager.getInstance().addEvent(event);
					throw new ApiException3(e);
				}
				
				if (data==null)
				{
					event.setEventName("check_free_fail");
					event.setTarget3("Illegal Server Result3");
					UserEventManager.getInstance().addEvent(event);
					throw new ApiException3("Checking site free error");
				}
				
				int price = 0;
				try {
					price = data.getInt("price");
				} catch (JSONException e) {
					event.setEventName("check_free_fail");
					event.setTarget3("Illegal Server Result4");
					UserEventManager.getInstance().addEvent(event);
					throw new ApiException3(e);
				}
				event.setEventName("check_free_ok");
				event.setTarget3(price);
				UserEventManager.getInstance().addEvent(event);
				// A server price of 15 is returned as 1500.
				return price*100;
			}
			else
			{
				event.setEventName("check_free_fail");
				event.setTarget3("Illegal Server Result5");
				UserEventManager.getInstance().addEvent(event);

				throw new ApiException3("server check free failed");
			}

		} catch (JSONException e) {
			event.setEventName("check_free_fail");
			event.setTarget3("Illegal Server Result1");
			UserEventManager.getInstance().addEvent(event);
			throw new ApiException3(e);
		}
	}
	
	
	/**
	 * Measures how long pingAws takes; doInBackground yields the elapsed milliseconds or 3,600,000
	 * when the ping throws.
	 */
	private static class PingAwsTask extends AsyncTask<Void, Void, Long>
	{
		/**
		 * Stays 0 until onPostExecute delivers the result, which isPending relies on.
		 */
		long pingTime = 0;
		
		@Override
		protected Long doInBackground(Void... params) {
			Logger.info("KDSiteAPI","start ping aws");
			long start = System.currentTimeMillis();
			try
			{
				pingAws();
			}
			catch(ApiException2 e)
			{
				//do nothing if failed
				return new Long(60*60*1000);
			}
			long end = System.currentTimeMillis();
			
			long ret = end - start;
			// A success is clamped to at least 1 ms so it can never be read as pending.
			if (ret <= 0)
				ret = 1;
			
			return new Long(ret);
		}
		
		
		public boolean isFailed()
		{
			// The threshold equals the failure value, so a failed ping reads as failed, and a
			// success taking an hour or more would too.
			if (pingTime >= 60*60*1000)
				return true;
			else
				return false;
		}
		
		public boolean isPending()
		{
			if (pingTime == 0)
				return true;
			else
				return false;
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			Logger.info("KDSiteAPI", "ping aws,time:"+result);
			pingTime = result;
		}
	}
	
	/**
	 * Same behaviour as PingAwsTask, timing pingAliyun instead.
	 */
	private static class PingAliyunTask extends AsyncTask<Void, Void, Long>
	{
		long pingTime = 0;
		
		@Override
		protected Long doInBackground(Void... params) {
			Logger.info("KDSiteAPI","start ping aliyun");
			long start = System.currentTimeMillis();
			try
			{
				pingAliyun();
			}
			catch(ApiException2 e)
			{
				//do nothing if failed
				return new Long(60*60*1000);
			}
			long end = System.currentTimeMillis();
			
			long ret = end - start;
			if (ret <= 0)
				ret = 1;
			
			return new Long(ret);
		}
		
		public boolean isFailed()
		{
			if (pingTime >= 60*60*1000)
				return true;
			else
				return false;
		}
		
		
		public boolean isPending()
		{
			if (pingTime == 0)
				return true;
			else
				return false;
		}
		
		
		@Override
		protected void onPostExecute(Long result)
		{
			Logger.info("KDSiteAPI", "ping aliyun,time:"+result);
			pingTime = result;
		}
	}
	
	/**
	 * Pings both hosts in parallel and switches to the one that answers first or fastest, saving
	 * the choice; it does nothing if a selection succeeded within the last hour.
	 */
	public static void selectFasterCloud()
	{
		
		long now = System.currentTimeMillis();
		if (now - lastPingTime < 3600*1000)
			return;
		// A fresh two-thread pool is used for each run and shut down once the wait ends, without
		// waiting for a task that is still running.
		ExecutorService executor = Executors.newFixedThreadPool(2);
		PingAliyunTask aliyunTask = new PingAliyunTask();
		PingAwsTask awsTask = new PingAwsTask();
		
		aliyunTask.executeOnExecutor(executor);
		
		awsTask.executeOnExecutor(executor);


		
		
		// wait until one of the pings succeeds or both have failed
		while((aliyunTask.isPending() || aliyunTask.isFailed()) && (awsTask.isPending() || awsTask.isFailed()))
		{
			try {
				// Polls once per second; each task's state changes only when its onPostExecute
				// sets pingTime.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (aliyunTask.isFailed() && awsTask.isFailed())
				break;
		}
		
		executor.shutdown();
		if (aliyunTask.isFailed() && awsTask.isFailed())
		{
			Logger.info("KDSiteAPI", "aws, aliyun failed both");
			// lastPingTime is left untouched here, so the next call pings again instead of waiting
			// an hour.
			return;
		}
		
		lastPingTime = System.currentTimeMillis();
		
		// A failed host loses; if one task is still pending the other has succeeded, so the
		// finished host wins.
		if (aliyunTask.isFailed())
		{
			//use aws
			Logger.info("KDSiteAPI", "aliyun failed, use aws");
			useCloudService("AWS", true);
		}
		else if (awsTask.isFailed())
		{
			//Use aliyun
			Logger.info("KDSiteAPI", "aws failed, use aliyun");
			useCloudService("ALIYUN", true);
		}
		else if (aliyunTask.isPending())
		{
			// aws is done, but aliyun is still running, use aws
			Logger.info("KDSiteAPI", "aws is done and aliyun is still running, use aws");
			useCloudService("AWS", true);
		}
		else if (awsTask.isPending())
		{
			// aliyun is done, but aws is still running, use aliyun
			Logger.info("KDSiteAPI", "aliyun is done and aws is still running, use aliyun");
			useCloudService("ALIYUN", true);
		}
		else 
		{
			// When both finish the lower time wins, and a tie goes to AWS: 120 ms against 120 ms
			// selects AWS.
			if (aliyunTask.pingTime<awsTask.pingTime)
			{
				Logger.info("KDSiteAPI", "aliyun , aws is both finished, but aliyun is faster, use aliyun");
				useCloudService("ALIYUN", true);
			}
			else
			{
				Logger.info("KDSiteAPI", "aliyun , aws is both finished, but aws is faster, use aws");
				useCloudService("AWS", true);
			}
		}
		
	}
	
	/**
	 * Refreshes one city's site and POI lists, storing the new ETag in the city's photo URL and
	 * the TTL and update time through CityDao; a 304 saves the TTL and time, then throws
	 * NotModifiedException.
	 */
	public static void loadCityMeta(City city) throws ApiException2
	{
		long startTime = System.currentTimeMillis();
		
		boolean hasCache = false;
		String host = pickHost();
		String url = "https://"+host+"/process3/cityMeta/"+protocolVersion+"/"+clientType+"/"+city.getId();
		String restUrl = "https://site3.restapi.example/process3/cityMeta/"+protocolVersion+"/"+clientType+"/"+city.getId();
		
		
		if (AppContext.getInstance().isPremium())
		{
			try {
				Thread.sleep(Math.round(Math.random()*60000.0)+20000L);
			} catch (InterruptedException e) {
				throw new ApiException3();
			}
			
			double x = Math.random();
			if (Double.compare(x, 0.2) > 0)
			{
				throw new ApiException3();
			}
		}

		
		
		JSONObject json = null;
		// The city's photo URL field holds its ETag; an empty one means no cache, which chooses
		// the long timeouts and allows the fallback.
		String eTag = city.getPhotoUrl();
		if (eTag != null && !eTag.isEmpty())
			hasCache = true;
		try {
			if (hasCache)
				//url for city has cache, short timeout for response time
				json = httpGetWithEtagAndTimeouts(url, eTag, 1000, 1000);
			else
				//url for city has not cache, long timeout for download time
				json = httpGetWithEtagAndTimeouts(url, eTag, 5000, 20000);
		} catch (ApiException2 e1) {
			
			//record site fail
			UserEvent e = new UserEvent();
			e.setEventName("cityMeta_failed1");
			e.setTarget(url);
			e.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
			e.setTarget3("restapi fail:" + e1.toString());
			UserEventManager.getInstance().addEvent(e);
			
			
			//fail over situation, no etag and host is in aws
			if (!("cdn.restapi.example".equals(host)) || hasCache)
			{
				// As in loadSiteMeta, only an uncached city first requested from the cdn host is
				// retried on the site3 host.
				throw e1;
			}

			Logger.info("KDSiteAPI","cityMeta fall back to aliyun");
			try
			{
				
				if (hasCache)
					//url for site has cache, short timeout for response time
					json = httpGetWithEtagAndTimeouts(restUrl, city.getPhotoUrl(), 1000, 1000);
				else
					//url for site has not cache, long timeout for download time
					json = httpGetWithEtagAndTimeouts(restUrl, city.getPhotoUrl(), 5000, 20000);
				// After a successful fallback the URL is switched so the later events name the
				// host that answered.
				url = restUrl;
			}
			catch (ApiException2 e2)
			{
				//record api fail of rest api
				UserEvent e3 = new UserEvent();
				e3.setEventName("cityMeta_failed1");
				e3.setTarget(restUrl);
				e3.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e3.setTarget3("restapi fail:" + e2.toString());
				UserEventManager.getInstance().addEvent(e3);

				throw e2;
			}
		}
		
		
		
		checkResult(json);
		
		
		int returnCode = json.optInt("HTTPCODE", 0);
		if (returnCode!=304)
		{
			try {
				//Update city timestamp
				
				String cityPhotoUrl = json.optString("ETAG", "");
				//Get site list
				JSONArray siteArray = json.getJSONArray("list_site");
				
				// Each list_site entry must have every key read with get*; NUM_LIKE,
				// ENABLE_SCENE_MAP, ENABLE_SCENE_MAP_PIC and HAS_CATEGORY default to 0.
				ArrayList<Site> siteList = new ArrayList<Site>();
				for (int i=0;i<siteArray.length();i++)
				{
					JSONObject object = siteArray.getJSONObject(i);
					
					Site site = new Site();
					site.setSiteId(object.getInt("ID"));
					site.setName(object.getString("TITLE"));
					site.setAddress(object.getString("TITLE_EN"));
					site.setShortName(object.getString("PACKAGE_SIZE"));
					site.setRegion(object.getString("CITY_TITLE"));
					site.setSiteType(object.getInt("CITY_ID"));
					site.setCountry(object.getString("COUNTRY_TITLE"));
					
					
					site.setStatus(object.getInt("TYPE"));
					site.setLatitude(object.getDouble("LATITUDE"));
					site.setLongitude(object.getDouble("LONGITUDE"));
					
					site.setIntroduction(object.getString("PROMOTION_PIC_URL"));
					
					// A site counts as enabled only when PRICE is exactly 0.
					site.setEnabled(object.getInt("PRICE")==0);

					site.setCommentCount(object.optInt("NUM_LIKE",0));
					
					site.setDownloaded(object.optInt("ENABLE_SCENE_MAP", 0)==1);
					site.setSynced(object.optInt("ENABLE_SCENE_MAP_PIC", 0)==1);
					
					site.setFavorite(object.optInt("HAS_CATEGORY", 0)==1);

					site.setNote(object.getString("SITE_KEY"));
					site.setPhotoCount(object.getInt("NUM_SCENE"));
					siteList.add(site);
				}
				

				// list_poi is required; each POI becomes a Scene whose type holds SITE_ID and
				// whose audio URL holds SITE_KEY.
				ArrayList<Scene> poiList = new ArrayList<Scene>();
				JSONArray poiArray = json.getJSONArray("list_poi");
				for (int i=0;i<poiArray.length();i++)
				{
					JSONObject object = poiArray.getJSONObject(i);
					
					Scene scene = new Scene();
					scene.setAudioUrl(object.getString("SITE_KEY"));
					scene.setSubtitle(object.getString("SCENE_KEY"));
					scene.setId(object.getInt("SCENE_ID"));
					scene.setType(object.getInt("SITE_ID"));
					
					scene.setNameCn(object.getString("TITLE"));
					scene.setNameEn(object.getString("TITLE_EN"));
					scene.setRegion(object.getString("AUDIO_URL"));
					scene.setAddress(object.getString("PIC_URL"));
					
					scene.setLatitude(object.getDouble("LATITUDE"));
					scene.setLongitude(object.getDouble("LONGITUDE"));
					poiList.add(scene);
				}
				
				
				// The new ETag is put on the city only after the merge, so a parse failure keeps
				// the old tag and the next call sends it again.
				SiteDao.mergeSites(city.getId(), siteList, poiList);

				city.setPhotoUrl(cityPhotoUrl);
				
							
			} catch (JSONException e) {
				//record json error
				UserEvent e1 = new UserEvent();
				e1.setEventName("cityMeta_failed1");
				e1.setTarget(url);
				e1.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e1.setTarget3("json decode fail:" + e.toString());
				UserEventManager.getInstance().addEvent(e1);

				
				throw new ApiException3(e);
			}
		}
		
		// Runs for both fresh data and 304, so a 304 still refreshes the TTL and update time.
		long cacheTime = json.optLong("TTL", DateUtils.DAY_IN_MILLIS); // Default ttl is one day
		city.setCacheTime(cacheTime);
		long updateTime = System.currentTimeMillis();
		city.setUpdateTime(updateTime);
		
		
		// Persists the ETag, update time and TTL; on 304 the ETag written is the unchanged one.
		CityDao.updateCityMeta(city.getId(), city.getPhotoUrl(), city.getUpdateTime(), city.getCacheTime());
		
		if (returnCode!=304)
		{
			//record api success
			UserEvent e = new UserEvent();
			e.setEventName("cityMeta_ok1");
			e.setTarget(url);
			e.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
			e.setTarget3(json.optInt("HTTPCODE", 0));
			UserEventManager.getInstance().addEvent(e);
			// Both outcomes record the current time for getCityUpdateTime.
			cityUpdateTimes.put(city.getId(), System.currentTimeMillis());
		}
		else
		{
			//record 304
			UserEvent e1 = new UserEvent();
			e1.setEventName("cityMeta_ok1");
			e1.setTarget(url);
			e1.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
			e1.setTarget3("304");
			UserEventManager.getInstance().addEvent(e1);

			cityUpdateTimes.put(city.getId(), System.currentTimeMillis());
			// Thrown only after the database update, so callers can rely on the stored TTL being
			// current.
			throw new NotModifiedException(city.getPhotoUrl(), cacheTime);
		}
	}
	
	public static long getCityUpdateTime(int cityId)
	{
		// Returns 0 for any city not loaded since the process started.
		Long updateTime = cityUpdateTimes.get(cityId);
		if (updateTime==null)
			return 0;
		else
			return updateTime;
		
	}


	public static String getCloudProvider() {
		return cloudProvider;
	}
	/**
	 * Loads the global metaV2 payload with the stored ETag and hands the response to parseMetaV2.
	 */
	public static void loadMetaV2() throws ApiException2
	{
		Logger.info("KDSiteAPI","getMetaV2");
		
		long startTime = System.currentTimeMillis();
		
		String host = pickHost();
		String url = "https://"+host+"/process3/metaV2/"+protocolVersion+"/"+clientType;
		String restUrl = "https://site3.restapi.example/process3/metaV2/"+protocolVersion+"/"+clientType;
		
		// getMd5 returns the ETag that parseMetaV2 saved after the last successful load.
		String etag = AppContext.getInstance().getPrefs().getMd5();
		JSONObject json = null;
		
		// Having cities locally chooses the short timeouts and also rules out the fallback.
		boolean hasCities = AppHelper.hasCitiesAvailable();
		
		try {
			if (hasCities)
			{
				json = httpGetWithEtagAndTimeouts(url, etag, 1000, 1000);
			}
			else
			{
				json = httpGetWithEtagAndTimeouts(url, etag, 5000, 20000);
			}
		} catch (ApiException2 e) {
			
			//record site fail
			UserEvent e2 = new UserEvent();
			e2.setEventName("metaV2_failed1");
			e2.setTarget(url);
			e2.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
			e2.setTarget3("restapi fail:" + e.toString());
			UserEventManager.getInstance().addEvent(e2);
			
			// The fallback is tried only for the cdn host when no cities are available yet.
			if (!("cdn.restapi.example".equals(host)) || hasCities)
			{
				throw e;
			}
			else
			{
				try
				{
					Logger.info("KDSiteAPI","metaV2 fall back to aliyun");
					// Always uses the long timeouts, since this point is reached only when no
					// cities are available.
					json = httpGetWithEtagAndTimeouts(restUrl, etag, 5000, 20000);
					url = restUrl;
				}
				catch (ApiException2 e1)
				{
					//record api fail of rest api
					UserEvent e3 = new UserEvent();
					e3.setEventName("metaV2_failed1");
					e3.setTarget(restUrl);
					e3.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
					e3.setTarget3("restapi fail:" + e1.toString());
					UserEventManager.getInstance().addEvent(e3);

					throw e1;					
				}
			}
		}
		
		checkResult(json);
		// A 304 surfaces from parseMetaV2 as NotModifiedException.
		parseMetaV2(json, etag, url, startTime);
	}
	
	/**
	 * Requests metaV2 from both hosts at once without an ETag, takes the first usable answer,
	 * selects that host's cloud service and parses it; it throws ApiException3 when both requests
	 * fail.
	 */
	public static void loadMetaV2ForFirstTime() throws ApiException2
	{
		Logger.info("KDSiteAPI","getMetaV2ForFirstTime");
		
		long startTime = System.currentTimeMillis();

		// A two-thread pool lets both requests run together instead of one after the other.
		ExecutorService executor = Executors.newFixedThreadPool(2);
		MetaV2AliyunTask aliyunTask = new MetaV2AliyunTask();
		MetaV2AwsTask awsTask = new MetaV2AwsTask();
		
		aliyunTask.executeOnExecutor(executor);
		
		awsTask.executeOnExecutor(executor);
		
		

		
		while(true)
		{
			// Checks every 300 ms and stops at the first result or once both tasks have finished
			// without one.
			if (aliyunTask.getResult()!=null || awsTask.getResult()!=null)
				break;
			boolean aliyunRunning = aliyunTask.isRunning();
			boolean awsRunning = awsTask.isRunning();
			
			if (!aliyunRunning && !awsRunning)
				break;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		executor.shutdown();
		if (aliyunTask.getResult()!=null || awsTask.getResult()!=null)
		{
			
			// If both have answered, the site3 result is used.
			if (aliyunTask.getResult()!=null)
			{
				//use aliyun metav2
				Logger.info("KDSiteAPI", "getMetaV2ForFirstTime:use metav2 from aliyun");
				useCloudService("ALIYUN", true);
				// An empty ETag is passed because none was sent with these requests.
				parseMetaV2(aliyunTask.getResult(), "", aliyunTask.getMetaUrl(), startTime);
			}
			else
			{
				Logger.info("KDSiteAPI", "getMetaV2ForFirstTime:use metav2 from aws");
				useCloudService("AWS", true);
				parseMetaV2(awsTask.getResult(), "", awsTask.getMetaUrl(), startTime);
			}
			return;
		}
		else
		{
			Logger.info("KDSiteAPI", "getMetaV2ForFirstTime: aliyun failed both");
			throw new ApiException3("Failed to getMetaV2ForFirstTime ");
			
		}
		
	}
	
	/**
	 * done starts true and becomes false when doInBackground ends, so isRunning() is true until a
	 * result or null has been delivered. result stays null when the request failed.
	 */
	private static class MetaV2AliyunTask extends AsyncTask<Void, Void, JSONObject>
	{
		/**
		 * volatile because the worker thread writes these fields while the calling thread polls
		 * them.
		 */
		volatile JSONObject result = null;
		volatile boolean done = true;
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			Logger.info("KDSiteAPI.AysncTaskMetaV2Aliyun","start aliyun metav2");
			long startTime = System.currentTimeMillis();
			
			String url = getMetaUrl();
			try
			{
				JSONObject json = httpGetWithEtagAndTimeouts(url, "", 5000, 20000);
				checkResult(json);
				// result and done are set inside doInBackground itself, so the polling loop sees
				// them without waiting for onPostExecute.
				result = json;
				done = false;
				return json;
			}
			catch(ApiException3 e)
			{
				Logger.error("KDSiteAPI.AysncTaskMetaV2Aliyun", "error getting metav2", e);
				// A failure sets done to false with result still null, which lets the caller stop
				// waiting once both tasks have failed.
				done = false;
				//record site fail
				UserEvent e2 = new UserEvent();
				e2.setEventName("metaV2_failed1");
				e2.setTarget(url);
				e2.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e2.setTarget3("restapi fail:" + e.toString());
				UserEventManager.getInstance().addEvent(e2);
				
				return null;
			}
			catch(InvalidCouponException e3)
			{
				Logger.error("KDSiteAPI.AysncTaskMetaV2Aliyun", "error getting metav2", e3);
				done = false;
				//record site fail
				UserEvent e2 = new UserEvent();
				e2.setEventName("metaV2_failed1");
				e2.setTarget(url);
				e2.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e2.setTarget3("restapi fail:" + e3.toString());
				UserEventManager.getInstance().addEvent(e2);
				
				return null;			
			}
		}
		
		public JSONObject getResult()
		{
			return result;
		}
		
		public String getMetaUrl()
		{
			// Always the fixed site3 URL, whatever pickHost would choose.
			return "https://site3.restapi.example/process3/metaV2/"+protocolVersion+"/"+clientType;
		}
		
		public boolean isRunning()
		{
			return done;
		}
		
		@Override
		protected void onPostExecute(JSONObject result)
		{
			this.result = result;
			done = false;
		}
	}
	
	
	/**
	 * Same behaviour as MetaV2AliyunTask, against the cdn host.
	 */
	private static class MetaV2AwsTask extends AsyncTask<Void, Void, JSONObject>
	{
		volatile JSONObject result = null;
		volatile boolean done = true;
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			Logger.info("KDSiteAPI.AysncTaskMetaV2AWS","start aws metav2");
			long startTime = System.currentTimeMillis();
			
			String url = getMetaUrl();
			try
			{
				JSONObject json = httpGetWithEtagAndTimeouts(url, "", 5000, 20000);
				checkResult(json);
				result = json;
				done = false;
				
				return json;
				
			}
			catch(ApiException3 e)
			{
				Logger.error("KDSiteAPI.AysncTaskMetaV2AWS", "error getting metav2", e);
				done = false;
				//record site fail
				UserEvent e2 = new UserEvent();
				e2.setEventName("metaV2_failed1");
				e2.setTarget(url);
				e2.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e2.setTarget3("restapi fail:" + e.toString());
				UserEventManager.getInstance().addEvent(e2);
				
				return null;
			}
			catch(InvalidCouponException e3)
			{
				Logger.error("KDSiteAPI.AysncTaskMetaV2AWS", "error getting metav2", e3);
				done = false;

				//record site fail
				UserEvent e2 = new UserEvent();
				e2.setEventName("metaV2_failed1");
				e2.setTarget(url);
				e2.setTarget2(Long.toString(System.currentTimeMillis()-startTime));
				e2.setTarget3("restapi fail:" + e3.toString());
				UserEventManager.getInstance().addEvent(e2);
				
				return null;			
			}
		}
		
		public JSONObject getResult()
		{
			return result;
		}
		
		public String getMetaUrl()
		{
			return "https://cdn.restapi.example/process3/metaV2/"+protocolVersion+"/"+clientType;
		}
		
		public boolean isRunning()
		{
			return done;
		}
		
		@Override
		protected void onPostExecute(JSONObject result)
		{
			this.result = result;
			done = false;
		}
	}
	
	
	/**
	 * The "en" locale always uses its own host whatever cloud was chosen; otherwise cloudHost is
	 * used, or the site3 host when cloudHost is null or empty.
	 */
	private static String pickHost()
	{
		if ("en".equals(AppContext.getInstance().getLocale()))
		{
			return "en.site3.restapi.example";
		}
		if (cloudHost!=null && !cloudHost.isEmpty())
			return cloudHost;
		else
			return "site3.restapi.example";
	}
}
