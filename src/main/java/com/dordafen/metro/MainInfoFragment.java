/*
 * Drives the main info screen: a cross-promotion banner picked from the "discovermore" data,
 * remove-ads and offline-map sections, buttons that open text screens, dialogs, email, sharing and
 * the privacy policy, and an image gallery pager. Gallery entries come from the "img_info" array,
 * sorted by "pos" and kept in the static imageInfo. That array is shared with the nested adapter
 * and the image fragments, which re-read it. The fragment listens on EventBus only between onStart
 * and onStop. A "removeadspurchased" event runs onRemoveAdsPurchased, which calls setupViews when
 * the views are not ready and then reapplies the purchase-dependent visibility. setupViews reads
 * getView(), so it needs the view from onCreateView to exist.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.kyiv.R;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainInfoFragment extends Fragment {
    /**
     * Tag passed to every Log call in this class.
     */
    static String logTag = "info";

    View bannerView, policyView = null;
    LinearLayout removeAdsLayout, offlineMapLayout;
    private ViewPager galleryPager;
    private GalleryAdapter galleryAdapter;
    /**
     * Static, so one array is shared by every instance, by GalleryAdapter and by each
     * GalleryImageFragment. It is reassigned in onStart, setupViews, onRemoveAdsPurchased and each
     * image page's onCreateView. It starts empty, so the adapter reports zero pages until data is
     * loaded.
     */
    static JSONArray imageInfo = new JSONArray();

    public MyApplication app;

    /**
     * Both are overwritten from the current display width whenever setupViews or an image page
     * runs. Gallery heights are derived from them.
     */
    static int screenWidth;
    static Double scale;
    /**
     * viewsReady stops onRemoveAdsPurchased from touching removeAdsLayout, bannerView or
     * offlineMapLayout before setupViews() has set them. It is cleared again in onStop().
     */
    boolean bannerShown = false, viewsReady = false;
    /**
     * Holds at most one policy popup. showPrivacyPolicy dismisses any previous one before creating
     * a new one.
     */
    PopupWindow policyPopup = null;
    private View rootView;

    /**
     * Builds a multi-line text of app and device details. If the package lookup throws
     * NameNotFoundException, the app lines are left out, but the OS, device, model, manufacturer
     * and display width and height lines are still appended.
     */
    public static String buildDeviceInfo(Activity context) {
        String DeviceInfo = "";
        try {
            PackageInfo pinfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            DeviceInfo = "\n APP Package Name: " + context.getPackageName();
            DeviceInfo +=
                    "\n APP Version Name: " + pinfo.versionName;
            DeviceInfo +=
                    "\n APP Version Code: " + pinfo.versionCode;
            // The extra newline leaves a blank line between the app block and the device block.
            DeviceInfo += "\n";
        } catch (PackageManager.NameNotFoundException e) {
        }
        DeviceInfo += "\n OS API Level: " + Build.VERSION.SDK + " ("
                + Build.VERSION.RELEASE + ")";
        DeviceInfo += "\n Device: " + Build.DEVICE;
        DeviceInfo += "\n Model: " + Build.MODEL + " (" + Build.PRODUCT + ")";
        DeviceInfo += "\n Manufacturer: " + Build.MANUFACTURER;
        DeviceInfo +=
                "\n screenWidth: " +
                        context.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        DeviceInfo +=
                "\n screenHeigth: " +
                        context.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        return DeviceInfo;
    }

    /* gallery */

    public static JSONArray sortByPos(JSONArray array) throws JSONException {
        // Copies each element into a list. getJSONObject throws JSONException for any element that
        // is not an object, and that exception reaches the caller. An empty input skips the sort
        // and returns an empty array.
        List<JSONObject> jsons = new ArrayList<JSONObject>();

        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.getJSONObject(i));
        }

        if (jsons.size() > 0) {
            // Collections.sort is stable, so entries with equal "pos" keep their input order. For
            // example, pos values 3, 1, 2 come out as 1, 2, 3.
            Collections.sort(jsons, new Comparator<JSONObject>() {
                public int compare(JSONObject o1, JSONObject o2) {
                    int pos1 = 0, pos2 = 0;
                    try {
                        pos1 = o1.getInt("pos");
                        pos2 = o2.getInt("pos");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If either object lacks an int "pos", the pair is treated as equal
                        // instead of failing the sort.
                        return 0;
                    }
                    return (pos1 - pos2);// ascending order
                }
            });
        }

        return new JSONArray(jsons);
    }

    /**
     * Inner class whose page count is read from the shared imageInfo each time it is asked. After
     * notifyDataSetChanged, the pager picks up a changed length. Every page is a new
     * GalleryImageFragment for its position.
     */
    public class GalleryAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public GalleryAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return MainInfoFragment.imageInfo.length();
        }

        @Override
        public Fragment getItem(int position) {
            return GalleryImageFragment.newInstance(position);
        }
    }

    public static class GalleryImageFragment extends Fragment {
        /**
         * The position is stored in the arguments bundle under "section_number", so it survives
         * when the system re-creates the fragment.
         */
        public static GalleryImageFragment newInstance(int num) {

            GalleryImageFragment f = new GalleryImageFragment();

            Bundle args = new Bundle();
            args.putInt("section_number", num);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_img, container, false);
            ImageView img = rootView.findViewById(R.id.img);

            int imageNumber = getArguments().getInt("section_number");

            try {
                // Each page re-reads and re-sorts "img_info" from the loaded data into the shared
                // array. On JSONException, the array keeps its previous contents.
                imageInfo = sortByPos(MyApplication.metroData.getJSONArray("img_info"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Height keeps a 666:500 width-to-height ratio. For example, width 1332 gives scale
            // 2.0 and height 1000. Width 1080 gives scale about 1.6216 and height 810.81, which is
            // truncated to 810.
            scale = (double) screenWidth / 666d;
            int height = Double.valueOf(500 * scale).intValue();

            try {
                // An index past the end of the array throws JSONException here. That leaves the
                // image without new layout params or a picture.
                JSONObject imgInfo = MainInfoFragment.imageInfo.getJSONObject(imageNumber);
                img.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,height));
                // Picasso loads asynchronously into the view, using the entry's "img" value as the
                // file name.
                Picasso.get().load("https://guides-media.example/uploads/i/i/"+imgInfo.getString("img")).into(img);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rootView;
        }
    }

    /* gallery */

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The application context is cast to MyApplication, and onStart and setupViews rely on
        // this reference.
        app = ((MyApplication) getContext().getApplicationContext());
        View rootView = inflater.inflate(R.layout.fragment_main_info, container, false);
        this.rootView = rootView;
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here pairs with the unregister call in onStop.
        EventBus.getDefault().register(this);
        try {
            if (MyApplication.metroData == null || !MyApplication.metroData.has("metro")) {
                // Data is loaded only when none exists or it lacks a "metro" key.
                app.loadMetroData(false);
            }

            if (MyApplication.metroData.has("img_info")) {
                imageInfo =  MyApplication.metroData.getJSONArray("img_info");
            }
            // If "img_info" is absent, the previous array, which starts empty, is still sorted and
            // kept.
            imageInfo = sortByPos(imageInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering, paired with register in onStart(), means removeadspurchased events reach
        // only a started fragment. Clearing viewsReady makes the next purchase event rebuild the
        // views.
        EventBus.getDefault().unregister(this);
        viewsReady = false;
    }

    public void onReady() {

    }

    public void setupViews() {
        // Set first, so onRemoveAdsPurchased treats the views as ready from here on. getView()
        // must be non-null when this runs.
        viewsReady = true;
        rootView = this.getView();
        ImageView bannerImg1 = rootView.findViewById(R.id.bannerImg1);
        ImageView bannerImg2 = rootView.findViewById(R.id.bannerImg2);
        ImageView bannerImg3 = rootView.findViewById(R.id.bannerImg3);
        ImageView bannerImg4 = rootView.findViewById(R.id.bannerImg4);
        bannerView = rootView.findViewById(R.id.banner);

        LinearLayout texts = rootView.findViewById(R.id.texts);
        TextView tTitle = rootView.findViewById(R.id.bannerTitle);
        TextView tText = rootView.findViewById(R.id.bannerText);
        Button bannerButton = rootView.findViewById(R.id.bannerButton);
        try {
            JSONArray discoverMore = MyApplication.metroData.getJSONArray("discovermore");
            // Every entry whose "url_android" contains "." plus the app name fills the same banner
            // views, so when several match, the last one's texts, images and click target win. A
            // missing key throws JSONException, which ends the loop but lets the rest of
            // setupViews run.
            for (int i = 0; i < discoverMore.length(); i++) {
                JSONObject jo = discoverMore.getJSONObject(i);
                String appname = jo.getString("url_android");
                Log.e(logTag, "."+ MyApplication.appName + " / " + appname);
                if (appname.contains("." + MyApplication.appName)) {
                    Log.e(logTag, appname);
                    tTitle.setText(app.getLocalizedString(jo, "title"));
                    tText.setText(app.getLocalizedString(jo, "text"));
                    bannerButton.setText(app.getLocalizedString(jo, "txt2"));

                    Picasso.get().load("https://guides-media.example/uploads/i/i/"+jo.getString("img_ipad")).into(bannerImg1);
                    Picasso.get().load("https://guides-media.example/uploads/i/i/"+jo.getString("img1")).into(bannerImg2);
                    Picasso.get().load("https://guides-media.example/uploads/i/i/"+jo.getString("img2")).into(bannerImg3);
                    Picasso.get().load("https://guides-media.example/uploads/i/i/"+jo.getString("img3")).into(bannerImg4);

                    // Takes the text between the first and second "=", so "x?id=a.b.c" yields
                    // "a.b.c".
                    final String packageId = jo.getString("url_android").split("=")[1];
                    bannerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            try {
                                // The market URI opens the store app. If no activity handles it,
                                // ActivityNotFoundException falls back to the store's web page for
                                // the same package.
                                startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                                                packageId)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri
                                                .parse("https://play.google.com/store/apps/details?id="
                                                        + packageId)));
                            }
                        }
                    });

                    bannerView.setVisibility(View.VISIBLE);

                    // Records that a banner entry matched. The visibility line after the loop
                    // relies on this flag.
                    bannerShown = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        removeAdsLayout = rootView.findViewById(R.id.removeads);
        Button removeAdsButton = rootView.findViewById(R.id.removeads_button);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            // The host activity is cast to MainIntroActivity, so this fragment must be hosted by
            // one for the purchase button to work.
            public void onClick(View v) {
                ((MainIntroActivity) getActivity()).startPurchaseFlow();
            }
        });

        boolean removeAdsPurchased = MyApplication.prefs.getBoolean("removeadspurchased", false);
        removeAdsLayout.setVisibility(removeAdsPurchased ? View.GONE : View.VISIBLE);
        // The banner stays visible only when remove-ads has not been bought and a matching entry
        // was found. Buying remove-ads hides both this banner and the remove-ads section.
        bannerView.setVisibility(!removeAdsPurchased && bannerShown ? View.VISIBLE : View.GONE);

        offlineMapLayout = rootView.findViewById(R.id.downloadofflinemap);

        Button downloadOfflineMapButton = rootView.findViewById(R.id.downloadofflinemap_button);
        downloadOfflineMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When remove-ads is bought, the four navigation events are posted at once in this
                // order. Otherwise a dialog asks first, and its positive button posts the same
                // four events.
                if (MyApplication.prefs.getBoolean("removeadspurchased", false)) {

                    EventBus.getDefault().post(new NavigationEvent("showMap"));
                    EventBus.getDefault().post(new NavigationEvent("showMapOffline"));
                    EventBus.getDefault().post(new NavigationEvent("offline-show"));
                    EventBus.getDefault().post(new NavigationEvent("offline-watch"));
                    return;
                }

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the positive button acts. The negative button shares this listener,
                        // and the switch ignores it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked

                                EventBus.getDefault().post(new NavigationEvent("showMap"));
                                EventBus.getDefault().post(new NavigationEvent("showMapOffline"));
                                EventBus.getDefault().post(new NavigationEvent("offline-show"));
                                EventBus.getDefault().post(new NavigationEvent("offline-watch"));

                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getText(R.string.download_offline_map_text))
                        .setPositiveButton(getString(R.string.watch_video_to_download), dialogClickListener)
                        .setNegativeButton(getText(R.string.cancel), dialogClickListener).show();
            }
        });
        // The offline-map section is hidden once the app reports that an offline map is present.
        offlineMapLayout.setVisibility(app.hasOfflineMap() ? View.GONE : View.VISIBLE);

        Button fareButton = rootView.findViewById(R.id.fare_button);
        fareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fare, ticketing and lines buttons all open MainInfoText and differ only in
                // the "type" extra they pass.
                Intent i = new Intent(getContext(), com.dordafen.metro.MainInfoText.class);
                i.putExtra("type", "fare");
                getContext().startActivity(i);
            }
        });

        Button ticketingButton = rootView.findViewById(R.id.ticketing_button);
        ticketingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getContext(), com.dordafen.metro.MainInfoText.class);
                i.putExtra("type", "ticketing");
                getContext().startActivity(i);
            }
        });

        Button linesButton = rootView.findViewById(R.id.lines_button);
        linesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getContext(), com.dordafen.metro.MainInfoText.class);
                i.putExtra("type", "lines");
                getContext().startActivity(i);
            }
        });


        Button languageButton = rootView.findViewById(R.id.settings_button);
        languageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LanguageDialogFragment languageDialog = new LanguageDialogFragment();
                languageDialog.show(getChildFragmentManager(), "tag");
            }
        });

        languageButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // A long press reloads the data with true and shows a short toast. Returning true
                // consumes the press, so no click follows.
                app.loadMetroData(true);
                Toast.makeText(getActivity(), "...", Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        Button themeButton = rootView.findViewById(R.id.theme_button);
        themeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ThemeDialogFragment themeDialog = new ThemeDialogFragment();
                themeDialog.show(getChildFragmentManager(), "tag");
            }
        });

        Button discovermore = rootView.findViewById(R.id.discovermore_button);
        discovermore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any exception from starting the activity is printed instead of thrown.
                try {
                    Intent i = new Intent(getContext(), DiscovermoreActivity.class);
                    getContext().startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button contactButton = rootView.findViewById(R.id.contact_button);
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String DeviceInfo = buildDeviceInfo(getActivity());
                String TO = "info@vendor-site.example";
                Uri uri = Uri.fromParts("mailto", TO, null);
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The body
                // starts with blank lines for the user's text, followed by a marker line and the
                // device details.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "\n\n\n\n\n\n*** DO NOT DELETE ***\n\n" +
                                "" +
                                DeviceInfo);
                startActivity(Intent.createChooser(
                        emailIntent, "Send email..."));
            }
        });

        Button ratebutton = rootView.findViewById(R.id.rate_button);
        ratebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                RateHelper.showRateDialog(getContext(), getChildFragmentManager());
            }
        });

        Button gdprbutton = rootView.findViewById(R.id.gdpr_button);
        gdprbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyApplication.consentManager.showPrivacyOptionsForm(getActivity(), consentInfo -> {
                    // nothing to do once the form is closed
                });
            }
        });

        // The consent row is hidden when the consent manager reports that privacy options are not
        // required.
        if (MyApplication.consentManager.isPrivacyOptionsRequired() == false)
            rootView.findViewById(R.id.gdpr).setVisibility(View.GONE);

        Button policybutton = rootView.findViewById(R.id.policy_button);
        policybutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPrivacyPolicy();
            }
        });

        Button sharebutton = rootView.findViewById(R.id.share_button);
        sharebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text is a store link built from the app name.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.dordafen.metro."+ MyApplication.appName);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        });

        // Uses the same 666:500 calculation as the image pages, so the pager is as tall as the
        // images it shows.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        scale = (double) screenWidth / 666d;
        int height = Double.valueOf(500 * scale).intValue();

        try {
            if (MyApplication.metroData == null || !MyApplication.metroData.has("metro")) {
                app.loadMetroData(false);
            }

            if (MyApplication.metroData.has("img_info")) {
                imageInfo =  MyApplication.metroData.getJSONArray("img_info");
            }
            imageInfo = sortByPos(imageInfo);
            // The adapter uses the child fragment manager, so the gallery pages are nested inside
            // this fragment.
            this.galleryAdapter = new GalleryAdapter(this.getChildFragmentManager());
            this.galleryPager = rootView.findViewById(R.id.galleryPager);
            this.galleryPager.setAdapter(this.galleryAdapter);
            // Keeps three pages on each side of the current one alive.
            this.galleryPager.setOffscreenPageLimit(3);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException returns early, which skips the pager sizing and the indicator setup.
            return;
        }

        try {
            // When adsAllowed is true, the limit is raised to 30. Any exception from this check is
            // ignored, and the limit stays at 3.
            if (AdsState.adsAllowed.get())
                this.galleryPager.setOffscreenPageLimit(30);
        } catch (Exception e) {
        }

        // Replaces the pager's layout params with LinearLayout params, which relies on its parent
        // being a LinearLayout.
        galleryPager.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,height));
        UnderlinePageIndicator indicators = rootView.findViewById(R.id.indicators);
        // With fading off, the underline indicator stays visible and tracks the pager's current
        // page.
        indicators.setFades(false);
        indicators.setViewPager(this.galleryPager);
    }

    /**
     * Rebuilds the views if they are not ready, for example after onStop has cleared the flag. It
     * then reapplies the same purchase and offline-map visibility that setupViews sets, and
     * reloads and re-sorts the gallery data before notifying the adapter.
     */
    public void onRemoveAdsPurchased() {
        if (!viewsReady)
            setupViews();

        boolean removeAdsPurchased = MyApplication.prefs.getBoolean("removeadspurchased", false);
        removeAdsLayout.setVisibility(removeAdsPurchased ? View.GONE : View.VISIBLE);
        bannerView.setVisibility(!removeAdsPurchased && bannerShown ? View.VISIBLE : View.GONE);
        offlineMapLayout.setVisibility(app.hasOfflineMap() ? View.GONE : View.VISIBLE);

        try {
            if (MyApplication.metroData.has("img_info")) {
                imageInfo = MyApplication.metroData.getJSONArray("img_info");
            }
            imageInfo = sortByPos(imageInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Makes the pager re-read getCount and its pages from the refreshed shared array.
        galleryAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the privacy policy in a full-screen popup with a web view. Any exception while
     * building or showing it is printed, and no popup appears.
     */
    void showPrivacyPolicy() {
        try {
            if (policyPopup != null) {
                policyPopup.dismiss();
                policyPopup = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // inflate the custom popup layout without a parent
            policyView = inflater.inflate(R.layout.policy, null);

            policyPopup = new PopupWindow(policyView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            // A focusable popup receives key events, including back, which dismisses it.
            policyPopup.setFocusable(true);

            Button b = policyView.findViewById(R.id.back);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clearing the field lets the next call create a fresh popup.
                    policyPopup.dismiss();
                    policyPopup = null;
                }
            });

            // show a placeholder page, then load the policy after a short delay
            final WebView webView = policyView.findViewById(R.id.web);
            webView.loadDataWithBaseURL(
                    null, "<html><head><title>TITLE!!!</title></head><body><p>Loading...</p></body></html>", "text/html", "UTF-8", null

            );

            // The handler is bound to the calling thread's looper, and the policy URL loads 1000
            // ms after the placeholder page.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    webView.loadUrl("https://vendor-site.example/privacypolicy?appdsg");
                }
            }, 1000);

            // Stores this fragment as the popup view's tag.
            policyView.setTag(this);

            // Posting to the root view defers showing the popup to a later pass of the UI message
            // loop.
            rootView.getRootView().post(new Runnable() {
                public void run() {
                    policyPopup.showAtLocation(rootView.getRootView(), Gravity.CENTER, 0, 0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, as required for the view changes in onRemoveAdsPurchased. Messages
     * other than "removeadspurchased" are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event){
        if (event.message.equals("removeadspurchased")) {
            this.onRemoveAdsPurchased();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
