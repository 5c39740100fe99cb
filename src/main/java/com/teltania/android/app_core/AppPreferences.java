/*
 * Wraps one private SharedPreferences file with typed getters and setters over fixed keys, each
 * getter supplying its own default. Writes use apply, except clearPurchases, which commits
 * synchronously. Several keys are shared between methods: saveLatLng and saveCommercialData write
 * the same pair read by getStringDsfi and getStringDsfiDjs, saveUser also writes the channel key,
 * and the cloud service name is kept in a field beside its stored copy. The timed pair and the
 * user record are stored encrypted, the pair with a digest stored next to it.
 */
package com.teltania.android.app_core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.util.Crypto;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
	private Application application = null;

	AppPreferences(Application app) {
		application = app;
	}

	/**
	 * Looked up on each call; the framework hands back the same instance for one name, so edits
	 * made through any method here share it.
	 */
	SharedPreferences getPrefs() {
		return application.getSharedPreferences("com.teltania.android",
				Context.MODE_PRIVATE);
	}


    /**
     * 记录当前时间
     */
    public void saveCurrentTime() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("FDAICKFSIFESAFSAEFAS", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * AppInitTask compares this against the current time to decide its weekly meta refresh; an
     * unset value reads 0.
     */
    public void saveLastCheckTime(long time) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("FSAIFDJAFDSAFISAFJSEFSEAF", time);
        editor.apply();
    }

    public long getLastCheckTime() {
        long ret = getPrefs().getLong("FSAIFDJAFDSAFISAFJSEFSEAF", 0L);
        return ret;
    }

	/**
	 * 记录登录状态
	 *
	 * @param isLogin
	 */
	public void setLoggedIn(boolean isLogin) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("CIFEASDKFSAIFFDASFDSA", isLogin);
		editor.apply();
	}

	public boolean isLoggedIn() {
		boolean ret = getPrefs().getBoolean("CIFEASDKFSAIFFDASFDSA", false);
		return ret;
	}

	/**
	 * Reads true until markFirstTimeDone writes false.
	 */
	public boolean isFirstTime() {
		boolean ret = getPrefs().getBoolean("FIRST_TIME", true);
		return ret;
	}

	/**
	 * Defaults to true, and markFirstTimeDone also writes true, so no method in this class makes
	 * it read false.
	 */
	public boolean isSpecialFlagSet() {
		boolean ret = getPrefs().getBoolean("SD", true);
		return ret;
	}

	public void markFirstTimeDone() {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("FIRST_TIME", false);
		editor.putBoolean("SD", true);
		editor.apply();
	}
	
	/**
	 * Shares its key with saveLatLng's latitude and saveCommercialData's data, so it returns
	 * whichever was written last, or empty when unset.
	 */
	public String getStringDsfi() {
		return getPrefs().getString("DSFIESAFDKFEAFESAFESA","");
	}

	public String getStringDsfiDjs() {
		return getPrefs().getString("DSFIESAFDKFEAFESAFESADJS","");
	}


	public void saveStringSet(Set<String> stringSet) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putStringSet("DSFIESAFDKFEAFEDSDSAFESADJS", stringSet);
		editor.apply();
	}

	/**
	 * Returns null when nothing has been saved under this key.
	 */
	public Set<String> getStringSet2() {
		return getPrefs().getStringSet("DSFIESAFDKFEAFEDSDSAFESADJS",null);
	}
	
    public void saveStringFicka(String str) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("FICKAFFCKVAFE", str);
        editor.apply();
    }

    public String getStringFicka() {
        return getPrefs().getString("FICKAFFCKVAFE","");
    }
	
    public void saveStringFjda(String str) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("FJDASFUESJAHGSIAFESA", str);
        editor.apply();
    }

    public String getStringFjda() {
        return getPrefs().getString("FJDASFUESJAHGSIAFESA","");
    }

    /**
     * commit writes to disk before returning; AppInitTask calls this right after migrating the
     * '/'-separated ids, so they are not migrated twice.
     */
    public void clearPurchases() {
    	   SharedPreferences.Editor editor = getPrefs().edit();
           editor.putString("FIFEACIFEA", "");
           editor.commit();
    }
    
    public String getPurchases() {
		return getPrefs().getString("FIFEACIFEA","");
	}
	
	
    
	/**
	 * Overwrites the same two keys that saveCommercialData uses.
	 */
	public void saveLatLng(String lat, String lng) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("DSFIESAFDKFEAFESAFESA", lat);
		editor.putString("DSFIESAFDKFEAFESAFESADJS", lng);
		editor.apply();
	}
	
	public void saveIntFKJDA(int d) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("FDAFKJDAFUFDAFEC", d);
		editor.apply();
	}
	
	public int getStatusInt() {
		return getPrefs().getInt("FDAFKJDAFUFDAFEC", 0);
	}
	
	
	/**
	 * Also updates the in-memory copy, so getCachedCloudService sees the new value without
	 * rereading.
	 */
	public void saveCity(String city) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("FJDAIJEFISAFESFAHG", city);
		editor.apply();
        cachedCloudService = city;
	}

    /**
     * Null means not yet loaded; since a missing stored value also leaves it null, storage is
     * reread on each call until something is saved.
     */
    String cachedCloudService = null;

	public String getCachedCloudService() {
        if(cachedCloudService == null) {
            cachedCloudService = getPrefs().getString("FJDAIJEFISAFESFAHG", null);
        }
        return cachedCloudService;
	}

	public void saveCityWithId(int id,String city) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("FIFFFI3FSAF", id);
		editor.putString("CITY", city);
		editor.apply();
	}
	
	public int getStatusIntB() {
		return getPrefs().getInt("FIFFFI3FSAF", 0);
	}
	
	/**
	 * Falls back to a fixed default city name when none has been saved.
	 */
	public String getCity() {
		return getPrefs().getString("CITY","巴黎");
	}
	
	public void saveFloatFDASFDSFSDF(float f) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putFloat("FDASFDSFSDFIJSFEJSKDFAFIEFA", f);
		editor.apply();
	}
	
	public float getFloatB() {
		return getPrefs().getFloat("FDASFDSFSDFIJSFEJSKDFAFIEFA", 1f);
	}
	
	
	public void saveLongFDFAIECF(long l) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putLong("FDFAIECFDJAKFMESFA", l);
		editor.apply();
	}
	
	public long getLongB() {
		return getPrefs().getLong("FDFAIECFDJAKFMESFA", 0);
	}
	
	public void setUserTrackingEnabled(boolean b) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("FDAFDASFVIESFESAIFJSAFS", b);
		editor.apply();
	}
	
	public boolean isUserTrackingEnabled() {
		boolean ret = getPrefs().getBoolean("FDAFDASFVIESFESAIFJSAFS", false);
		return ret;
	}
	
	public void setSiteDownloadPending(boolean value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("FDASFSIJGSDAGDAS", value);
		editor.apply();
	}
	
	public boolean isSiteDownloadPending() {
		boolean ret = getPrefs().getBoolean("FDASFSIJGSDAGDAS", false);
		return ret;
	}
	
	public void saveFloatFDIC(float f) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putFloat("CIDFKIASFEAFESAFSAS", f);
		editor.apply();
	}
	
	public float getFloatA() {
		return getPrefs().getFloat("CIDFKIASFEAFESAFSAS", -1f);
	}


	public void saveCounter(int value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("FDICKFEKCIAFFSACF", value);
		editor.apply();
	}

	public int getCounter() {
		return getPrefs().getInt("FDICKFEKCIAFFSACF", 0);
	}

	/**
	 * saveUser also writes to this key with a non-empty nickname.
	 */
	public void saveChannel(String channel) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("FJICKKAFIFEKAIFE", channel);
		editor.apply();
	}

	public String getChannel() {
		return getPrefs().getString("FJICKKAFIFEKAIFE","");
	}

    /**
     * 加密保存一对数值，并附带摘要
     */
	public void saveTimedPair(int i, long l) {
	    String orig = Integer.toString(i) + ":" + Long.toString(l);
		String enc = Crypto.encrypt("YOUR_CACHE_CRYPTO_KEY", orig);
		String md5 = Digests.md5(enc+"YOUR_CACHE_MD5_SALT");
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("FJDASIEFJSAKFISAJFESKAJFUSAFEFESAF", enc);
		editor.putString("FDAFFSAJFIEAFKASJFIESAFSJAFESAFESAFEAFE", md5);
		editor.apply();
	}

	/**
	 * The stored digest is read only to test that it is present; if it or the value is missing the
	 * result is (0, 0). After decrypting, "5:1000" gives (5, 1000), a single field "5" gives (5,
	 * 0), any other field count gives (0, 0), and a field that fails to parse becomes 0.
	 */
	public Pair<Integer, Long> getTimedPair() {
		String md5 = getPrefs().getString("FDAFFSAJFIEAFKASJFIESAFSJAFESAFESAFEAFE", "");
		String value = getPrefs().getString("FJDASIEFJSAKFISAJFESKAJFUSAFEFESAF", "");
		if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(value)) {
			return new Pair<Integer, Long>(new Integer(0), new Long(0));
		}
		String orig = Crypto.decrypt("YOUR_CACHE_CRYPTO_KEY", value);
		String[] vals = orig.split(":");
		int i = 0;
		long l = 0L;
		if (vals.length == 1) {
			try {
				i = Integer.valueOf(vals[0]);
			} catch (Exception e) {
			}
			return new Pair<Integer, Long>(new Integer(i), new Long(0));
		} else if (vals.length == 2) {
			try {
				i = Integer.valueOf(vals[0]);
			} catch (Exception e) {
			}
			try {
				l = Long.valueOf(vals[1]);
			} catch (Exception e) {
			}
			return new Pair<Integer, Long>(new Integer(i), new Long(l));
		} else {
			return new Pair<Integer, Long>(new Integer(0), new Long(0));
		}
	}

	/**
	 * A null user clears the stored record and sets the float read by getFloatA to -1, its unset
	 * default; otherwise the JSON is encrypted and a non-empty nickname is also written to the key
	 * getChannel reads.
	 */
	public void saveUser(User user) {
        if (user != null) {
            JSONObject userJSON = null;
            try {
                userJSON = user.toJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String enc = Crypto.encrypt("YOUR_USER_CRYPTO_KEY", userJSON.toString());
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("FDJJIBNFEKIKAPIFNAIE", enc);
            if (!TextUtils.isEmpty(user.getNickname())) {
                editor.putString("FJICKKAFIFEKAIFE", user.getNickname());
            }
            editor.apply();
        } else {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("FDJJIBNFEKIKAPIFNAIE", "");
            editor.putFloat("CIDFKIASFEAFESAFSAS", -1f);
            editor.apply();
        }
	}

	/**
	 * Returns null when nothing is stored or when the decrypted text is not valid JSON.
	 */
	public User getUser() {
	    String enc = getPrefs().getString("FDJJIBNFEKIKAPIFNAIE", "");

	    if (TextUtils.isEmpty(enc)) {
	        return null;
        }
        try {
            JSONObject userJSON = new JSONObject(Crypto.decrypt("YOUR_USER_CRYPTO_KEY", enc));
            User user = User.fromJson(userJSON);
            return user;
        } catch (JSONException e) {
	        return null;
        }
    }

    public int getPingSuccessCount() {
        return getPrefs().getInt("FDJACIKLAFsDJSFA", 0);
    }

    /**
     * The fail count defaults to 1 and the success count to 0, so an unset pair reads as one
     * failure and no successes.
     */
    public int getPingFailCount() {
        return getPrefs().getInt("FDJACIKLAFJSFdfA", 1);
    }

    public void savePingCounts(int vSuc, int vFail) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("FDJACIKLAFsDJSFA", vSuc);
        editor.putInt("FDJACIKLAFJSFdfA", vFail);
        editor.apply();
    }

    public void saveMd5(String md5) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("MD5V2", md5);
        editor.apply();
    }

    public String getMd5() {
        return getPrefs().getString("MD5V2", "");
    }

    public void saveMetaVersion(int ver) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("FDIKEFMSAIFAKCKQIE", ver);
        editor.apply();
    }

    public int getMetaVersion() {
        return getPrefs().getInt("FDIKEFMSAIFAKCKQIE", 0);
    }

    /**
     * With nothing saved this returns a time 86400000 ms (one day) after the call, so an unset
     * expiry lies in the future at the moment it is read.
     */
    public long getExpireTime() {
        return getPrefs().getLong("FDJSFIEAFSFESAFSAFSE", System.currentTimeMillis() + 86400000L);
    }

    public void saveExpireTime(long time) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("FDJSFIEAFSFESAFSAFSE", time);
        editor.apply();
    }

    public int getLaunchCount() {
        return getPrefs().getInt("FDIAFESAKFFSAFSEA", 0);
    }

    /**
     * Writes 1 rather than incrementing, so getLaunchCount only tells 0 from 1.
     */
    public void markLaunched() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("FDIAFESAKFFSAFSEA", 1);
        editor.apply();
    }

    /**
     * Stores the value followed by '/' and the save time in milliseconds; a value that itself
     * contains '/' splits into more than two parts and reads back as null.
     */
    public void saveTimedString(String str) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("FDAJFISKLFASKDFJSAIFAVCASFESAF", str + "/" + System.currentTimeMillis());
        editor.apply();
    }

    /**
     * ttl is in seconds: with ttl 7200 a value saved 3000 s ago is returned and one saved 8000 s
     * ago gives null, as do a missing entry and an unparsable time.
     */
    public String getTimedString(int ttl) {
        String timedString = getPrefs().getString("FDAJFISKLFASKDFJSAIFAVCASFESAF", "");
        String data[] = timedString.split("/");
        if(data.length != 2) {
            return null;
        }
        try {
            long time = Long.parseLong(data[1]);
            if((System.currentTimeMillis() - time) > ttl * 1000) {
                return null;
            } else {
                return data[0];
            }
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Once set, no method in this class resets it, so AppInitTask stops asking the server for
     * purchases.
     */
    public void markPurchaseRecovered() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("CIAFDKSAJFISFCDAS", true);
        editor.apply();
    }

    public boolean isPurchaseRecovered() {
        return getPrefs().getBoolean("CIAFDKSAJFISFCDAS", false);
    }

    public void clearPrivacyAccepted() {
        // The accepted flag reads false until setPrivacyAccepted writes true; the declined flag
        // defaults to true. Each clear method writes false.
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("JFDAKJFIEFJASFIAE", false);
        editor.apply();
    }

    public void clearPrivacyDeclined() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("JFDAKJFIEFDDDJASFIAE", false);
        editor.apply();
    }

    public void setPrivacyAccepted() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("JFDAKJFIEFJASFIAE", true);
        editor.apply();
    }

    public boolean isPrivacyAccepted() {
        boolean ret = getPrefs().getBoolean("JFDAKJFIEFJASFIAE", false);
        return ret;
    }

    public boolean isPrivacyDeclined() {
        boolean ret = getPrefs().getBoolean("JFDAKJFIEFDDDJASFIAE", true);
        return ret;
    }

    // Commercial data (read back by getStringDsfi) and its etag (read back by getStringDsfiDjs).
    public void saveCommercialData(String data, String etag) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("DSFIESAFDKFEAFESAFESA", data);
        editor.putString("DSFIESAFDKFEAFESAFESADJS", etag);
        editor.apply();
    }

    public String getDeviceId() {
        return getPrefs().getString("DEVICE_ID", "");
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("DEVICE_ID", deviceId);
        editor.apply();
    }

    public void setReview(String review) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("REVIEW", review);
        editor.apply();
    }

    // The city that the "switch to the located city" prompt was last shown for.
    public int getNotifiedCityId() {
        return getPrefs().getInt("NOTIFIED_CITY_ID", 0);
    }

    public void setNotifiedCityId(int cityId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("NOTIFIED_CITY_ID", cityId);
        editor.apply();
    }

    // The translation tab's two languages (LanguageUtil codes), Chinese and English at first.
    public int getTranslationLanguageLeft() {
        return getPrefs().getInt("TRANSLATION_LANGUAGE_LEFT", 0);
    }

    public int getTranslationLanguageRight() {
        return getPrefs().getInt("TRANSLATION_LANGUAGE_RIGHT", 1);
    }

    /**
     * Both sides are written in one edit, so they are applied together.
     */
    public void setTranslationLanguages(int left, int right) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("TRANSLATION_LANGUAGE_LEFT", left);
        editor.putInt("TRANSLATION_LANGUAGE_RIGHT", right);
        editor.apply();
    }
}
