/*
 * Runs the app's main screen as a two-page pager: an intro page with a card-flip animation, and
 * the main page. It also drives consent, ads start-up and the one in-app purchase that removes
 * ads. Route state moves between the global fields in MyApplication and shared preferences:
 * onPause saves it, and onStart restores it once and then clears it. Deep links, activity results
 * and permission results are turned into NavigationEvent posts on EventBus, usually after a short
 * Handler delay. Billing runs as connectBilling, then a product-details query and a purchase
 * query, then handlePurchase, which records the purchase flag that stops later connections.
 */
package com.dordafen.metro;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.*;
import com.android.billingclient.api.Purchase;
import com.dordafen.metro.kyiv.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import com.google.common.collect.ImmutableList;

import org.greenrobot.eventbus.EventBus;

/**
 * Every route-changing path ends in EventBus posts rather than direct view calls, so the pages
 * listening for NavigationEvent do the actual UI work.
 */
public class MainIntroActivity extends BaseActivity {

    private FirebaseAnalytics analytics;
    private DeactivatedViewPager viewPager;


    // Data
    private boolean routeRestored = false;
    /**
     * Holds the lowercased link URI with the fixed host and app_prefix removed; a remainder such
     * as "#scheme/12/34" splits on "/" into the view selector "#scheme", the from station "12" and
     * the to station "34".
     */
    private String deepLinkPath = null;

    private BillingClient billingClient;
    private AcknowledgePurchaseResponseListener acknowledgeListener;
    private PurchasesResponseListener queryPurchasesListener;
    private PurchasesUpdatedListener purchaseUpdateListener;
    private ProductDetails removeAdsDetails;
    /**
     * True only between a successful billing setup and the next disconnect or reconnect; onResume
     * and startPurchaseFlow check it before using billingClient.
     */
    private boolean removeAdsAvailable = false;
    /**
     * Blocks a second launchBillingFlow while one is open; onPurchasesUpdated and every billing
     * setup set it back to false.
     */
    boolean purchaseInProgress = false;

    /**
     * initAds is reached from both the consent callback and onCreate, and getAndSet lets only the
     * first caller run MobileAds.initialize; any later call goes straight to startApp.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);

    private IntroPagerAdapter pagerAdapter;

    /**
     * Static, so the value outlives this activity instance within the process; the adapter, the
     * intro animation loop and the pager listener all read it.
     */
    public static boolean skipIntro = false;

    private void initAds() {
        if (adsInitialized.getAndSet(true)) { startApp(); return; }
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override public void onInitializationComplete(InitializationStatus initializationStatus) { startApp(); }
        });
    }

    /**
     * A consent error is only logged, so ads start-up goes ahead whether or not the consent update
     * succeeded.
     */
    private void onConsentInfoUpdated(com.google.android.ump.FormError consentError) {
        if (consentError != null) {
            Log.w("GC", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
        }
        initAds();
    }

    /**
     * Reached only after the Mobile Ads SDK has initialized, through initAds, so the app-open ad
     * is requested from a ready SDK.
     */
    private void startApp() {
        MyApplication.appOpenManager.showAdIfAvailable();
    }

    /**
     * Calls this activity's onResume directly, which re-queries purchases when billing is
     * connected.
     */
    public void resumeIntro() {
        onResume();
    }

    /**
     * Always has two pages: page 0 is the intro and page 1 is the main page; the choice for page 0
     * depends on skipIntro at the moment the pager asks for the fragment.
     */
    public class IntroPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            if (pos == 0) {
                if (skipIntro) {
                    // With the intro skipped, page 0 is an empty placeholder Fragment, so no
                    // images load and no animation starts.
                    fragment = new Fragment();
                } else {
                    fragment = IntroPageFragment.newInstance(pos, getCount());
                }
            } else {
                fragment = new MainPageFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        public void refreshPages() {
        }
    }

    /**
     * Only purchases in the PURCHASED state whose raw JSON names the remove-ads product are acted
     * on; pending or other purchases return early and are seen again by the next purchase query.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        Log.d("billing ---> ", purchase.getOriginalJson());

        // A substring test on the raw purchase JSON, so any purchase whose JSON contains this
        // product id counts.
        if(!purchase.getOriginalJson().contains("metro_remove_ads")) return;


        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // An unacknowledged purchase is acknowledged first; acknowledgeListener then records
            // the flag, so the purchase is recorded only after acknowledgement succeeds.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
        } else {
            // An already-acknowledged purchase records the flag at once; commit writes
            // synchronously before the event goes out.
            MyApplication.prefsEditor.putBoolean("removeadspurchased", true);
            MyApplication.prefsEditor.commit();
            EventBus.getDefault().post(new NavigationEvent("removeadspurchased"));
        }
    }

    /**
     * Request code 111 returns a "fav" extra. An empty value only replays the current route, while
     * a non-empty one names an entry in MyApplication.favorites that replaces the route list with
     * that single route.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            if (data == null) return;
            final String fav = data.getStringExtra("fav");
            if (fav.length() == 0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new NavigationEvent("routeComplited"));
                    }
                }, 300);

                // Setting this stops the next onStart from overwriting the route with the saved
                // one.
                routeRestored = true;

            } else {
                Log.d("fav", fav);
                try {
                    Route route = new Route();
                    route.fromJson(MyApplication.favorites.getJSONObject(fav));
                    MyApplication.fromStation = route.from.getString("station_id");
                    MyApplication.toStation = route.to.getString("station_id");
                    MyApplication.cachedFromStation = route.from;
                    MyApplication.cachedToStation = route.to;
                    // The list is cleared before the favorite is added, so selectedIndex 0 always
                    // points at the restored route.
                    MyApplication.itemList.clear();
                    MyApplication.itemList.add(route);
                    MyApplication.selectedIndex = 0;

                    // "datachanged" goes out at once so lists refresh; the station and completion
                    // events follow 300 ms later.
                    EventBus.getDefault().post(new NavigationEvent("datachanged"));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new NavigationEvent("setFrom." + MyApplication.fromStation));
                            EventBus.getDefault().post(new NavigationEvent("setTo." + MyApplication.toStation));
                            EventBus.getDefault().post(new NavigationEvent("routeComplited"));
                        }
                    }, 300);

                    routeRestored = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Builds the billing listeners before the client, because the client builder takes
     * purchaseUpdateListener; then applies the theme, reads any deep link, chooses whether to show
     * the intro, sets up the pager and starts the consent request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_intro);

        analytics = FirebaseAnalytics.getInstance(this);

        acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Response code 0 is the billing library's OK code; any other code, or a null
                // result, leaves the purchase unrecorded.
                if (billingResult == null || billingResult.getResponseCode() != 0) {
                    return;
                }
                // Posts to the main looper so the preference write, the event post and the
                // analytics log all run on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.prefsEditor.putBoolean("removeadspurchased", true);
                        MyApplication.prefsEditor.commit();
                        EventBus.getDefault().post(new NavigationEvent("removeadspurchased"));
                        try {
                            analytics.logEvent("purchase_completed", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        };

        queryPurchasesListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                // Each returned purchase goes through handlePurchase, so an already-acknowledged
                // remove-ads purchase sets the flag again on every query.
                if (billingResult.getResponseCode() == 0) {
                    if (purchases != null) {
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        };

        purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                // Code 0 with purchases goes to handlePurchase, code 1 is a user cancel and is
                // only logged, and every other result is logged as denied.
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == 1) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                analytics.logEvent("purchase_canceled", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                analytics.logEvent("purchase_denied", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
                // Cleared after all three branches, so a cancelled or failed flow lets the user
                // start a new one.
                purchaseInProgress = false;
            }
        };

        // The client is built once per activity; connectBilling reuses it for each reconnect.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build();

        connectBilling();


        // Theme preference "1" forces light, "2" forces dark, and anything else, including the
        // default "0", follows the system.
        if(MyApplication.prefs.getString("theme", "0").equals("1")){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        }else if(MyApplication.prefs.getString("theme", "0").equals("2")){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        }

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            // Only the scheme-and-host prefix is removed, so the rest keeps its path form, ready
            // for the split on "/" in onStart or onNewIntent.
            deepLinkPath = uri.toString().toLowerCase().replace("https://transit-maps.example" + getString(R.string.app_prefix), "");
        }

        // Intro
        if (!app.isNeedUpdate("intro", 60l * 24 * 3600 * 1000)) {
            // The 60-day period is written as 60l so the product, 5,184,000,000 ms, is computed as
            // a long; in int arithmetic it would overflow. When app.isNeedUpdate reports false for
            // "intro", the intro is skipped.
            skipIntro = true;

            // AdsState.ready being true turns the intro back on; any exception while reading it
            // leaves the skip in place.
            try {
                if(AdsState.ready.get()) {
                    skipIntro = false;
                }
            }catch (Exception e){
            }
        }

        // Intro pages
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(true);
        // A limit of 4 is more than the two pages need, so both fragments stay alive while the
        // pager is shown.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float posOff, int posOffPix) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int current = viewPager.getCurrentItem();
                // Runs when a swipe settles on the main page while the intro is still active: the
                // intro is ended and paging locked, so the user cannot swipe back.
                if (state == ViewPager.SCROLL_STATE_IDLE && current > 0 && !skipIntro) {
                    // Finish slider

                    viewPager.setCurrentItem(1, true);
                    // Set before the delayed block, so later idle events on page 1 do not repeat
                    // this branch.
                    skipIntro = true;

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            viewPager.setCurrentItem(1, false);
                            viewPager.setPagingEnabled(false);

                            pagerAdapter.refreshPages();
                            pagerAdapter.notifyDataSetChanged();

                        }
                    }, 300);
                }
            }
        });

        // Start
        if (skipIntro) {
            // The page switch is done now and again after 300 ms, with paging locked both times,
            // so the pager ends on the main page.
            viewPager.setCurrentItem(1);
            viewPager.setPagingEnabled(false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    viewPager.setCurrentItem(1, false);
                    viewPager.setPagingEnabled(false);

                    pagerAdapter.refreshPages();
                    pagerAdapter.notifyDataSetChanged();
                }
            }, 300);
        }

        // The consent result arrives in onConsentInfoUpdated, which goes on to initAds.
        MyApplication.consentManager.requestConsentUpdate(MainIntroActivity.this, this::onConsentInfoUpdated);

        // Initialize the Mobile Ads SDK if we already have consent.
        if (MyApplication.consentManager.canRequestAds()) {
            // When consent already allows ads, initialization starts now instead of waiting for
            // the consent callback.
            initAds();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Replaces the stored intent so later getIntent calls return the new link.
        setIntent(newIntent);

        Uri uri = newIntent.getData();
        if (uri != null) {
            deepLinkPath = uri.toString().toLowerCase().replace("https://transit-maps.example" + getString(R.string.app_prefix), "");
        }

        // The link is handled once: here while the activity is started, else by onStart, which
        // follows for a stopped activity.
        boolean started = getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (deepLinkPath != null) {
            String[] parts = deepLinkPath.split("/");
            Handler handler = new Handler();

            // Needs all three segments and a started activity; the 500 ms delay gives the pages
            // time to receive the events.
            if (parts.length > 2 && started) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        MyApplication.fromStation = parts[1];
                        MyApplication.toStation = parts[2];
                        EventBus.getDefault().post(new NavigationEvent("setFrom." + parts[1]));
                        EventBus.getDefault().post(new NavigationEvent("setTo." + parts[2]));
                        EventBus.getDefault().post(new NavigationEvent("route"));

                        // The first segment chooses an extra view: "#scheme" or "#map"; any other
                        // value only sets and routes the stations.
                        if (parts[0].equals("#scheme")) EventBus.getDefault().post(new NavigationEvent("showScheme"));
                        if (parts[0].equals("#map")) EventBus.getDefault().post(new NavigationEvent("showMap"));
                    }
                }, 500);
            }
            // For a stopped activity the link is kept, and the following onStart reads it, so it
            // is handled exactly once.
            if (started) deepLinkPath = null;

        } else {
            deepLinkPath = null;
        }
    }

    /**
     * Saves the route list by joining each route's toJsonString with "~~~", so routes A and B
     * become "A~~~B", along with the cached stations, the station ids and the selected index;
     * onStart reads back these same keys.
     */
    @Override
    public void onPause() {

        String allStr = "";
        for (Route route : (List<Route>) MyApplication.itemList) {
            String jstr = route.toJsonString();
            if (allStr.length() > 0) allStr += "~~~";
            allStr += jstr;
        }

        MyApplication.prefsEditor.putString("allstr", allStr);
        // A null cachedFromStation or cachedToStation throws here before anything is committed.
        MyApplication.prefsEditor.putString("stationFrom", MyApplication.cachedFromStation.toString());
        MyApplication.prefsEditor.putString("stationTo", MyApplication.cachedToStation.toString());
        MyApplication.prefsEditor.putString("from", MyApplication.fromStation);
        MyApplication.prefsEditor.putString("to", MyApplication.toStation);
        MyApplication.prefsEditor.putInt("currentRoute", MyApplication.selectedIndex);


        MyApplication.prefsEditor.commit();
        // super.onPause runs only after the commit has written the state.
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 231 and 232 reopen the from and to station pickers after the permission dialog,
        // whatever the user chose.
        if (requestCode == 231) {
            EventBus.getDefault().post(new NavigationEvent("showFrom"));
        }
        if (requestCode == 232) {
            EventBus.getDefault().post(new NavigationEvent("showTo"));
        }
        // The suffix comes from the current permission state, not from grantResults: ".1" when
        // fine location is granted and ".0" otherwise.
        if (requestCode == 1 || requestCode == 3) {
            String k = "locationPermission.0";
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                k = "locationPermission.1";
            }
            EventBus.getDefault().post(new NavigationEvent(k));
        }
        // Reports the camera permission the same way, as "cameraPermission.1" when granted and
        // ".0" otherwise.
        if (requestCode == 2) {
            String k = "cameraPermission.0";
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && requestCode != 3) {
                k = "cameraPermission.1";
            }
            EventBus.getDefault().post(new NavigationEvent(k));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-queries purchases on every resume once billing is connected, so a purchase finished
        // outside the app is still recorded.
        if(removeAdsAvailable) queryInAppPurchases();
    }


    @Override
    public void onStart() {
        super.onStart();

        // A pending deep link replaces restoring the saved route, and the return skips clearing
        // the saved state. The link is cleared, so a later start restores the saved route.
        if (deepLinkPath != null) {
            // The split follows the same rules as onNewIntent, but only this path needs three or
            // more parts.
            final String[] parts = deepLinkPath.split("/");
            Handler handler = new Handler();

            if (parts.length >= 3) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        MyApplication.fromStation = parts[1];
                        MyApplication.toStation = parts[2];
                        EventBus.getDefault().post(new NavigationEvent("setFrom." + parts[1]));
                        EventBus.getDefault().post(new NavigationEvent("setTo." + parts[2]));
                        EventBus.getDefault().post(new NavigationEvent("route"));

                        if (parts[0].equals("#scheme")) EventBus.getDefault().post(new NavigationEvent("showScheme"));
                        if (parts[0].equals("#map")) EventBus.getDefault().post(new NavigationEvent("showMap"));
                    }
                }, 500);
            }
            deepLinkPath = null;
            return;

        } else {
            deepLinkPath = null;
            try {

                // The saved route is restored only while AdsState.ready is false and no activity
                // result has already set a route; any parse error is swallowed, which can leave a
                // partly restored state.
                if(!AdsState.ready.get()){
                    if(!routeRestored) {
                        MyApplication.itemList.clear();
                        String allstr = MyApplication.prefs.getString("allstr", "");
                        // Values of three characters or fewer, including the empty default, count
                        // as no saved routes; anything longer is split on "~~~", and each piece is
                        // parsed into a Route.
                        if (allstr.length() > 3) {
                            String[] allStructs = allstr.split("~~~");
                            if (allStructs.length > 0) {
                                for (String s : allStructs) {
                                    Route route = new Route();
                                    route.parse(s);
                                    MyApplication.itemList.add(route);
                                }
                            }
                        }
                        // The "{}" defaults give empty JSONObjects rather than nulls, which
                        // onPause later calls toString on.
                        MyApplication.cachedFromStation = new JSONObject(MyApplication.prefs.getString("stationFrom", "{}"));
                        MyApplication.cachedToStation = new JSONObject(MyApplication.prefs.getString("stationTo", "{}"));
                        MyApplication.fromStation = "" + MyApplication.prefs.getString("from", "");
                        MyApplication.toStation = "" + MyApplication.prefs.getString("to", "");
                        // -1 means no route was selected; the replay check below treats it as
                        // nothing to show.
                        MyApplication.selectedIndex = MyApplication.prefs.getInt("currentRoute", -1);

                        EventBus.getDefault().post(new NavigationEvent("datachanged"));
                    }
                }

            } catch (Exception e) {

            }

        }

        // The saved keys are reset right after being read, so the saved route is used once; the
        // next onPause writes it again.
        MyApplication.prefsEditor.putStringSet("alldata", new HashSet<String>());
        MyApplication.prefsEditor.putString("allstr", "");
        MyApplication.prefsEditor.putString("stationFrom", "{}");
        MyApplication.prefsEditor.putString("stationTo", "{}");
        MyApplication.prefsEditor.putString("from", "");
        MyApplication.prefsEditor.putString("to", "");
        MyApplication.prefsEditor.putInt("currentRoute", -1);
        MyApplication.prefsEditor.commit();


        // Replays the restored route 500 ms later only when one was selected and onActivityResult
        // has not already replayed a route.
        if(!routeRestored && MyApplication.selectedIndex >= 0) {

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    EventBus.getDefault().post(new NavigationEvent("setFrom." + MyApplication.fromStation));
                    EventBus.getDefault().post(new NavigationEvent("setTo." + MyApplication.toStation));
                    EventBus.getDefault().post(new NavigationEvent("routeComplited"));
                }
            }, 500);
        }
        routeRestored = false;
    }

    /**
     * The intro page loads 15 images from assets into views img0 to img14, then runs an endless
     * flip animation over views limg0 to limg14 in shuffled order until the intro is skipped or
     * the fragment stops.
     */
    public static class IntroPageFragment extends Fragment {
        public int sectionNumber;
        public int sectionCount;
        /**
         * A permutation of 0 to 14; it is shuffled at view creation and again after each full
         * 30-step cycle.
         */
        int[] imageOrder = new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
        View rootView;
        private Handler handler;

        /**
         * Does nothing while AdsState.ready is true, or before onCreateView has set handler and
         * rootView; otherwise schedules the first step 1500 ms out.
         */
        private void startIntroAnimation() {
            try{
                if(AdsState.ready.get()){
                    return;
                }
            }catch (Exception e){}

            if (handler == null || rootView == null) return;

            handler.postDelayed(new Runnable() {
                // Counts 0 to 29: steps 0 to 14 rotate imageOrder[step] from 0 to -90 degrees, and
                // steps 15 to 29 rotate imageOrder[step - 15] from 90 back to 0. For example, step
                // 17 brings imageOrder[2] back into view.
                int step = 0;

                public void run() {
                    // The loop ends without reposting once the intro is skipped.
                    if (skipIntro) return;

                    Log.d("intro", "intro");

                    // images order
                    int imgI = 0;
                    Float fromValue = 0f;
                    Float toValue = -90f;
                    if(step>=15){
                        imgI = imageOrder[step - 15];

                        fromValue = 90f;
                        toValue = 0f;
                    }else{
                        imgI = imageOrder[step];
                    }

                    // The view id is looked up by name at runtime, so the layout must define limg0
                    // to limg14.
                    int viewId = getResources().getIdentifier("limg" + imgI, "id", rootView.getContext().getPackageName());

                    View imgToAnimate = rootView.findViewById(viewId);
                    // Brings the turning view to the front so it is drawn over the others during
                    // the flip.
                    imgToAnimate.bringToFront();

                    ObjectAnimator animation = ObjectAnimator.ofFloat(imgToAnimate, "rotationY", fromValue, toValue);
                    animation.setDuration(700);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation.start();

                    step++;

                    // A full cycle is 30 steps of 1500 ms, 45 seconds in all, after which the
                    // order is reshuffled so the next cycle differs.
                    if (step >= 30) {
                        // reshuffle
                        step = 0;
                        shuffle(imageOrder);
                    }


                    handler.postDelayed(this, 1500);
                }
            }, 1500);

        }

        /**
         * The section number and count are stored as arguments, which onCreateView reads back.
         */
        public static IntroPageFragment newInstance(int sectionNumber, int sectionCount) {
            IntroPageFragment fragment = new IntroPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putInt("section_count", sectionCount);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Fisher-Yates shuffle: from the last index down to 1, each element swaps with one at a
         * random index between 0 and itself, so every permutation is equally likely; the array is
         * changed in place.
         */
        static void shuffle(int[] array)
        {
            Random rnd = new Random();
            for (int i = array.length - 1; i > 0; i--)
            {
                // Pick a random index from 0 to i
                int index = rnd.nextInt(i + 1);

                // Swap array[index] with the element at index i
                int a = array[index];
                array[index] = array[i];
                array[i] = a;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            sectionNumber = args.getInt("section_number");
            sectionCount = args.getInt("section_count");
            // This local shadows the field until it is assigned after all images load.
            View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
            try {
                for (int i = 0; i < 15; i++) {
                    int imageId = getResources().getIdentifier("img" + i, "id", rootView.getContext().getPackageName());
                    ImageView imageView = ((ImageView) rootView.findViewById(imageId));

                    // An IOException from any image skips the handler setup and the animation
                    // start, but the view is still returned, so the page shows with no animation.
                    InputStream ims = rootView.getContext().getAssets().open("img/" + i + ".png");
                    imageView.setImageBitmap(BitmapFactory.decodeStream(ims));
                    ims.close();
                }

                // The handler runs on the main looper, which the animators and view changes need.
                handler = new Handler(rootView.getContext().getApplicationContext().getMainLooper());
                this.rootView = rootView;
                // Shuffled before the first step, so each new view starts with a fresh order.
                shuffle(imageOrder);

                startIntroAnimation();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }


        @Override
        public void onStart() {
            super.onStart();
            // Restarts the loop that onStop stopped by clearing the handler; steps still pending,
            // such as the loop onCreateView started, are cleared first so only one loop runs.
            if(handler!=null) handler.removeCallbacksAndMessages(null);
            startIntroAnimation();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Removing all pending steps stops the loop while the fragment is not visible.
            if(handler!=null) handler.removeCallbacksAndMessages(null);
        }



    }

    /**
     * Marks the intro as skipped, which also ends the animation loop at its next step, and moves
     * to the main page after 300 ms. When AdsState.ready is true, it also routes after 500 ms from
     * the first station of the first line to the last station of the last line.
     */
    public void onIntroSkipped(){
        skipIntro = true;
        // load default selection
        try {
            if(AdsState.ready.get()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            MyApplication.fromStation = MyApplication.metroData.getJSONArray("jlines").getJSONObject(0).getJSONArray("stations").getJSONObject(0).getString("station_id");
                            JSONObject l = MyApplication.metroData.getJSONArray("jlines").getJSONObject(MyApplication.metroData.getJSONArray("jlines").length() - 1);
                            MyApplication.toStation = l.getJSONArray("stations").getJSONObject(l.getJSONArray("stations").length() - 1).getString("station_id");
                            EventBus.getDefault().post(new NavigationEvent("setFrom." + MyApplication.fromStation));
                            EventBus.getDefault().post(new NavigationEvent("setTo." + MyApplication.toStation));
                            EventBus.getDefault().post(new NavigationEvent("route"));
                        } catch (Exception e) {
                        }
                    }
                }, 500);
            }
        }catch (Exception e){

        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                viewPager.setCurrentItem(1, false);
                viewPager.setPagingEnabled(false);

                pagerAdapter.refreshPages();
                pagerAdapter.notifyDataSetChanged();

            }
        }, 300);
    }

    /**
     * If billing is not ready or the product details have not arrived, this only starts a
     * reconnect and returns, so the user must try again. The flow's result comes back through
     * purchaseUpdateListener.
     */
    void startPurchaseFlow() {
        if (!removeAdsAvailable || removeAdsDetails == null) {
            connectBilling();
            return;
        }
        if(purchaseInProgress) return;
        purchaseInProgress = true;
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(removeAdsDetails)
                                .build()))
                .build();

        // Launch the billing flow
        Log.d("billing", "" + billingClient.launchBillingFlow(this, billingFlowParams).toString());
    }

    /**
     * Queries in-app purchases; the results go to queryPurchasesListener and then to
     * handlePurchase.
     */
    void queryInAppPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), queryPurchasesListener);
    }

    /**
     * Once the purchase flag is saved, no connection is made and removeAdsAvailable stays false,
     * so later calls to startPurchaseFlow land here and return at once.
     */
    void connectBilling() {
        if (MyApplication.prefs.getBoolean("removeadspurchased", false) == true) return;
        removeAdsAvailable = false;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Each new setup clears the in-progress guard, whatever the result.
                purchaseInProgress = false;
                if (billingResult.getResponseCode() == 0) {
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            ImmutableList.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId("metro_remove_ads")
                                                            .setProductType("inapp")
                                                            .build()))
                                    .build();

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(BillingResult billingResult, List details) {

                                    Log.d("billing", billingResult.toString());
                                    Log.d("billing", details.toString());

                                    // Only the first returned product is kept; an empty list
                                    // leaves removeAdsDetails unchanged.
                                    if (details.size() > 0) {
                                        removeAdsDetails = (ProductDetails) details.get(0);
                                    }
                                }
                            }
                    );
                    queryInAppPurchases();
                    // Set as soon as the queries are sent, so startPurchaseFlow can still find
                    // removeAdsDetails null until the details reply arrives.
                    removeAdsAvailable = true;
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                removeAdsAvailable = false;
                // Retry the connection after a delay
                Log.d("billing", "onBillingServiceDisconnected");
                // Retries 6 seconds after a disconnect; the retry checks the saved purchase flag
                // again before reconnecting.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        connectBilling();
                    }
                }, 6000);

            }
        });
    }
}
