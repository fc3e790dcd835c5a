/*
 * Loads, caches and prepares the transit map document, and shares settings, language helpers and
 * ad handling with the rest of the app. onCreate reads config.json through loadConfig, opens the
 * preferences named after appName, restores favorites, builds Picasso, then calls loadMetroData.
 * loadMetroData reads the encrypted, compressed cache or the bundled asset and calls downloadData.
 * At most once per 24 hours, downloadData fetches a new document, runs processMetroData and writes
 * the result back to the cache. processMetroData shifts station coordinates by the padding, groups
 * stations by line and lays out labels through buildLabelLayout, which passes textCursorY,
 * lastTextHeight and hotspotRect between consecutive calls, so the order of those calls matters.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends androidx.multidex.MultiDexApplication {
    private FirebaseAnalytics analytics;

    /**
     * Set in onCreate; static callers such as is24HourFormat get null before that.
     */
    private static Context appContext;
    public static AppOpenManager appOpenManager;

    /**
     * Holds one loaded ad until it is shown; while it is non-null, loadInterstitialAd does
     * nothing.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

    public Location location = null;

    /**
     * Taken from the config key "metro_id" and used as the last path segment of the download URL.
     */
    public String metroId;
    /**
     * From the config key "appname"; it also forms the preferences file name, and it is set to ""
     * when a required config key is missing.
     */
    public static String appName;
    /**
     * Interstitial unit id; loadConfig empties it when "interstitial_off" is true, and an empty
     * value stops loadInterstitialAd.
     */
    public static String adsId;
    public static String bannerId;
    public static String rewardId;
    public static String startupAdsId;
    /**
     * Language code compared with the chosen language in isEnglish and required non-empty for the
     * "tn" labels.
     */
    public static String nativeLanguage;
    public static double latitude;
    public static double longitude;
    public static String referenceStationId;
    public static boolean offlineAvailable;
    public static boolean pendingFlag;
    public String language;
    public static String deviceLanguage;

    public static com.squareup.picasso.Picasso.Builder picassoBuilder;
    public static com.squareup.picasso.Picasso picasso;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    /**
     * Parsed config.json, or an empty object when the asset is missing or empty.
     */
    public static JSONObject config;

    public static ConsentManager consentManager;

    /**
     * The whole map document; after loadMetroData it is at least an empty object, and downloads
     * replace it.
     */
    public static JSONObject metroData;
    /**
     * Map size from the first "metro" entry plus padding on both sides; for example, w = 1000
     * gives 1000 + 2 × 100 = 1200.
     */
    public static int metroWidth;
    public static int metroHeight;

    public static int selectedIndex = -1;

    public static ArrayList itemList = new ArrayList();

    /**
     * Restored from the "favs" preference in onCreate; it stays empty when the stored text is not
     * valid JSON.
     */
    public static JSONObject favorites = new JSONObject();
    /**
     * Restored from the "favStations" preference in the same way as favorites.
     */
    public static JSONObject favoriteStations = new JSONObject();

    static JSONObject cachedFromStation = new JSONObject();
    static JSONObject cachedToStation = new JSONObject();

    /**
     * Prefixed with "u" to form the DES key for both writing and reading the cache file, so both
     * sides must use the same value.
     */
    public String cipherKey = "mfkf4005mEeGVVCER5kNt";

    public String baseUrl = "https://transit-maps.example";

    public static String fromStation = "";
    public static String toStation = "";

    /**
     * Added to every non-zero station coordinate and twice to the map size, leaving a margin
     * around the drawing.
     */
    int paddingX = 100;
    int paddingY = 50;

    int extraOffsetX = 0;
    int extraOffsetY = 0;

    /**
     * One shared paint used only for measuring; buildLabelLayout sets its size on each call.
     */
    TextPaint textPaint = new TextPaint();
    /**
     * Height of the last laid-out label line; a rotated English caption uses it as the y offset of
     * its first line.
     */
    int lastTextHeight;

    /**
     * Y just below the last line laid out by buildLabelLayout; an English caption (eng true)
     * starts there, so it must be built right after its native label.
     */
    int textCursorY;

    /**
     * After buildLabelLayout, holds the union of the bounds of that label's lines;
     * processMetroData reads and rotates it.
     */
    Rect hotspotRect = new Rect();

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A date is stored as two keys, "<name>_value" and "<name>_zone"; if either is missing, the
     * default is returned. The stored milliseconds fix the returned instant.
     */
    public static Date getStoredDate(SharedPreferences prefs, String prefName, Date defaultValue) {
        if (!prefs.contains(prefName + "_value") || !prefs.contains(prefName + "_zone")) return defaultValue;
        String savedTimeZone = prefs.getString(prefName + "_zone", TimeZone.getDefault().getID());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(prefs.getLong(prefName + "_value", 0));
        calendar.setTimeZone(TimeZone.getTimeZone(savedTimeZone));
        return calendar.getTime();
    }

    public static boolean is24HourFormat() {
        return DateFormat.is24HourFormat(getAppContext());
    }

    /**
     * For prefName "upd" this writes "upd_value" with the epoch milliseconds and "upd_zone" with
     * the zone id.
     */
    public static void storeDate(SharedPreferences prefs, String prefName, Date date, TimeZone zone) {
        prefs.edit().putLong(prefName + "_value", date.getTime()).apply();
        prefs.edit().putString(prefName + "_zone", zone.getID()).apply();
        prefs.edit().commit();
    }

    /**
     * Returns a new array ordered by the integer "sorting" ascending; for example, a = 3 and b = 5
     * gives -2, so a comes first. A pair where either element lacks the key compares equal, and
     * Collections.sort keeps equal elements in their input order.
     */
    public static JSONArray sortBySorting(JSONArray jsonArr) throws JSONException {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int valA;
                int valB;
                try {
                    valA = a.getInt("sorting");
                    valB = b.getInt("sorting");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 0;
                }
                return valA -valB;
            }
        });
        return new JSONArray(jsonValues);
    }

    /**
     * Tries three keys in turn and keeps the first non-empty value: localizeKey(key), such as
     * "name_de", then "name_en" unless the language is "uk", then the bare key. Missing keys are
     * caught and leave "". For example, with language "de" and no "name_de", the "name_en" value
     * is returned.
     */
    public String getLocalizedString(JSONObject jsonObj, String key) {
        String ret = "";
        try {
            ret = jsonObj.getString(localizeKey(key));
        } catch (JSONException e) {
            // eat exception
            e.printStackTrace();
        }

        // language was refreshed by the localizeKey call above, so this checks the current
        // setting.
        if (ret.length() == 0 && language.equals("uk") == false) {
            try {
                ret = jsonObj.getString(key + "_en");
            } catch (JSONException e) {
                // eat exception
                e.printStackTrace();
            }
        }

        if (ret.length() == 0) {
            try {
                ret = jsonObj.getString(key);
            } catch (JSONException e) {
                // eat exception
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The bare key is used, replaced by the non-empty "_en" value when isEnglish is true.
     * Then "/|" becomes "/", any other "|" becomes a space, and runs of whitespace collapse. For
     * example, "Lva|Tolstoho" becomes "Lva Tolstoho".
     */
    public String getDisplayString(JSONObject jsonObj, String key) {
        String ret = "";
        try {
            ret = jsonObj.getString(key);
        } catch (JSONException e) {
            // eat exception
            e.printStackTrace();
        }
        if (isEnglish()) {
            try {
                String tmp = jsonObj.getString(key + "_en");
                if (tmp.length() > 0) {
                    ret = tmp;
                }
            } catch (JSONException e) {
                // eat exception
                e.printStackTrace();
            }
        }
        // The "/|" pair is replaced before single "|" characters; in the other order, "A/|B" would
        // become "A/ B" instead of "A/B".
        ret = ret.replace("/|", "/");
        ret = ret.replace("|", " ");
        ret = ret.replaceAll("\\s+", " ");
        return ret;
    }

    /**
     * Gives the "_en" value only when the chosen language is the native one. Otherwise it
     * gives "". The same "|" clean-up applies.
     */
    public String getEnglishString(JSONObject jsonObj, String key) {
        String ret = "";
        // Used as a subtitle: when the main name is already shown in English, there is nothing to
        // add and "" is returned.
        if (!isEnglish()) {
            try {
                String tmp = jsonObj.getString(key + "_en");
                if (tmp.length( ) > 0) {
                    ret = tmp;
                }
            } catch (JSONException e) {
                // eat exception
                e.printStackTrace();
            }
        }
        ret = ret.replace("/|", "/");
        ret = ret.replace("|", " ");
        ret = ret.replaceAll("\\s+", " ");
        return ret;
    }

    /**
     * Accepts a JSONArray as it is, or a JSONObject whose values are objects, collected in key
     * iteration order. A value that is not an object ends the loop, and the values collected so
     * far are returned.
     */
    public JSONArray   toJsonArray(Object obj) {
        if (obj instanceof JSONArray) {
            return (JSONArray)obj;
        }

        JSONArray ret = new JSONArray();

        JSONObject jsonObj = (JSONObject) obj;

        try {
            Iterator<String> it = jsonObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                ret.put(jsonObj.getJSONObject(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void downloadData(final boolean force) {
        // isNeedUpdate stores the current time when it returns true, so further calls within
        // 86,400,000 ms return here; each failure path calls resetUpdateTime so the next call
        // tries again. A forced call skips both the check and the stamp.
        if (!force &&!isNeedUpdate("upd", 24 * 60 * 60*  1000)) return;

        String url;
        // The path ends with "a", the app versionCode, "/" and metroId; for example, version 42
        // and id "kyiv" give "a42/kyiv", with "?f" added when forced.
        url = "https://transit-maps.example/grabm/metro/1/0" + "/" + "a";
        try {
            url += getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            url += 0;
        }
        url += "/" + metroId;
        if (force) {
            url += "?f";
        }

        // Only one request runs at a time; both listeners clear the flag.
        if (isUpdating) return;

        // This must be the same key readMetroJson builds, or the cached file cannot be read back.
        final String decryptKey = "u" + cipherKey;

        isUpdating = true;

        Log.d("app", url);

        com.android.volley.Request jsObjRequest = new CompressedJsonRequest(
                com.android.volley.Request.Method.GET,
                url,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Writer out = null;
                        JSONObject previous = metroData;
                        isUpdating = false;
                        Log.d("app", "Download done");
                        try {
                            // A response without "metro" leaves the current data untouched and
                            // resets the timer, so the next check downloads again.
                            if (!response.has("metro")) {
                                resetUpdateTime("upd");
                                return;
                            }
                            // The response replaces the data in memory and is processed before it
                            // is cached. A processing exception puts the earlier data back, resets
                            // the update time and skips the file write.
                            metroData = response;
                            processMetroData();
                            // Listeners reload the map only after processing has succeeded on the
                            // new data.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent("reloadMap"));
                        } catch (Exception e) {
                            metroData = previous;
                            resetUpdateTime("upd");
                            return;
                        }
                        try {
                            // The chain turns UTF-8 text into deflated bytes and then into DES
                            // output; readMetroJson undoes it in reverse. The file holds already
                            // processed data, including "jlines" and padded coordinates.
                            FileOutputStream fileOut = new FileOutputStream(getFilesDir().getPath() + "/" + "utf-8");
                            Cipher cipher = Cipher.getInstance("DES");
                            DESKeySpec keySpec = new DESKeySpec(decryptKey.getBytes());
                            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
                            CipherOutputStream cipherOut = new CipherOutputStream(fileOut, cipher);
                            DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(cipherOut);
                            out = new OutputStreamWriter(deflaterOutputStream, StandardCharsets.UTF_8);
                            out.write(metroData.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing the writer also finishes the deflater and the cipher's final
                            // block; without it the file would be cut short and fail to decrypt.
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clearing the timer as well as the flag lets the next downloadData call
                        // retry at once.
                        isUpdating = false;
                        resetUpdateTime("upd");
                    }
                }
        );

        jsObjRequest.setTag(this);
        // Each call builds and starts a new Volley queue for this single request.
        com.android.volley.toolbox.Volley.newRequestQueue(this).add(jsObjRequest);
    }

    /**
     * Loads only when consent allows ads, no ad is held, the removal purchase is absent and adsId
     * is non-empty. A failed load retries every 30 seconds until one succeeds or a precondition
     * stops it.
     */
    public void loadInterstitialAd() {
        if (!consentManager.canRequestAds()) {
            return;
        }
        if (interstitialAd != null || prefs.getBoolean("removeadspurchased", false)) return;
        if (adsId == null) return;
        if (adsId.length() == 0) return;
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        Log.i("app", "doLoadAd");
        com.google.android.gms.ads.interstitial.InterstitialAd.load(getAppContext(), adsId, adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        Log.i("app", loadAdError.getMessage());
                        interstitialAd = null;
                        // retry loading after 30 seconds
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadInterstitialAd();
                            }
                        }, 30000);
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd iAd) {
                        interstitialAd = iAd;
                        Log.i("app", "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when the ad dismisses full screen content.
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                // Called when the ad failed to show full screen content.
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when full screen content is shown; the ad is not shown a second time.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });

                    }

                });

    }

    /**
     * Stores a time 1 ms after the epoch, so the elapsed time exceeds any interval and the next
     * isNeedUpdate(key, ...) returns true. It always returns true.
     */
    public boolean resetUpdateTime(String key) {
        Date d = new Date();
        d.setTime(1);
        MyApplication.storeDate(MyApplication.prefs, key, d, TimeZone.getDefault());
        return true;
    }

    /**
     * Converts meters to kilometers and miles. For example, 1500 m gives "1.5 km" or, with
     * "dist_mi", 0.93 mi shown as "1 mi", and 800 m gives "0.80 km". String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    public String formatDistance(double meters) {
        double distance;
        distance = meters / 1000;
        double mi = 0.621371192 * distance;
        if (prefs.getBoolean("dist_mi", false)) {
            return String.format("%.0f mi", mi);
        }
        if (distance < 1) {
            return String.format("%.2f km", distance);
        }

        return String.format("%.1f km", distance);
    }

    /**
     * File.length is 0 for a missing file, so this is true only when "offline.map" exists and has
     * between 1 and Integer.MAX_VALUE bytes.
     */
    boolean hasOfflineMap() {
        File file = new File(getFilesDir().getPath(), "" + "offline.map");
        long length = file.length();
        if (length < 1 || length > Integer.MAX_VALUE) return false;
        return true;
    }

    /**
     * Set by downloadData and cleared in the Volley listeners; volatile makes each write visible
     * to the other thread.
     */
    volatile boolean isUpdating = false;
    /**
     * Both a check and a claim: a true result also stores now under key. Zero means 7,200,000 ms
     * (two hours). For example, saved at 10:00, now 11:00 and a two-hour interval give false; with
     * no saved date, the result is true.
     */
    public boolean isNeedUpdate(String key, long maxInterval) {
        if (maxInterval == 0) {
            maxInterval = 1000 * 60 * 60 * 2;
        }

        Date savedDate = MyApplication.getStoredDate(MyApplication.prefs, key, null);
        Date date = new Date();
        if (savedDate != null) {
            Log.d("app", "isNeedUpdate: " + key + ": " + savedDate + " / " + date);
            long timeSince = date.getTime() - savedDate.getTime();
            Log.d("app", "isNeedUpdate: " + timeSince + " / " + maxInterval);
            if (timeSince < maxInterval) {
                return false;
            }
        }
        Log.d("app", "isNeedUpdate: yes");
        storeDate(prefs, key, date, TimeZone.getDefault());
        return true;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * Refreshes the language from the "lang" setting and falls back to the device language when it
     * is empty. Ukrainian and Russian are treated as native to each other. Returns true when the
     * chosen language is not the native one, so names show in English.
     */
    public boolean isEnglish() {
        language = prefs.getString("lang", "");
        if (language.length() == 0) {
            language = deviceLanguage;
        }
        // True shows the English names, false the native name with the English one below.
        if (nativeLanguage.equals(language)) {
            return false;
        }
        if (nativeLanguage.equals("uk") && language.equals("ru")) {
            return false;
        }
        if (nativeLanguage.equals("ru") && language.equals("uk")) {
            return false;
        }
        return true;
    }

    /**
     * Order matters here: loadConfig must run before the preferences are opened, because their
     * name uses appName, and the preferences must exist before loadMetroData checks update times.
     */
    @Override
    public void onCreate() {
        Log.d("APP", "onCreate() ********************");
        super.onCreate();

        consentManager = ConsentManager.getInstance(getApplicationContext());

        appOpenManager = new AppOpenManager(this);

        MyApplication.appContext = getApplicationContext();

        // Locale.getLanguage gives a code such as "en"; any part after "-" is dropped and the rest
        // is lowercased.
        deviceLanguage = Locale.getDefault().getLanguage();
        try {
            deviceLanguage = deviceLanguage.split("\\-")[0].toLowerCase();
        } catch (Exception e) {
        }

        loadConfig();

        analytics = FirebaseAnalytics.getInstance(this);

        // For appname "kyiv" the file is "com.dordafen.metro.kyiv", so each configured city keeps
        // separate settings.
        prefs = getSharedPreferences("com.dordafen.metro." + MyApplication.appName, Context.MODE_PRIVATE);
        prefsEditor = MyApplication.prefs.edit();

        try {
            favorites = new JSONObject(MyApplication.prefs.getString("favs", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (favorites == null) {
            favorites = new JSONObject();
        }

        try {
            favoriteStations = new JSONObject(MyApplication.prefs.getString("favStations", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (favoriteStations == null) {
            favoriteStations = new JSONObject();
        }

        picassoBuilder = new com.squareup.picasso.Picasso.Builder(appContext);
        AssetRequestHandler handler = new AssetRequestHandler();
        handler.context = appContext;
        picassoBuilder.addRequestHandler(handler);

        picasso = picassoBuilder.build();

        // Picasso throws IllegalStateException when a singleton is already set; that case is
        // ignored.
        try {
            com.squareup.picasso.Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException ignored) {
        }

        loadMetroData(false);
    }

    /**
     * Reads the cached or bundled document and computes the map size. If that fails, it resets the
     * timer and rereads the bundled asset. It then starts downloadData. It does not run
     * processMetroData, because data cached by a download was processed before it was written.
     */
    void loadMetroData(boolean forced) {
        try {
            metroData = new JSONObject(readMetroJson(false));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (metroData == null) {
            metroData = new JSONObject();
        }
        try {
            // Fails when "metro" or its first entry with "w" and "h" is missing, which sends
            // control to the asset fallback below.
            metroWidth = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("w") + paddingX * 2;
            metroHeight = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("h") + paddingY * 2;
        } catch (Exception e) {
            e.printStackTrace();
            resetUpdateTime("upd");
            try {
                metroData = new JSONObject(readMetroJson(true));
                metroWidth = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("w") + paddingX * 2;
                metroHeight = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("h") + paddingY * 2;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (metroData == null) {
            metroData = new JSONObject();
        }

        downloadData(forced);
    }

    /**
     * Reads assets/config.json into a string, using "{}" on IO error or empty content. "appname"
     * and "metro_id" are required: a missing "appname" leaves appName "" and skips every later
     * field, and a missing "metro_id" keeps only the fields read before it.
     */
    public void loadConfig() {
        String json = null;

        try (InputStream is = getAssets().open("config.json")) {

            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            byte[] buffer = new byte[8192];
            // Copies the asset in 8 KB chunks until read returns -1.
            for (;;) {
                int rsz = is.read(buffer);
                if (rsz < 0)
                    break;
                out.write(buffer, 0, rsz);
            }
            json = out.toString("UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            json = "";
        }
        int len = json.length();
        if (len < 1 || len > Integer.MAX_VALUE) {
            json = "{}";
        }

        try {
            config = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            appName = config.getString("appname");

            if (config.has("ads")) {
                adsId = config.getString("ads");
            }
            // Read after "ads", so when "interstitial_off" is true it overrides any unit id.
            if (config.has("interstitial_off")) {
                if (config.getBoolean("interstitial_off")) {
                    adsId = "";
                }
            }
            if (config.has("banner")) {
                bannerId = config.getString("banner");
            }
            if (config.has("reward")) {
                rewardId = config.getString("reward");
            }
            if (config.has("startup_ads")) {
                startupAdsId = config.getString("startup_ads");
            }

            metroId = config.getString("metro_id");

            if (config.has("native_language")) {
                nativeLanguage = config.getString("native_language");
            }
            if (config.has("lat")) {
                latitude = config.getDouble("lat");
            }
            if (config.has("lng")) {
                longitude = config.getDouble("lng");
            }
            if (config.has("reference_station")) {
                referenceStationId = config.getString("reference_station");
            }

        } catch (JSONException e) {
            appName = "";
        }

    }

    /**
     * Returns the document text, or "{}" on any failure. When the installed versionCode differs
     * from the "ver" preference (for example, 42 against the initial 0), it stores the new
     * version, resets the timer and deletes the cache. A new build therefore starts from its
     * bundled asset and downloads fresh data.
     */
    String readMetroJson(boolean force) {

        int prevVersionCode = prefs.getInt("ver", 0);
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        File file = new File(getFilesDir().getPath() + "/" + "utf-8");
        if (versionCode != prevVersionCode) {
            MyApplication.prefsEditor.putInt("ver", versionCode);
            prefsEditor.commit();
            resetUpdateTime("upd");
            file.delete();
        }
        final String decryptKey = "u" + cipherKey;

        Log.d("app", "load: -------------------------------------------- " + versionCode);

        InputStream input = null;
        String json = null;
        long size = file.length();

        try {
            // A forced read, a missing file (length 0) or an oversized file reads the bundled
            // "utf-8" asset instead, and resets the timer so a download follows.
            if (force || size < 1 || size > Integer.MAX_VALUE) {
                Log.d("app", "from assets");
                resetUpdateTime("upd");
                input = getAssets().open("utf-8");
            } else {
                Log.d("app", "from file");
                input = new FileInputStream(file);
            }

            // Decrypts with the same DES key that onResponse uses to encrypt, then inflates the
            // result; the stream order is the reverse of the writer.
            Cipher cipher = Cipher.getInstance("DES");
            DESKeySpec keySpec = new DESKeySpec(decryptKey.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
            CipherInputStream cipherInputStream = new CipherInputStream(input, cipher);
            InflaterInputStream deCompressInputStream = new InflaterInputStream(cipherInputStream);
            byte[] buffer = new byte[8192 * 4];
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192 * 4);
            for (;;) {
                int rsz = deCompressInputStream.read(buffer);
                if (rsz < 0)
                    break;
                out.write(buffer, 0, rsz);
            }
            json = out.toString("UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            json = "";
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Replacing an empty result with "{}" lets callers build a JSONObject without a parse
        // error.
        size = json.length();
        if (size < 1 || size > Integer.MAX_VALUE) {
            json = "{}";
        }
        return json;
    }

    /**
     * Logs an "offline" event with one parameter, named by placeName and set to "1".
     */
    public void logOfflineEvent(String placeName) {
        Bundle params = new Bundle();
        params.putString(placeName, "1");
        analytics.logEvent("offline", params);
    }

    /**
     * Recomputes the map size, using the same asset fallback as loadMetroData, then turns
     * metro.lines and metro.stations into "jlines". Coordinates are changed in place, so each
     * freshly downloaded document is processed once. Any failure is rethrown as RuntimeException.
     */
    void processMetroData() {
        Log.d("app", "Processing ...");

        try {
            metroWidth = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("w") + paddingX * 2;
            metroHeight = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("h") + paddingY * 2;
        } catch (Exception e) {
            e.printStackTrace();
            resetUpdateTime("upd");
            try {
                metroData = new JSONObject(readMetroJson(true));
                metroWidth = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("w") + paddingX * 2;
                metroHeight = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("h") + paddingY * 2;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        try {
                metroWidth = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("w") + paddingX * 2;
                metroHeight = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("h") + paddingY * 2;

                JSONArray jlines = new JSONArray();
                HashMap<Integer, Integer> lineMap = new HashMap<>();

                // Each line object gets an empty "stations" array and its position in names()
                // order; lineMap maps line_id to that position, for example, line_id 7 at index 0.
                for (int i = 0; i < metroData.getJSONObject("metro").getJSONObject("lines").names().length(); i++) {
                    String key = metroData.getJSONObject("metro").getJSONObject("lines").names().getString(i);
                    JSONObject obj = metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(key);
                    int id = obj.getInt("line_id");
                    lineMap.put(id, i);
                    obj.put("stations", new JSONArray());
                    jlines.put(obj);
                }

                JSONObject stations = metroData.getJSONObject("metro").getJSONObject("stations");
                Iterator<String> keys = stations.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject station = stations.getJSONObject(key);

                    int x_p = station.getInt("x_p");
                    int y_p= station.getInt("y_p");
                    // A pair is shifted only when both values are non-zero; (0, 250) is left as it
                    // is, and (30, 250) becomes (130, 300).
                    if (x_p != 0 && y_p != 0) {
                        x_p += paddingX;
                        y_p += paddingY;
                        station.put("x_p", x_p);
                        station.put("y_p", y_p);
                    }

                    int x_z = station.getInt("x_z");
                    int y_z = station.getInt("y_z");
                    if (x_z != 0 && y_z != 0) {
                        x_z += paddingX;
                        y_z += paddingY;
                        station.put("x_z", x_z);
                        station.put("y_z", y_z);
                    }

                    int x_tt = station.getInt("x_tt");
                    int y_tt = station.getInt("y_tt");
                    if (x_tt != 0 && y_tt != 0) {
                        x_tt += paddingX;
                        y_tt += paddingY;
                        station.put("x_tt", x_tt);
                        station.put("y_tt", y_tt);
                    }

                    int x_t = station.getInt("x_t");
                    int y_t= station.getInt("y_t");
                    if (x_t != 0 && y_t != 0) {
                        x_t += paddingX;
                        y_t += paddingY;
                        station.put("x_t", x_t);
                        station.put("y_t", y_t);
                    }

                    String text = station.getString("station_name");
                    String text2 = station.getString("station_name_en");

                    // Hotspots start with a 40 × 40 box around the station point;
                    // Rect.flattenToString stores it as "left top right bottom".
                    if (x_p > 0 && y_p > 0 && text.length() > 0) {
                        JSONArray hotspots = new JSONArray();
                        hotspotRect.set(x_p - 20, y_p - 20, x_p + 20, y_p + 20);
                        hotspots.put(hotspotRect.flattenToString());
                        if (x_t > 0 && y_t > 0) {
                            int t_r = station.getInt("r");
                            // "tn" is the English name placed at x_tt/y_tt when those are set,
                            // otherwise at the native label position.
                            if (text2.length() > 0 && nativeLanguage.length() > 0) {
                                station.put("tn", buildLabelLayout(text2, x_tt != 0 ? x_tt : x_t, y_tt != 0 ? y_tt : y_t, station.getInt("t_t"), t_r, false));
                            }
                            // "t" must be built right before "t2", because "t2" starts at the
                            // textCursorY that "t" leaves behind.
                            station.put("t", buildLabelLayout(text, x_t, y_t, station.getInt("t_t"), t_r, false));
                            // With t_r 1 or another non-zero value, the label box is rotated 45 or
                            // -45 degrees around (x_t, y_t), and the enclosing integer rectangle
                            // replaces it.
                            if (t_r != 0) {
                                Matrix matrix = new Matrix();
                                float degree = t_r == 1 ? 45 : -45;
                                matrix.setRotate(degree, x_t, y_t);
                                RectF rectF = new RectF(hotspotRect);
                                matrix.mapRect(rectF);
                                rectF.roundOut(hotspotRect);
                            }
                            hotspots.put(hotspotRect.flattenToString());
                            // "t2" is the English caption under the native label, built with the
                            // smaller font and eng true.
                            station.put("t2", buildLabelLayout(station.getString("station_name_en"), x_t, y_t, station.getInt("t_t"), t_r, true));
                            if (t_r != 0) {
                                Matrix matrix = new Matrix();
                                float degree = t_r == 1 ? 45 : -45;
                                matrix.setRotate(degree, x_t, y_t);
                                RectF rectF = new RectF(hotspotRect);
                                matrix.mapRect(rectF);
                                rectF.roundOut(hotspotRect);
                            }
                            hotspots.put(hotspotRect.flattenToString());
                        }
                        station.put("hotspots", hotspots);
                    }
                    // A station whose line_id is not among the lines makes the lookup return null;
                    // the unboxing then fails and all processing throws.
                    jlines.getJSONObject(lineMap.get(station.getInt("line_id"))).getJSONArray("stations").put(station);
                }

                // Replaces each line's stations with a copy sorted by "sorting".
                for (int i=0; i < jlines.length(); i++) {
                    jlines.getJSONObject(i).put("stations", MyApplication.sortBySorting(jlines.getJSONObject(i).getJSONArray("stations")));
                }

                metroData.put("jlines", jlines);

        } catch (Exception e) {
            e.printStackTrace();
            // Downloaded data that fails here is neither cached nor kept; onResponse handles it.
            throw new RuntimeException(e);
        }
        Log.d("app", "processing done");
    }

    /**
     * Splits text on "|" and returns one object per line with text, width, line height, angle,
     * font size, draw position and the anchor (tx, ty). Line height is 1.5 times the bounds height
     * of "M" at the chosen size. Type 1 right-aligns at x, type 2 centers, and other types
     * left-align.
     */
    JSONArray buildLabelLayout(String text, int x, int y, int type, int angle, boolean eng)
    {
        String[] lines = text.split("\\|");
        float fontSize = eng ? 13.86f : 15.84f;
        textPaint.setTextSize(fontSize);
        double cursorY = y;
        if (eng) {
            cursorY = textCursorY;
        }
        Rect bounds;
        JSONArray ret = new JSONArray();

        try {
            // the first line of the English caption continues from the previous label
            boolean first = eng;
            // the hotspot becomes the union of the bounds of all lines
            hotspotRect = null;

            for (String line : lines) {
                JSONObject obj = new JSONObject();
                obj.put("sub", eng);

                bounds = new Rect();
                textPaint.getTextBounds("M", 0, 1, bounds);
                double nextLine = bounds.height() * 1.5;
                textPaint.getTextBounds(line, 0, line.length(), bounds);
                int left = x;
                // For example, a 60-pixel-wide line with type 2 and x = 200 gives left = 170.
                switch (type) {
                    case 1:
                        left -= bounds.width();
                        break;
                    case 2:
                        left -= bounds.width() / 2;
                        break;
                }
                if (hotspotRect != null) {
                    Rect newRect = new Rect(bounds);
                    newRect.offsetTo(left, (int) (cursorY - nextLine / 2));
                    hotspotRect.union(newRect);
                } else {
                    hotspotRect = new Rect(bounds);
                    hotspotRect.offsetTo(left, (int) (cursorY - nextLine / 2));
                }
                int t_r = 0;
                int anchorX;
                int py;
                // A rotated label gets positions relative to its anchor (x from 0, y from 0 or
                // lastTextHeight), while tx and ty carry the anchor itself.
                if (angle != 0) {
                    t_r = angle == 1 ? 45 : -45;
                    anchorX = 0;
                    py = first ? lastTextHeight : 0;
                } else {
                    anchorX = x;
                    py = first ? textCursorY : y;
                }
                int px = anchorX;
                if (type == 1) {
                    px -= bounds.width();
                } else if (type == 2) {
                    px -= bounds.width() / 2;
                }
                lastTextHeight = (int) nextLine;
                obj.put("t", line);
                obj.put("w", bounds.width());
                obj.put("h", lastTextHeight);
                obj.put("a", t_r);
                obj.put("fs", fontSize);
                obj.put("x", px);
                // The y is the middle of the line. For example, if "M" is 11 pixels high, the line
                // height is 16.5, stored as 16, so a first line at y 300 gets 308; the cursor
                // moves to 316.5 and the next line gets 316 + 8 = 324.
                obj.put("y", py + lastTextHeight / 2);

                obj.put("tx", x);
                obj.put("ty", y);

                cursorY += nextLine;
                y = (int) cursorY;
                ret.put(obj);

                x = anchorX;
                first = false;
            }
        } catch (Exception e) {
            // eat exception
        }
        // Saved so that an English caption built next continues below this label.
        textCursorY = (int) (cursorY);
        return ret;
    }

    /**
     * Sets the label text to the line's "line_mark", or two spaces when that is empty, and fills
     * its background with "#" plus "line_color" (for example, "FF0000" becomes red). The label
     * background must be a GradientDrawable.
     */
    void applyLineStyle(String lineLid, TextView label) {
        try {
            JSONObject line = metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(lineLid);

            GradientDrawable gd = (GradientDrawable) label.getBackground();

            String mark = line.getString("line_mark");
            if (mark == null || mark.length() == 0) {
                mark = "  ";
            }
            label.setText(mark);
            gd.setColor(Color.parseColor("#" + line.getString("line_color")));
            label.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty value means "follow the device language"; isEnglish and localizeKey read the
     * setting on each call, so the change applies at once.
     */
    public void setLanguage(String lang) {
        MyApplication.prefsEditor.putString("lang", lang);
        MyApplication.prefsEditor.commit();
    }

    /**
     * Shows the held ad if there is one; otherwise it only starts a load, so the ad can appear on
     * a later call.
     */
    public void showInterstitial(Activity activity) {

        if (prefs.getBoolean("removeadspurchased", false)) return;
        if (consentManager.canRequestAds() == false) return;

        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            loadInterstitialAd();
        }

    }

    /**
     * Also refreshes language. "ru" keeps the bare key; any other language adds a suffix, so
     * "name" with "de" becomes "name_de".
     */
    public String localizeKey(String key) {
        language = MyApplication.prefs.getString("lang", "");
        if (language.length() == 0) {
            language = deviceLanguage;
        }
        if (language.equals("ru")) return key;
        return key + "_" + language;
    }

}
