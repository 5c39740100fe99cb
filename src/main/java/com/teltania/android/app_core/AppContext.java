/*
 * Holds one process-wide object that keeps the application, preferences, database helper, data
 * cache, current user and a table of numbered feature flags. initialize must run first, because it
 * builds the preferences object that most getters and setters reach through getPrefs; before that,
 * getPrefs returns null. Many values (premium, scale, session count, total time, unlocked and
 * registered states) are loaded from preferences on first read and written back on set, with the
 * field acting as an in-memory cache. release closes the database, stops the location tracker and
 * clears the singleton, so the next getInstance builds a fresh, uninitialized object.
 */
package com.teltania.android.app_core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.teltania.android.app_core.cache.DataCache;
import com.teltania.android.app_core.database.DatabaseHelper;
import com.teltania.android.app_core.download.SiteDownloadManager;
import com.teltania.android.app_core.list.ItemList;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.site.activity.CitySearchActivity;
import com.teltania.android.app_core.location.LocationTracker;
import com.teltania.android.app_core.task.GoogleTtsCheckTask;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.AppMarketHelper;
import com.teltania.android.app_core.util.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Singleton object holding references to the application, preferences, database and other app-wide resources.
 * This class should be initialized with the KDApplication instance.
 */
public class AppContext {
	/**
	 * Created by getInstance when absent, adopted by initialize if still unset, and cleared by
	 * release.
	 */
	private static AppContext instance=null;
	
	private DatabaseHelper dbHelper=null;
	private User user;
	private DataCache dispatcher;
	private String versionName="N/A";
	
	private KDApplication app=null;
	
	/**
	 * Numbered switches changed only through setFlag and clearFlag; a number never put here reads
	 * as false in isFlagSet.
	 */
	private Hashtable<Integer, Boolean> flags=new Hashtable<Integer,Boolean>();
	
	private String shareText=null;
	private long shareTime=0;
	
	private boolean booted=false;
	/**
	 * Returns what the preferences' first-time check gave during initialize, or whatever
	 * setFirstLaunch stored since.
	 */
	public boolean isFirstLaunch() {
		return booted;
	}
	public void setFirstLaunch(boolean b) {
		booted=b;
	}
	
	/**
	 * Null means not read yet; the first isPremium call fills it from the preferences' logged-in
	 * value, and setPremium writes both the field and that preference.
	 */
	private Boolean premium=null;
	public boolean isPremium() {
		if(premium==null) { // loaded from preferences on first query
			premium=getPrefs().isLoggedIn();
		}
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
		getPrefs().setLoggedIn(this.premium);
	}

	private boolean specialMode=false;
	public boolean isSpecialMode() {
		return specialMode;
	}
	public void setSpecialMode(boolean specialMode) {
		this.specialMode = specialMode;
	}

	/** Screenshot mode (store pictures): the scene page shortens titles and hides authors. */
	private boolean screenshotMode=false;
	public boolean isScreenshotMode() {
		return screenshotMode;
	}
	public void setScreenshotMode(boolean screenshotMode) {
		this.screenshotMode = screenshotMode;
	}

	private boolean pendingSync = false;
	public boolean isPendingSync() {
		return pendingSync;
	}
	public void setPendingSync(boolean pendingSync) {
		this.pendingSync = pendingSync;
	}
	
	/**
	 * Honoured only under the package name "com.teltania.android"; under any other package
	 * isOfficialPackage returns false whatever was set.
	 */
	private boolean officialPackage=false;
	public boolean isOfficialPackage() {
		boolean ret=false;
		
		if("com.teltania.android".equals(this.getApp().getPackageName()))
			ret=officialPackage;
		return ret;
	}
	public void setOfficialPackage(boolean officialPackage) {
		this.officialPackage = officialPackage;
	}
	
	public AppContext() {
		new Hashtable<>();
		new ArrayList<>();
		new Hashtable<>();
	}
	/**
	 * Creates an empty instance when none exists; such an instance has no preferences, database or
	 * display until initialize runs on it.
	 */
	public static AppContext getInstance() {
		if(instance==null) {
			instance=new AppContext();
		}
		
		return instance;
	}

	private AppPreferences prefs=null;
	/**
	 * Order matters here: prefs must exist before the first-time check, the user load and the
	 * launch-count read below, and display is cached because getDisplayMetrics uses it without a
	 * null check.
	 */
	public void initialize(KDApplication a) {
		app=a;
		Logger.log("TeltaNiaApp","onCreate, app:"+a.getPackageName()+",pid:"+android.os.Process.myPid());
		if(instance==null) {
			instance=this;
		} 
		
		dispatcher=new DataCache();

		prefs=new AppPreferences(app);

		try {
			// Stores the numeric versionCode as text, not the version name; if the package lookup
			// fails the field keeps "N/A".
			versionName = Integer.toString(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException ex) {
			versionName = "N/A";
		}
		
		if(display==null) {
			display = ((WindowManager)app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		
		booted = getPrefs().isFirstTime();
		// On a first run, clears the first-time marker and records the current time in
		// preferences.
		if(booted) {
			getPrefs().markFirstTimeDone();
			getPrefs().saveCurrentTime();
		}
		user=getPrefs().getUser();
		
		dbHelper = new DatabaseHelper(app);
        
        MobclickAgent.enableEncrypt(true);
        MobclickAgent.setScenarioType(getApp(), MobclickAgent.EScenarioType.E_UM_NORMAL);
        
        // Speech is initialised only when flag 8 is set; flags start empty, so without an earlier
        // setFlag(8) on this instance this is skipped.
        if(this.isFlagSet(8)) {
        	 app.initSpeech();
        }
        
        idleSyncManager = new LocationTracker();
        idleSyncManager.requestSingleLowPowerUpdate();
        
        launchCount = getPrefs().getStatusInt();
		
		// Starts app-wide managers and pushes queued uploads; point statements are enqueued only
		// when the store reports something pending.
		PrivateMessageManager.getInstance();
		
		PostHelper.removeUploadedPosts();
		
		UserEventManager.getInstance().uploadPending();
		
		if(PointStatementStore.getInstance().hasPending()) {
			PointStatementStore.getInstance().enqueueUploadWork();
		}
		
		SiteDownloadManager.getInstance().synchronizeDownloads();
	}
	

	/**
	 * Uploads pending user events before the database is closed, then drops the tracker, the app
	 * and the singleton.
	 */
	void release() {
		UserEventManager.getInstance().uploadPending();
		
		if(dbHelper!=null)
			dbHelper.close();
		if(idleSyncManager!=null)
			idleSyncManager.stopIfRunning();
		idleSyncManager=null;
		app=null;
		instance=null;
	}
	
	private int launchCount=0;
	public int getLaunchCount() {
		return launchCount;
	}
	/**
	 * Negative values are clamped to 0 before being stored, so setLaunchCount(-3) stores the same
	 * as setLaunchCount(0).
	 */
	public void setLaunchCount(int i) {
		this.launchCount =i<0?0:i;
		getPrefs().saveIntFKJDA(launchCount);
	}
	
	public void setCityFilter(CitySearchActivity.SearchResult sr) {
		
	}
	
	public KDApplication getApp() {
		return app;
	}
	
	public DataCache getDispatcher() {
		return dispatcher;
	}

	ItemList tagSet=null;
	/**
	 * Built once and cached until clearTagSetCache. When flag 13 is unset, or the stored JSON is
	 * empty or fails to parse, the result is an empty list rather than null. Each name in the
	 * stored ignore set is dismissed from the parsed list.
	 */
	public ItemList getTagSet() {
		if(tagSet == null) {
			if(AppContext.getInstance().isFlagSet(13)) {
				String tags = getPrefs().getStringDsfi();
				Set<String> ignore = getPrefs().getStringSet2();
				if(TextUtils.isEmpty(tags)) {
					tagSet = ItemList.empty();
				} else {
					try {
						JSONArray arr = new JSONArray(tags);
						tagSet = ItemList.fromJson(arr);
						
						if(ignore!=null) {
							for(String o : ignore)
								tagSet.dismiss(o);
						}
					} catch (JSONException e) {
						tagSet = ItemList.empty();
					}
				}
			} else {
				tagSet=ItemList.empty();
			}
		}
		return tagSet;
	}

	private float scale=0.0f;
	/**
	 * Zero or less means not loaded, so the stored value is read again on each call until it is
	 * positive; setScale ignores non-positive values, so a bad scale never replaces a stored one.
	 */
	public float getScale() {
		if(scale<=0.0f) {
			scale=getPrefs().getFloatB();
		}
		return scale;
	}
	public void setScale(float scale) {
		if(scale>0.0f) {
			this.scale=scale;
			getPrefs().saveFloatFDASFDSFSDF(scale);
		}
	}
	
	public String getVersionName() {
		return versionName;
	}

	private boolean notifyEnabled=true;
	public boolean isNotifyEnabled() {
		return this.notifyEnabled;
	}
	public void setNotifyEnabled(boolean b) {
		notifyEnabled=b;
	}
	
	private LocationTracker idleSyncManager=null;
	
	
	/**
	 * Adds one to the stored counter and caches the result for getSessionCount; for example, a
	 * stored 10 becomes 11, which passes the more-than-10 test in shouldShowRating.
	 */
	public void incrementLaunchCount() {
		int count=getPrefs().getMetaVersion()+1;
		getPrefs().saveMetaVersion(count);
		this.sessionCount = count;
	}
	private int sessionCount=-1;
	private int getSessionCount() {
		if(sessionCount<0)
			sessionCount=getPrefs().getMetaVersion();
		return sessionCount;
	}
	
	/**
	 * 0 and 1 answer directly; any other value (initially -1) loads the stored state and caches
	 * it, and only a stored 1 counts as unlocked.
	 */
	private boolean isUnlocked() {
		if(this.unlockedState==0) return false;
		if(this.unlockedState==1) return true;
		
		unlockedState=getPrefs().getLaunchCount();
		return unlockedState==1;
	}
	
	private Object lock=new String("dboprlock");
	
	public Object getLock() {
		synchronized (this) {
			return lock;
		}
	}
	
	/**
	 * Type 0 asks for a writable database, any other value for a readable one; returns null before
	 * initialize has created the helper.
	 */
	public SQLiteDatabase getDatabase(int type) {
		if(dbHelper==null) {
			return null;
		}
		
		if(type==0)
			return dbHelper.getWritableDatabase();
		else
			return dbHelper.getReadableDatabase();
		
	}
	public DisplayMetrics getDisplayMetrics(){
		DisplayMetrics dis = new DisplayMetrics();
		display.getMetrics(dis);
		return dis;
	}
	
	private Display display;
	public LocationTracker getSyncManager() {
		return idleSyncManager;
	}
	public AppPreferences getPrefs() {
		return prefs;
	}
	
	private String locale="cn";
	public String getLocale() {
		return locale;
	}
	
	// -1: not loaded yet, 0: locked, 1: unlocked
	private int unlockedState=-1;
	private long totalTime= -1;
	public void markUnlocked() {
		unlockedState=1;
		getPrefs().markLaunched();
	}

	/**
	 * Ignores values under 1; otherwise adds to the lazily loaded stored total and writes the sum
	 * back. For example, stored 550 plus 60 becomes 610, which passes the more-than-600 test in
	 * shouldShowRating.
	 */
	public void addTotalTime(long t) {
		if(t<1)
			return ; 
		long v=getTotalTime() + t;
		
		getPrefs().saveLongFDFAIECF(v);
		totalTime=v;
	}
	private long getTotalTime() {
		if(totalTime<0) {
			totalTime=getPrefs().getLongB();
		}
		return totalTime;
	}
	
	public User getUser() {
		return user;
	}
	
	public void setUser(User u) {
		if(u!=null) {
			this.user=u;
			user.saveToStorage();
		} else {
			user=null;
		}
		
		getPrefs().saveUser(user);
		
		setCachedShareText(null);
	}
	// -1: not loaded yet, 0: disabled, 1: enabled
	private int registered =-1;
	
	/**
	 * Kept as -1 (not loaded), 0 or 1 and mirrored to the user-tracking preference.
	 */
	public void setRegistered(boolean c) {
		if(c)
			registered=1;
		else
			registered=0;
		
		getPrefs().setUserTrackingEnabled(c);
	}
	public boolean isRegistered() {
		if(registered<0) {
			if(getPrefs().isUserTrackingEnabled())
				registered=1;
			else
				registered=0;
		}
		return registered==1;
	}

	
	private void setQueryFlag(boolean b) {
		queryFlag= b?1:0;
	}
	private int queryFlag=-1;
	
	/**
	 * Returns the cached answer when known. Otherwise it starts one background check, marks the
	 * field -2 so repeat calls return false without starting another, and returns false; the
	 * listener later stores 1 or 0, so only calls made after the check finishes can return true.
	 */
	public boolean loadQueryFlag() {
		if (queryFlag == 1)
			return true;
		if (queryFlag == 0)
			return false;
		if (queryFlag == -2) {
			return false;
		}
		queryFlag = -2; // loading
		GoogleTtsCheckTask.start(new GoogleTtsCheckTask.TtsCheckListener() {

			@Override
			public void onResult(boolean available) {
				if (available)
					AppContext.getInstance().setQueryFlag(true);
				else
					AppContext.getInstance().setQueryFlag(false);
			}
		});

		return false;
	}
	
	/**
	 * The stored list holds comma-separated ids with the latest first, and that first entry is
	 * skipped: "5,3,9" yields [3,9], and a single entry yields an empty array. Entries that fail
	 * to parse become 0.
	 */
	public int[] getRecentPages() {
		int[] pages;
		String str = getPrefs().getStringFicka();
		if(TextUtils.isEmpty(str))
			pages=new int[0];
		else {
			String[] array = str.split(",");
			if(array==null|| array.length<=1)
				pages=new int[0];
			else {
				pages=new int[array.length-1];
				for(int i=1; i<array.length; i++) {
					try {
						pages[i-1]=Integer.parseInt(array[i]);
					} catch (Exception e) {
						pages[i-1]=0;
					}
				}
			}
		}
		
		return pages;
	}
	
	/**
	 * Puts id first, then appends the first 8 stored entries that parse and differ from id, so
	 * "3,5,7" with id 5 becomes "5,3,7". Ids of 0 or less are ignored.
	 */
	public void recordRecentPage(int id) {
		if(id<=0)
			return ;
		String str = getPrefs().getStringFicka();
		if(TextUtils.isEmpty(str))
			str= "" + id;
		else {
			String[] array = str.split(",");
			str= "" + id;
			for(int i=0; i<array.length && i<8; ++i) {
				try {
					int go = Integer.parseInt(array[i]);
					if(go!=id) {
						str = str+ ","+ array[i];
					}
				} catch (Exception e) {
					// skip malformed entries
				}
			}
		}
		getPrefs().saveStringFicka(str);
	}
	
	public void putSetting(int code, String value) {
		getPrefs().saveCityWithId( code, value);
	}
	
	/**
	 * True only when flag 11 is set, the app is not unlocked, a market is detected and the stored
	 * start time is not in the future; then it needs a total time over 600 or more than 10
	 * sessions.
	 */
	public boolean shouldShowRating() {
		if(!getInstance().isFlagSet(11))
			return false;
		
		if(isUnlocked())
			return false;
		if(!AppMarketHelper.detectAvailableMarket())
			return false;
		
		long now=System.currentTimeMillis();
		if(this.getStartTime()>now)
			return false;
		
		if(this.getTotalTime()>600+0 || this.getSessionCount()>10+0)
			return true;
		
		return false;
	}
	private long startTime=-1;
	/**
	 * Loaded from the expire-time preference whenever the field is zero or less.
	 */
	private long getStartTime() {
		if(startTime<=0)
			startTime = getPrefs().getExpireTime();
		return startTime;
	}
	public void setStartTime(long time) {
		startTime=time;
		getPrefs().saveExpireTime(time);
	}
	
	/**
	 * An empty or null text resets the timestamp to 0, so the text is dropped together with its
	 * age.
	 */
	public void setCachedShareText(String s) {
		shareText=s;
		if(TextUtils.isEmpty(s)) {
			shareTime=0;
		} else {
			shareTime = System.currentTimeMillis();
		}
	}
	/**
	 * Returns null once more than two hours have passed since setCachedShareText; setUser clears
	 * the text on every user change.
	 */
	public String getCachedShareText() {
		//only shared within 2 hours
		if(System.currentTimeMillis()-shareTime>2*60*60*1000) {
			return null;
		}
		return shareText;
	}
	
	public void clearTagSetCache() {
		tagSet = null;
	}
	
	/**
	 * setUser(null) also clears the cached share text; the local broadcast is sent after the user
	 * and counters are reset.
	 */
	public void logout() {
		setUser(null);
		setLaunchCount(0);
		getPrefs().saveTimedPair(0, 0L);
		getDispatcher().clearIndexById();
		
		LocalBroadcastManager.getInstance(AppContext.getInstance().getApp()).sendBroadcast(
				new Intent("ACTION_REPORT_UNREAD_MESSAGE_COUNT_UPDATED"));
	}
	
	public String getAuthToken() {
		return getPrefs().getCity();
	}
	
	void clearFlag(int flag) {
		flags.put(flag, Boolean.FALSE);
	}
	
	void setFlag(int flag) {
		flags.put(flag, Boolean.TRUE);
	}
	
	public boolean isFlagSet(int flag) {
		Boolean b=flags.get(flag);
		if(b!=null)
			return b;
		else
			return false;
	}
}
