/*
 * A sliding panel holds two ViewPagers over the same route list, MyApplication.itemList: one pager
 * of DiagramFragment pages and one of RouteFragment pages, each page built for one route index.
 * The panel's height changes through touch drags and ValueAnimator runs (collapse, expand, hide,
 * resetToStart), and expansion and page changes are announced as NavigationEvents on the default
 * EventBus. Both pagers share the selection through app.selectedIndex: a page change stores the
 * index before posting "routePage.N", while selectPage sets suppressPageSync so that moves made
 * from outside post nothing. setup must run before any page is created, because it fills the
 * static app and anchorView that the fragments use for data access and row widths.
 */
package com.dordafen.metro;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.kyiv.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects children with the ids handle, bigpager and pager, which setup finds. setup must run
 * before collapse, hide, expand or any pager method, since those use fields it assigns.
 */
public class SlideDownView extends RelativeLayout {

    /**
     * Pager of DiagramFragment pages (R.id.pager). It also carries the drag-to-resize touch
     * handling.
     */
    private MyPager pager;
    private RoutePagerAdapter routeAdapter;
    private DiagramPagerAdapter diagramAdapter;
    /**
     * Static so that the nested static fragments can reach the application object. It is assigned
     * in setup.
     */
    private static MyApplication app;
    /**
     * Pager of RouteFragment pages (R.id.bigpager).
     */
    private MyPager routePager;
    /**
     * Its height is added to collapsedHeight to give the expanded height.
     */
    FrameLayout container;
    /**
     * Panel height captured at ACTION_DOWN. Drags add the finger's vertical travel to it.
     */
    float startHeight;
    /**
     * The most recently set-up panel. RouteFragment sizes its rows to this view's width, so rows
     * take whatever width it has when the page view is built.
     */
    static View anchorView;


    private Fragment parentFragment;
    /**
     * While true, both pagers' page listeners return at once, so moves made by selectPage neither
     * change app.selectedIndex nor post a NavigationEvent.
     */
    public boolean suppressPageSync = false;

    public SlideDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private View handleView;
    /**
     * 80 dp in pixels, set in setup; for example, 160 px at density 2.0.
     */
    private float collapsedHeight;
    void collapse() {
        // Animates from the current height to collapsedHeight over 500 ms, through a
        // HeightEvaluator bound to this view. OvershootInterpolator(1f) carries the value a little
        // past the target before it settles.
        ValueAnimator vA = ValueAnimator.ofObject(new HeightEvaluator(this),getHeight(),(int)collapsedHeight ).setDuration(500);
        vA.setInterpolator(new OvershootInterpolator(1f));
        vA.start();
    }

    /**
     * Both adapters return POSITION_NONE, so every page fragment is recreated from the current
     * itemList.
     */
    void notifyAdapters() {
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds both pagers' pages, then shrinks to zero height over 300 ms at constant speed, with
     * no overshoot.
     */
    void hide() {
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();
        ValueAnimator vA = ValueAnimator.ofObject(new HeightEvaluator(this),getHeight(), 0).setDuration(300);
        vA.setInterpolator(new LinearInterpolator());
        vA.start();

    }



    /**
     * Creates both adapters on parentFragment's child fragment manager, so their page fragments
     * live inside that fragment, and installs the page, scroll and touch listeners. ismap is
     * passed to every RouteFragment, where it picks the label and the event of the map button.
     */
    public void setup(FrameLayout container, Fragment parentFragment, boolean ismap) {
        anchorView = this;
        handleView = findViewById(R.id.handle);
        this.container = container;
        this.parentFragment = parentFragment;
        // This static assignment must have run before any fragment uses app.
        app = (MyApplication) this.getContext().getApplicationContext();
        FragmentManager fm = parentFragment.getChildFragmentManager();
        routeAdapter = new RoutePagerAdapter(fm, ismap);
        routePager = findViewById(R.id.bigpager);
        routePager.setAdapter(routeAdapter);
        collapsedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

        routePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(final int position) {

                // Pages moved by selectPage are ignored here.
                if (suppressPageSync) {
                    return;
                }

                // Both pagers share app.selectedIndex, so once one pager's change has stored the
                // position, the other pager's matching change posts nothing.
                if (app.selectedIndex != position) {

                    app.selectedIndex = position;
                    // This Handler uses the calling thread's looper; page callbacks arrive on the
                    // UI thread.
                    Handler h = new Handler();

                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Posted 300 ms later. position is the final parameter captured by the
                            // Runnable, so page 2 gives routePage.2.
                            EventBus.getDefault().post(new NavigationEvent("routePage." + position));
                        }
                    }, 300);
                }
            }
        });
        routePager.setCustomScrollChangeListener(new MyPager.PagerScrollListener() {
            @Override
            public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
                //компенсировать скролл вью пейджера на ширину диаграммы
                for(int i = 0; i < routePager.getChildCount(); i++) {
                    // Each page view must contain a diagram view. The offset is scrollX minus the
                    // current page's left edge; for example, width 1080, current item 1 and scroll
                    // 1200 give 120.
                    DiagramView dv = routePager.getChildAt(i).findViewById(R.id.diagram);
                    dv.setScrolledBy(l - (routePager.getCurrentItem() * routePager.getWidth()));
                }
            }
        });
        diagramAdapter = new DiagramPagerAdapter(fm);
        pager = findViewById(R.id.pager);
        pager.setAdapter(diagramAdapter);



        // Same selection sync as the route pager, and it posts the same routePage.N event.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(final int position) {

                if (suppressPageSync) {
                    return;
                }

                if (app.selectedIndex != position) {

                    app.selectedIndex = position;
                    Handler h = new Handler();

                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new NavigationEvent("routePage." + position));
                        }
                    }, 300);
                }
            }
        });
        pager.setCustomScrollChangeListener(new MyPager.PagerScrollListener() {
            @Override
            public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
                Log.d("tsx", "onScrollChange: " + l);
                for(int i = 0; i < pager.getChildCount(); i++) {
                    DiagramView dv = pager.getChildAt(i).findViewById(R.id.diagram);
                    // Same offset as for the route pager; for example, width 1000, current item 2
                    // and scroll 2250 give 250.
                    dv.setScrolledBy(l - (pager.getCurrentItem() * pager.getWidth()));
                }
            }
        });

        // Decides, per gesture, between a vertical resize and a horizontal page swipe. gesture is
        // 0 while undecided, 1 for vertical and 2 for horizontal, and it is reset on ACTION_DOWN
        // and on release.
        pager.setOnTouchListener(new OnTouchListener() {
            float downY = 0;
            float downX = 0;
            float lastY = 0;
            float lastX = 0;
            boolean movingDown = false;
            // Replaced by 20 dp on every ACTION_DOWN, so the 100 px start value applies only if a
            // move arrives before any down.
            float slop = 100;
            int gesture = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Computed before the switch, so on ACTION_DOWN it uses the previous gesture's
                // downX. Only ACTION_MOVE reads it.
                float deltaX = (event.getRawX() - downX);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        lastY = event.getRawY();
                        downX = event.getRawX();
                        lastX = event.getRawX();

                        // Resize base for this gesture.
                        startHeight = getHeight();

                        gesture = 0;
                        slop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A tap (gesture still 0) or a vertical drag expands the panel to
                        // collapsedHeight plus the container height and posts slidedown. A
                        // horizontal swipe leaves the height as it is.
                        if (gesture == 1 || gesture == 0) {
                            ValueAnimator vA = ValueAnimator.ofObject(new HeightEvaluator(SlideDownView.this),getHeight(),(int)(collapsedHeight + container.getHeight()) ).setDuration(500);
                            vA.setInterpolator(new OvershootInterpolator(1f));
                            vA.start();
                            EventBus.getDefault().post(new NavigationEvent("slidedown"));
                        }

                        gesture = 0;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaY = (event.getRawY() - downY);

                        // The direction is decided once per gesture. The horizontal test runs
                        // second, so a move past the slop on both axes at once counts as a swipe;
                        // for example, slop 40 px, deltaY 50 and deltaX 45 give gesture 2.
                        if (gesture == 0) {
                            if (Math.abs(deltaY) > slop) {
                                gesture = 1;
                            }
                            if (Math.abs(deltaX) > slop) {
                                gesture = 2;
                            }
                        }

                        if (gesture == 1) {
                            ViewGroup.LayoutParams layoutParams = getLayoutParams();
                            // Height follows the finger directly, e.g. start 800 + deltaY −150 =
                            // 650px; a long upward drag stops at zero, since -1 and -2 would mean
                            // match or wrap.
                            layoutParams.height = Math.max(0, (int) (startHeight + deltaY));
                            setLayoutParams(layoutParams);
                            movingDown = event.getRawY() > lastY;
                        }
                        // Updated on every move, whatever the gesture.
                        lastY = event.getRawY();
                        break;
                }
                // Returning true consumes the event, so during a vertical drag the pager's own
                // touch handling doesn't run and it doesn't page. Undecided and horizontal
                // gestures reach the pager.
                return gesture == 1;
            }
        });
    }

    /**
     * Supplies one RouteFragment per entry of MyApplication.itemList.
     */
    private static class RoutePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        boolean isMap;
        public RoutePagerAdapter(FragmentManager fm, boolean ismap) {
            super(fm);
            isMap = ismap;
        }

        @Override
        public int getCount() {
            // Same count as DiagramPagerAdapter, so page index n means the same route in both
            // pagers.
            int size = MyApplication.itemList.size();
            if (size < 1) {
                size = 0;
            }

            return size;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page instead of
            // keeping the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return RouteFragment.newInstance(position, isMap);
        }
    }

    /**
     * Supplies one DiagramFragment per route in MyApplication.itemList.
     */
    private static class DiagramPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public DiagramPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            int size = MyApplication.itemList.size();
            if (size < 0) {
                size = 0;
            }

            return size;
        }

        @Override
        public int getItemPosition(Object object) {
            // As in RoutePagerAdapter, every page is rebuilt on notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return DiagramFragment.newInstance(position);
        }
    }

    /**
     * Page showing the diagram and the distance, time and price summary for route n.
     */
    public static class DiagramFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static DiagramFragment newInstance(int sectionNumber) {
            // The index travels in the arguments Bundle, so a fragment recreated by the framework
            // keeps it.
            DiagramFragment fragment = new DiagramFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;

        }

        public DiagramFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int n = getArguments().getInt(ARG_SECTION_NUMBER);

            View rootView = inflater.inflate(R.layout.fragment_diagram, container, false);


            DiagramView dv = rootView.findViewById(R.id.diagram);

            dv.setN(n);

            TextView vDist = rootView.findViewById(R.id.vDist);
            TextView vTime = rootView.findViewById(R.id.vTime);
            TextView vPrice = rootView.findViewById(R.id.vPrice);


            // The texts are set only while route n still exists; for example, n 2 needs at least 3
            // routes, and otherwise the texts keep their layout values. A failure while filling
            // them is logged along with n and the list.
            if(MyApplication.itemList.size() >= n+1) {
                try {
                    // One decimal place, so km 12.34 shows as 12.3 km. String.format uses the
                    // default locale, so the decimal separator can be a comma.
                    vDist.setText(String.format("%.1f km", ((Route) MyApplication.itemList.get(n)).km));
                    vTime.setText(((Route) MyApplication.itemList.get(n)).time);
                    vPrice.setText(((Route) MyApplication.itemList.get(n)).price);
                } catch(Exception e) {
                    Log.d("a", "onCreateView: " + n);
                    Log.d("a", MyApplication.itemList.toString());
                    e.printStackTrace();
                }
            }

            ImageView arr = rootView.findViewById(R.id.slideIcon);
            Animation slide = AnimationUtils.loadAnimation(this.getContext(), R.anim.slidedown);
            // Starts the slidedown animation on the arrow icon each time the page view is built.
            arr.startAnimation(slide);

            return rootView;


        }




    }

    /**
     * Detail page for route n: a banner, the start and end station summary, route tab buttons, the
     * step list, totals, and buttons for the store, favourites, cancel and map. It listens for
     * NavigationEvents while started.
     */
    public static class RouteFragment extends Fragment {


        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static RouteFragment newInstance(int sectionNumber, boolean ismap) {
            RouteFragment fragment = new RouteFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            // ismap decides the map button's label and the event it posts.
            args.putBoolean("ismap", ismap);
            fragment.setArguments(args);
            return fragment;

        }

        public RouteFragment() {
        }

        /**
         * The page's scroll view. onMessageEvent scrolls it.
         */
        MyScrollView scrl;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int n = getArguments().getInt(ARG_SECTION_NUMBER);
            final boolean ismap = getArguments().getBoolean("ismap");
            View rootView = inflater.inflate(R.layout.fragment_route, container, false);

            // The banner is built and added to greklam on every page. A non-empty
            // MyApplication.bannerId is used as its unit id; otherwise a fixed id is set.
            AdRequest adRequest = new AdRequest.Builder().build();
            FragmentActivity ctx = getActivity();
            AdView mAdView = new AdView(ctx);
            mAdView.setAdSize(AdSize.BANNER);
            if (MyApplication.bannerId != null && MyApplication.bannerId.length() > 0) {
                mAdView.setAdUnitId(MyApplication.bannerId);
                Log.d("banner id", MyApplication.bannerId);
            } else {
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            }
            LinearLayout gr = rootView.findViewById(R.id.greklam);
            gr.addView(mAdView);

            try {
                // Nothing is loaded while ads are disabled. When the removeadspurchased preference
                // is true the banner is hidden; otherwise a request is sent.
                if (!AdsState.disabled.get()) {
                    if (MyApplication.prefs.getBoolean("removeadspurchased", false)) {
                        mAdView.setVisibility(View.GONE);
                    } else {
                        mAdView.loadAd(adRequest);
                    }
                }
            } catch (Exception e){}

            // Any exception thrown while building the rest of the page is printed, and the partly
            // built view is still returned.
            try {
                DiagramView dv = rootView.findViewById(R.id.diagram);
                dv.setN(n);

                // Row heights are 48 dp for station rows and 32 dp for label rows; for example, 96
                // px and 64 px at density 2.0.
                final int lineH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
                final int lineHSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

                try {


                    LinearLayout ll = rootView.findViewById(R.id.shortRoute);

                    // Four summary rows, in order: the Departure label, the start station, the
                    // Destination label and the end station. Label rows use grey 888888 with an
                    // empty second text.
                    View stv = new RouteView(rootView.getContext(), 1, getString(R.string.Departure), "", "888888");
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(anchorView.getWidth(), lineHSmall);
                    stv.setLayoutParams(params);

                    ll.addView(stv);

                    // cachedFromStation and cachedToStation hold the start and end stations; a
                    // missing line_color raises JSONException and stops adding the remaining
                    // summary rows.
                    View stv3 = new RouteView(rootView.getContext(), 1, app.getDisplayString(MyApplication.cachedFromStation, "station_name"), app.getEnglishString(MyApplication.cachedFromStation, "station_name"), MyApplication.cachedFromStation.getString("line_color"));
                    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(anchorView.getWidth(), lineH);
                    stv3.setLayoutParams(params3);

                    ll.addView(stv3);

                    View stv2 = new RouteView(rootView.getContext(), 1, getString(R.string.Destination), "", "888888");
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(anchorView.getWidth(), lineHSmall);
                    stv2.setLayoutParams(params2);
                    ll.addView(stv2);

                    View stv4 = new RouteView(rootView.getContext(), 1, app.getDisplayString(MyApplication.cachedToStation, "station_name"), app.getEnglishString(MyApplication.cachedToStation, "station_name"), MyApplication.cachedToStation.getString("line_color"));
                    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(anchorView.getWidth(), lineH);
                    stv4.setLayoutParams(params4);
                    ll.addView(stv4);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final LinearLayout ll = rootView.findViewById(R.id.route);


                for (int i = 0; i < 4; i++) {
                    // Up to four tab buttons, looked up by the resource names b0 to b3.
                    Button b = rootView.findViewById(getResources().getIdentifier("b" + i, "id", getContext().getPackageName()));

                    // Tabs show only when there are at least two routes and i is a valid index, so
                    // with no route or one route every tab is gone. The current page's tab is
                    // disabled and highlighted and the others are gray, with left, right or middle
                    // shapes by position; for example, three routes on page 1 give b0 gray left,
                    // b1 highlighted middle, b2 gray right and b3 gone.
                    if (MyApplication.itemList.size() != 1 && i <= MyApplication.itemList.size() - 1) {
                        b.setVisibility(View.VISIBLE);
                        if (i == n) {
                            b.setEnabled(false);
                            if (i == 0) {
                                b.setBackgroundResource(R.drawable.button_enabled_left);
                            } else if (i == MyApplication.itemList.size() - 1) {
                                b.setBackgroundResource(R.drawable.button_enabled_right);
                            } else {
                                b.setBackgroundResource(R.drawable.button_enabled_middle);
                            }
                        } else {
                            b.setEnabled(true);
                            if (i == 0) {
                                b.setBackgroundResource(R.drawable.button_gray_left);
                            } else if (i == MyApplication.itemList.size() - 1) {
                                b.setBackgroundResource(R.drawable.button_gray_right);
                            } else {
                                b.setBackgroundResource(R.drawable.button_gray_middle);
                            }
                        }
                    } else {
                        b.setVisibility(View.GONE);
                    }

                    // The tag holds the index so the shared click logic can read it back.
                    b.setTag("" + i);
                    b.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nn = Integer.parseInt((String) v.getTag());
                            // The index is stored before routePage.nn is posted, with no delay
                            // here, so if the pagers then move to that page, their listeners find
                            // the index unchanged and post nothing more.
                            if (app.selectedIndex != nn) {
                                app.selectedIndex = nn;

                                EventBus.getDefault().post(new NavigationEvent("routePage." + nn));
                            }


                        }
                    });
                }


                RouteView lineView = null;
                TextView tName = null;
                TextView tTime = null;
                LinearLayout timeLayout = null;
                LinearLayout transferLayout = null;
                LinearLayout towardLayout = null;
                TextView tTowardName = null;
                RouteView tTowardMark = null;
                View divider = null;


                // 45 dp per station row of the step list.
                int lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());

                // Colour of the previous step's line. A transfer block uses it as the colour the
                // transfer comes from.
                String lastColor = "";
                View betweenPoint = null;

                if (MyApplication.itemList.size() >= n + 1) {
                    if (((Route) MyApplication.itemList.get(n)).routeSteps != null) {
                        for (int i = 0; i < ((Route) MyApplication.itemList.get(n)).routeSteps.size(); i++) {
                            try {
                                JSONObject item = (JSONObject) ((Route) MyApplication.itemList.get(n)).routeSteps.get(i);

                                // Row shape by position: 3 for the first step, 2 for the last and
                                // 4 otherwise. A single step gets 2, since the last-step test runs
                                // after the first-step test.
                                int lineType = 4;

                                if (i == 0) {
                                    lineType = 3;
                                }
                                if (i == ((Route) MyApplication.itemList.get(n)).routeSteps.size() - 1) {
                                    lineType = 2;
                                }


                                // A step with station_id becomes one station row; any other step
                                // feeds the transfer block between two stations.
                                if (item.has("station_id")) {
                                    // a station ends the current transfer block
                                    betweenPoint = null;
                                    View tv = new RouteView(rootView.getContext(), lineType, app.getDisplayString(item, "station_name"), app.getEnglishString(item, "station_name"), item.getString("line_color"));
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(anchorView.getWidth(), lineHeight);
                                    tv.setLayoutParams(params);
                                    ll.addView(tv);
                                    lastColor = item.getString("line_color");
                                } else {
                                    // Consecutive non-station steps share one transfer block. It
                                    // is inflated at the first of them, with its transfer, time
                                    // and divider sections hidden; its line view uses type 5 and
                                    // its toward mark type 1.
                                    if (betweenPoint == null) {
                                        betweenPoint = inflater.inflate(R.layout.transfer, null);
                                        lineView = betweenPoint.findViewById(R.id.line);
                                        lineView.lineType = 5;
                                        transferLayout = betweenPoint.findViewById(R.id.transferLayout);
                                        transferLayout.setVisibility(View.GONE);
                                        tName = betweenPoint.findViewById(R.id.transferName);
                                        tTime = betweenPoint.findViewById(R.id.transferTime);
                                        timeLayout = betweenPoint.findViewById(R.id.timeLayout);
                                        timeLayout.setVisibility(View.GONE);
                                        divider = betweenPoint.findViewById(R.id.divider);
                                        divider.setVisibility(View.GONE);
                                        towardLayout = betweenPoint.findViewById(R.id.towardLayout);
                                        tTowardName = betweenPoint.findViewById(R.id.towardName);
                                        tTowardMark = betweenPoint.findViewById(R.id.towardMark);
                                        tTowardMark.lineType = 1;

                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(anchorView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                                        betweenPoint.setLayoutParams(params);
                                        ll.addView(betweenPoint);
                                    }
                                    // A step with line_name is a change of line: the block's line
                                    // runs from lastColor to the new line's colour, and
                                    // transfer_time, if present, shows the time section. For
                                    // example, after a station of colour ff0000, a step with
                                    // line_color 0000ff gives lineColor 0000ff and lineColorEnd
                                    // ff0000.
                                    if (item.has("line_name")) {
                                        transferLayout.setVisibility(View.VISIBLE);
                                        tName.setTextColor(Color.parseColor("#" + item.getString("line_color")));

                                        lineView.lineColor = item.getString("line_color");
                                        lineView.lineColorEnd = lastColor;
                                        tName.setText(item.getString("line_name"));
                                        if (item.has("transfer_time")) {
                                            timeLayout.setVisibility(View.VISIBLE);
                                            tTime.setText(item.getString("transfer_time"));
                                        }
                                    } else {
                                        // A direction step without line_name colours the block's
                                        // line only if no transfer has been shown in this block.
                                        // It then fills the toward name and mark with its line's
                                        // colour.
                                        if (transferLayout.getVisibility() == View.GONE) {

                                            lineView.lineColor = item.getString("line_color");
                                            lineView.lineColorEnd = item.getString("line_color");
                                        }
                                        towardLayout.setVisibility(View.VISIBLE);
                                        tTowardName.setText(app.getDisplayString(item, "station_name"));
                                        tTowardName.setTextColor(Color.parseColor("#" + item.getString("line_color")));
                                        tTowardMark.lineColor = item.getString("line_color");

                                    }

                                    // The divider appears only when a block shows both a transfer
                                    // and a direction.
                                    if (transferLayout.getVisibility() == View.VISIBLE && towardLayout.getVisibility() == View.VISIBLE) {
                                        divider.setVisibility(View.VISIBLE);
                                    }

                                    // Both kinds of step update lastColor.
                                    lastColor = item.getString("line_color");


                                }
                            } catch (JSONException | IllegalArgumentException e) {
                                // A step with a missing or malformed line colour is skipped, so the
                                // rest of the page is still built and wired.
                                e.printStackTrace();
                            }
                        }

                    }

                }

                // Totals are set only when route n exists, as in DiagramFragment.
                TextView tv = rootView.findViewById(R.id.km);

                if(MyApplication.itemList.size() >=n+1) {

                    tv.setText(String.format("%.1f km", ((Route) MyApplication.itemList.get(n)).km));
                }
                tv = rootView.findViewById(R.id.time);

                if(MyApplication.itemList.size() >=n+1) {
                    tv.setText(((Route) MyApplication.itemList.get(n)).time);
                }

                tv = rootView.findViewById(R.id.price);

                if(MyApplication.itemList.size() >=n+1) {
                    tv.setText(((Route) MyApplication.itemList.get(n)).price);
                }
                LinearLayout priceBtn = rootView.findViewById(R.id.pricebtn);

                priceBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens a store listing through a market: URI, falling back to the web
                            // page when no activity handles that URI.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.rates")));
                        } catch (ActivityNotFoundException e) {
                             startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.rates")));

                        }
                    }
                });


                final Button favButton = rootView.findViewById(R.id.showFav);
                favButton.setText(R.string.favorites);

                // One key per station pair and route index; for example, stations A and B on page
                // 1 give A-B-1.
                final String favKey = String.format("%s-%s-%d",MyApplication.fromStation, MyApplication.toStation, n );
                // Darker tint for a saved favourite, lighter tint otherwise.
                ViewCompat.setBackgroundTintList(favButton, ColorStateList.valueOf(MyApplication.favorites.has(favKey) ? 0xFF150DAD : 0xFF463AF0));
                favButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the key: it is removed if present, otherwise route n is stored
                        // as JSON. The whole favourites object is then saved under favs with
                        // commit, which writes synchronously, and the tint follows the state after
                        // the change, so a failed put leaves the button as it was.
                        boolean isfav = MyApplication.favorites.has(favKey);
                        try {
                            if (isfav) {
                                MyApplication.favorites.remove(favKey);
                            } else {
                                MyApplication.favorites.put(favKey, ((Route) MyApplication.itemList.get(n)).toJson());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        boolean isfav2 = MyApplication.favorites.has(favKey);

                        MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                        MyApplication.prefsEditor.commit();

                        ViewCompat.setBackgroundTintList(favButton, ColorStateList.valueOf(isfav2 ? 0xFF150DAD : 0xFF463AF0));
                    }
                });


                final Button cancelB = rootView.findViewById(R.id.cancel);
                cancelB.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // resetRoute is posted before the stations and index are cleared, so a
                        // subscriber that handles it during the post still sees the old route, and
                        // cancelRoute follows. selectedIndex -1 matches no page, so the next page
                        // selection is posted.
                        EventBus.getDefault().post(new NavigationEvent("resetRoute"));

                        MyApplication.fromStation = "";
                        MyApplication.toStation = "";
                        app.selectedIndex = -1;

                        EventBus.getDefault().post(new NavigationEvent("cancelRoute"));
                    }
                });


                Button showMap = rootView.findViewById(R.id.showMap);
                // In map mode the button switches to the scheme; otherwise it switches to the map.
                showMap.setText(ismap ? R.string.scheme : R.string.map);
                showMap.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new NavigationEvent(ismap ? "showScheme" : "showMap"));
                    }
                });

                scrl = rootView.findViewById(R.id.scrl);
                // Overscrolling past y 10 posts closeHandle, which this fragment's onMessageEvent,
                // among any other subscribers, answers by scrolling to the top.
                scrl.setOnOverScrolledListener(new MyScrollView.OverScrolledListener() {
                    @Override
                    public void onOverScrolled2(ScrollView v, int x, int y, boolean clampedX, boolean clampedY) {

                        if (y > 10) {
                            EventBus.getDefault().post(new NavigationEvent("closeHandle"));
                        }
                    }
                });
                // New pages start scrolled to the top.
                scrl.smoothScrollTo(0, 0);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return rootView;

        }

        @Override
        public void onStart() {
            super.onStart();
            // Registered only between onStart and onStop, so a stopped page misses
            // NavigationEvents.
            EventBus.getDefault().register(this);
            Log.d("vvvv", "onStart: ");
        }

        @Override
        public void onStop() {
            super.onStop();
            EventBus.getDefault().unregister(this);
        }


        // Called when a NavigationEvent is posted
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(NavigationEvent event){
            // routeComplited, spelled as here, scrolls to the top.
            if (event.message.equals("routeComplited")) {
                this.scrl.smoothScrollTo(0, 0);

            }


            // Scrolls to the top now and again 300 ms later, so a fling still running at the first
            // call is overridden. The delayed run is skipped once the fragment is detached
            // (getActivity() is null).
            if (event.message.equals("closeHandle")) {
                this.scrl.smoothScrollTo(0, 0);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scrl.smoothScrollTo(0, 0);
                                }
                            });
                        }
                    }
                }, 300);
            }
        }

    }


    /**
     * Moves both pagers to the first route when a later one is selected. suppressPageSync stays
     * off, so the first pager to move sets selectedIndex to 0 and posts routePage.0 after 300 ms,
     * and the other then finds 0 already stored. With the index at 0 or -1, nothing moves.
     */
    public void resetPages() {
        if (app.selectedIndex > 0) {
            try{
                pager.setCurrentItem(0);
                routePager.setCurrentItem(0);
            } catch (Exception e) {e.printStackTrace();}
        }

    }

    /**
     * Moves both pagers to pos without posting anything. ViewPager calls onPageSelected during
     * setCurrentItem, so with suppressPageSync on, the listeners return at once and
     * app.selectedIndex is left as it is.
     */
    public void selectPage(int pos, boolean post) {
        suppressPageSync = true;
        // setCurrentItem is called only when the page differs.
        if (this.routePager.getCurrentItem() != pos) {
            this.routePager.setCurrentItem(pos);
        }
        if (this.pager.getCurrentItem() != pos) {
            this.pager.setCurrentItem(pos);
        }

        suppressPageSync = false;
    }

    public void expand() {
        // Same expanded height as a released touch: collapsedHeight plus the container height, for
        // example 160 + 900 = 1060 px. It runs over 500 ms with overshoot and then posts
        // slidedown.
        ValueAnimator vA = ValueAnimator.ofObject(new HeightEvaluator(this),getHeight(),(int)((this.collapsedHeight) + container.getHeight())).setDuration(500);
        vA.setInterpolator(new OvershootInterpolator(1f));
        vA.start();
        EventBus.getDefault().post(new NavigationEvent("slidedown"));


    }

    /**
     * Rebuilds pages, moves both pagers to the selected route, then collapses. Those page changes
     * go through the listeners, which find the selection unchanged.
     */
    void resetToStart() {
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();
        pager.setCurrentItem(app.selectedIndex);
        routePager.setCurrentItem(app.selectedIndex);

        // Collapses over 300 ms, faster than the 500 ms used by collapse().
        ValueAnimator vA = ValueAnimator.ofObject(new HeightEvaluator(this),getHeight(),(int)(this.collapsedHeight)).setDuration(300);
        vA.setInterpolator(new OvershootInterpolator(1f));
        vA.start();
    }
}
