/*
 * Hosts five child pages in a ViewPager driven by a bottom navigation bar: 0 station scheme, 1
 * metro map, 2 info, 3 radar, 4 airport board. currentPage records the page that is showing. When
 * it changes, and also in onPause and onResume, the page being left and the page being shown are
 * told through notifyPageLeft and notifyPageEntered. These look the page fragments up by the tags
 * FragmentPagerAdapter gives them. Between onStart and onStop the fragment receives
 * NavigationEvent messages on the main thread. It answers them by selecting a bottom bar item,
 * whose listener moves the pager, which in turn fires onPageSelected.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainTabsFragment extends Fragment {
    private DeactivatedViewPager viewPager;
    private TabsAdapter pagerAdapter;
    public MyApplication app;

    BottomNavigationView bottomNav;
    /**
     * Index of the page last reported as entered; starts at the scheme page.
     */
    private int currentPage = 0;

    // Tag under which the pager adapter registers the fragment for a page.
    private String fragmentTag(int src, int pos) {
        // For pager id P and position 3 this returns "android:switcher:P:3".
        return "android:switcher:" + src + ":" + pos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_tab_bar, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyPageLeft(currentPage);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyPageEntered(currentPage);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so navigation events posted while the fragment is stopped
        // are not delivered here.
        EventBus.getDefault().register(this);


    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Page 0 has nothing to do on leave. Pages 1 to 4 are cast straight to their fragment types,
     * so the page must already exist under its tag.
     */
    void notifyPageLeft(int pageIndex) {
        switch (pageIndex) {
            case 4:
                ((AirportBoardFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 4))).onTabClose();
                break;
            case 3:
                ((MetroRadarFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 3))).stopLocationUpdates();
                break;
            case 2:
                ((MainInfoFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 2))).onReady();
                break;
            case 1:
                ((MetroMapFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 1))).onMapsReady();
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors notifyPageLeft for the page now showing; only the page 0 case allows its fragment
     * not to exist yet.
     */
    void notifyPageEntered(int pageIndex) {
        switch (pageIndex) {
            case 4:
                ((AirportBoardFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 4))).onTabOpen();
                break;
            case 3:
                ((MetroRadarFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 3))).startRadar();
                break;
            case 2:
                ((MainInfoFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 2))).onRemoveAdsPurchased();
                break;
            case 1:
                ((MetroMapFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 1))).scheduleRedraw();
                break;
            case 0:
                // Null on the first resume, before the pager's first layout adds its pages; the
                // scheme page then loads its banner when it is created.
                StationMapFragment scheme = (StationMapFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 0));
                if (scheme != null) scheme.reloadBanner();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Each message acts only when its page is not already current.
        if (event.message.equals("showInfo") && viewPager.getCurrentItem() != 2) {
            // Selecting the item runs the bottom bar listener, which moves the pager to that page.
            bottomNav.setSelectedItemId(R.id.navigation_dashboard);
            getView().clearFocus();
        }

        if (event.message.equals("showMap") && viewPager.getCurrentItem() != 1) {
            bottomNav.setSelectedItemId(R.id.map);

            getActivity().findViewById(R.id.swap).clearFocus();

        }

        if (event.message.equals("showScheme") && viewPager.getCurrentItem() != 0) {
            bottomNav.setSelectedItemId(R.id.navigation_home);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so getView() returns the inflated layout
        // here.
        app = (MyApplication) getContext().getApplicationContext();
        View rootView = getView();
        bottomNav = rootView.findViewById(R.id.navigation);
        pagerAdapter = new TabsAdapter(getChildFragmentManager());
        viewPager = rootView.findViewById(R.id.pager);

        viewPager.setAdapter(pagerAdapter);
        // With five pages, a limit of 4 keeps every page alive once created, so the tag lookups
        // keep finding them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageSelected(int pageIndex) {
                // Guards against a repeated selection, which would otherwise send one page both a
                // leave and an enter call.
                if (currentPage == pageIndex) return;
                // Leave is sent before currentPage changes, so the old page is the one addressed.
                notifyPageLeft(currentPage);
                currentPage = pageIndex;
                notifyPageEntered(currentPage);
                // Entering the map also posts a "location" event to other subscribers.
                if (pageIndex == 1) EventBus.getDefault().post(new NavigationEvent("location"));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });


        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Bottom bar items map to pages: flights 4, map 1, dashboard 2, home 0,
                // notifications 3. Switching without smooth scroll still fires onPageSelected.
                switch (item.getItemId()) {
                    case R.id.flights:
                        viewPager.setCurrentItem(4, false);

                        break;
                    case R.id.map:
                        viewPager.setCurrentItem(1, false);


                        break;
                    case R.id.navigation_dashboard:
                        viewPager.setCurrentItem(2, false);


                        break;
                    case R.id.navigation_home:
                        viewPager.setCurrentItem(0, false);


                        break;
                    case R.id.navigation_notifications:
                        viewPager.setCurrentItem(3, false);

                        break;

                }

                // Returning true lets the bar show the tapped item as selected.
                return true;
            }
        });
    }

    private static class TabsAdapter extends FragmentPagerAdapter {
        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    return new StationMapFragment();
                case 1:
                    return new MetroMapFragment();
                case 2:
                    return new MainInfoFragment();
                case 3:
                    return new MetroRadarFragment();
                case 4:
                    return new AirportBoardFragment();
            }
            // Fallback for a position outside 0 to 4, which getCount never produces.
            return new Fragment();
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and the page numbers used by the bottom bar.
            return 5;
        }
    }
}
