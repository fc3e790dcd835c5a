/*
 * Shows an airport's departures or arrivals board, with a local clock that ticks and a search box
 * that filters the list. onCreateView reads the airport from the app config and wires the tabs,
 * the refresh button, swipe and scroll, and these triggers end in loadData. loadData builds a
 * paged URL from the tab, the page and the loadingNext flag, and queues a Volley request on a
 * static queue. The reply either replaces the item array or appends to it and hands it to the
 * adapter. It then schedules a reload three minutes later, and fetches the next chunk at once if
 * the list end is still on screen. The loading, loadingNext and previousArrivals flags are shared
 * by all these paths, while visibility changes and onStart/onStop start and cancel the two
 * main-thread handlers for the reload and the clock.
 */
package com.dordafen.metro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordafen.metro.kyiv.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirportBoardFragment extends Fragment {

    /**
     * Read from the config's airport object in onCreateView and put into the path of every
     * request; it stays null if that read fails.
     */
    private String airportId;
    static String logTag = "airport";
    TextView dateView;
    /**
     * Zone id used by both clock formats; it stays UTC if the airport config or its tz key can't
     * be read.
     */
    String timeZone = "UTC";
    public View.OnClickListener clickListener;
    public TextView airportNameView;
    public TextView airportCodeView;
    /**
     * Tab being loaded, false for departures and true for arrivals; it is sent as 0 or 1 in the
     * URL.
     */
    private boolean arrivals = false;
    private ProgressBar progressBar;
    private RecyclerView list;
    private FlightListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Handler refreshHandler;
    /**
     * True from the moment a request is queued until its reply or error arrives; it blocks
     * end-of-list paging and stops a second request for the same tab.
     */
    private boolean loading = false;
    /**
     * Tab of the last request sent; loadData compares it with arrivals to tell a tab switch from a
     * repeat call.
     */
    private boolean previousArrivals = false;
    /**
     * Sent as p; a tab change resets it to 0 and each swipe raises it by one.
     */
    private int page = 0;
    /**
     * Set when the list end is in view, so the request adds &n and the reply is appended to items
     * instead of replacing them; every other trigger clears it first.
     */
    private boolean loadingNext = false;
    private ImageButton refreshButton;
    private SwipeRefreshLayout swipeRefresh;
    MyApplication app;
    /**
     * Rows currently shown; a full load replaces them and a next-chunk load grows them through
     * concatArrays.
     */
    public JSONArray items;
    private Handler clockHandler;
    /**
     * Mirrors the last setUserVisibleHint value; scheduleRefresh and scroll paging do nothing
     * while it is false.
     */
    boolean visible = false;
    /**
     * Static, so the view created last sets it for every instance; en_GB is sent as en.
     */
    static String language;

    private static RequestQueue requestQueue;

    /**
     * Returns a new array holding each argument's elements in order, e.g. [a,b] and [c] give
     * [a,b,c]; a null argument throws NullPointerException on length().
     */
    private JSONArray concatArrays(JSONArray... arrs) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }


    /**
     * Drops any reload already waiting on refreshHandler before posting a new one, so repeated
     * calls leave a single timer three minutes (180000 ms) ahead.
     */
    private void scheduleRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        // A reply that comes after the tab was hidden or the app stopped schedules nothing.
        if (!visible || !isResumed()) {
            return;
        }
        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                // A timed reload always asks for a full first chunk, never a next chunk.
                loadingNext = false;
                loadData();
            }
        }, 3 * 60 * 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        app = (MyApplication) getActivity().getApplicationContext();
        // The queue is static and made once; later views reuse it rather than starting new threads.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());

        // The cast requires the host activity to be a BaseActivity.
        language = ((BaseActivity) getActivity()).languageCode;
        if (language.equals("en_GB")) {
            language = "en";
        }

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        ImageButton l = view.findViewById(R.id.LeftButton);
        ImageButton r = view.findViewById(R.id.RightButton);

        // Runs on the main looper so the reload callback may touch views.
        refreshHandler = new Handler(MyApplication.getAppContext().getMainLooper());
        Log.d("UPD", "Created handler: " + refreshHandler);

        TabHost tabHost = view.findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tag1");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator(getContext().getString(R.string.departures));
        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("tag2");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator(getContext().getString(R.string.arrivals));
        tabHost.addTab(tab2);

        progressBar = view.findViewById(R.id.next12progress);

        // Set before the listener is attached, so choosing the first tab here starts no load.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Both tabs restart at page 0, so a page number from the other tab is not reused.
                if (tabId.equals("tag1")) {
                    page = 0;
                    loadingNext = false;
                    arrivals = false;
                    loadData();
                }
                if (tabId.equals("tag2")) {
                    page = 0;
                    loadingNext = false;
                    arrivals = true;
                    loadData();
                }
            }
        });

        refreshButton = view.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingNext = false;
                loadData();
            }
        });

        // Any missing config key ends this block early, and the fields set after it keep their
        // defaults, e.g. a missing iata leaves timeZone at UTC.
        try {
            JSONObject airport = MyApplication.config.getJSONObject("airport");
            airportId = airport.getString("id");

            airportNameView = view.findViewById(R.id.AirportName);
            airportNameView.setText(app.getLocalizedString(airport, "name"));
            // clickListener must be assigned before the view is built; a null here gives the
            // labels no click action.
            airportNameView.setOnClickListener(clickListener);

            airportCodeView = view.findViewById(R.id.AirportCode);
            airportCodeView.setText(
                    airport.getString("iata") + ", " +
                    app.getLocalizedString(airport,"city") + ", " +
                    app.getLocalizedString(airport,"country"));
            airportCodeView.setOnClickListener(clickListener);

            timeZone = airport.getString("tz");
            if (timeZone == null) {
                timeZone = "";
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        dateView = view.findViewById(R.id.Date);


        // Called after dateView and timeZone are set, because the first tick, 10 ms later, reads
        // both.
        startClock();

        final EditText search = view.findViewById(R.id.Search);

        search.setOnTouchListener(new View.OnTouchListener() {

            // Indexes into the left, top, right, bottom array that getCompoundDrawables returns.
            final int DRAWABLE_LEFT = 0;
            final int DRAWABLE_TOP = 1;
            final int DRAWABLE_RIGHT = 2;
            final int DRAWABLE_BOTTOM = 3;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(search.getCompoundDrawables()[DRAWABLE_RIGHT] == null) {
                        return false;
                    }

                    // A release within the right icon's width of the field's right edge counts as
                    // a tap on the clear icon.
                    if(event.getRawX() >= (search.getRight() - search.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // Clearing runs 200 ms later on the main thread, then resets the text,
                        // focus, keyboard and icons.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                search.setText("");
                                search.clearFocus();
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                            }
                        }, 200L);
                        // Returning true keeps the field's own touch handling from also seeing
                        // this release.
                        return true;
                    }
                }
                return false;
            }

        });

        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The clear icon shows only while the field has focus; the clear tap and the
                    // search action put back the search-only icon.
                    search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_highlight_off, 0);
                }
            }
        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    return true;
                }
                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters with lower-cased text, and a shorter list may bring its
                // end into view, so loadMoreIfAtEnd may fetch more rows.
                adapter.filter(s.toString().toLowerCase());
                loadMoreIfAtEnd();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe asks for the next page number as a full replace, not an append, since
                // loadingNext is cleared.
                page++;
                loadingNext = false;
                loadData();
            }
        });

        list = view.findViewById(R.id.list);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(view.getContext());

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // No paging while any request is out or while the tab is hidden.
                if (!loading && !loadingNext && visible) {
                    int visibleCount = layoutManager.getChildCount();
                    int totalCount = layoutManager.getItemCount();
                    int firstItem = layoutManager.findFirstVisibleItemPosition();

                    // The end is reached when the first visible position plus the count of visible
                    // rows covers all items, e.g. rows 15 to 19 of 20 shown gives 15 + 5 >= 20.
                    if (visibleCount + firstItem >= totalCount) {
                        loadingNext = true;
                        progressBar.setVisibility(View.VISIBLE);
                        loadData();
                    }
                }
            }

        });

        list.setLayoutManager(layoutManager);
        // The adapter starts empty; rows first arrive once a load is triggered.
        adapter = new FlightListAdapter(getContext(), null, arrivals);
        list.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Called when the tab is shown or hidden; showing loads a fresh first chunk and restarts the
     * clock, hiding cancels the pending reload and the clock ticks.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        this.visible = visible;
        if (visible) {
            Log.d("show", toString());
            //show
            loadingNext = false;
            // refreshHandler is null until onCreateView runs, so a hint that comes before the view
            // exists only records visibility.
            if (refreshHandler != null) {
                loadData();
            }
            if (clockHandler != null) {
                // Cleared before the restart so two tick loops never run at once.
                clockHandler.removeCallbacksAndMessages(null);
                startClock();
            }

        } else {
            Log.d("hide", toString());
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }

            if (clockHandler != null) {
                clockHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // Redraws the rows with the data already held.
            adapter.notifyDataSetChanged();
        }
        // onStop cancelled the reload and the clock; a tab still shown restarts them.
        if (visible) {
            setUserVisibleHint(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }

        if (clockHandler != null) {
            clockHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Same end-of-list check as the scroll listener but without the visible test; runs after
     * filtering and after each reply so a short list keeps filling. With no rows, the first
     * position is -1 and the count 0, so nothing loads.
     */
    void loadMoreIfAtEnd() {
        if (!loading && !loadingNext) {
            int visibleCount = layoutManager.getChildCount();
            int totalCount = layoutManager.getItemCount();
            int firstItem = layoutManager.findFirstVisibleItemPosition();

            if (visibleCount + firstItem >= totalCount) {
                loadingNext = true;
                progressBar.setVisibility(View.VISIBLE);
                loadData();
            }
        }
    }

    public void onTabClose() {
        Log.d(logTag, "onTabClose: ");
    }

    public void onTabOpen() {
        Log.d(logTag, "onTabOpen: ");
    }

    //starts clock
    public void startClock() {

        // HH:mm in the airport zone; TimeZone.getTimeZone falls back to GMT for an id it doesn't
        // know.
        SimpleDateFormat dtf = new SimpleDateFormat("HH:mm");
        dtf.setTimeZone(TimeZone.getTimeZone(timeZone));

        // Made once and reused, so a single removeCallbacksAndMessages stops every tick.
        if (clockHandler == null) {
            clockHandler = new Handler(app.getMainLooper());
        }

        clockHandler.postDelayed(new Runnable() {
            // Flips on each 500 ms tick, so the colon shows half the time and is blanked the other
            // half, e.g. 14:05 then 14 05.
            boolean blink = false;

            @Override
            public void run() {
                blink = !blink;
                Date d = new Date();

                // The long date is rebuilt on each tick in the activity's locale and the airport
                // zone.
                DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, ((BaseActivity)getActivity()).locale);
                df.setTimeZone(TimeZone.getTimeZone(timeZone));
                String dateStr = df.format(d);

                String s = dtf.format(d);
                if (blink) {
                    s = s.replace(':', ' ');
                }

                dateView.setText(dateStr + " " + s);
                // Reposts itself, so the loop runs until the handler's callbacks are removed.
                clockHandler.postDelayed(this, 500);
            }
        }, 10);
    }

    /**
     * Sends one request for the current tab, page and loadingNext. If a request is already out for
     * the same tab, it only resets the reload timer; if it is for the other tab, it cancels that
     * request and goes on.
     */
    public void loadData() {

        if (loading) {
            // Same tab: the pending reply will serve this call, so only the three-minute timer is
            // reset.
            if (previousArrivals == arrivals) {
                scheduleRefresh();

                Log.d("UPD", "Update in progress...");
                return;
            } else {
                // Volley does not deliver cancelled requests, so a late reply for the other tab
                // can't overwrite this tab's list.
                requestQueue.cancelAll(this);
                Log.d("UPD", "Cancel prev update");
            }
        }

        // On a tab switch the old rows are cleared at once instead of staying under the wrong
        // heading.
        if (previousArrivals != arrivals) {
            adapter.setData(null, arrivals);
            adapter.notifyDataSetChanged();
            Log.d("UPD", "Clear data");
        }


        previousArrivals = arrivals;
        loading = true;

        // The path holds the airport id and 0 or 1 for the tab, followed by the page, an optional
        // n flag and the language, e.g. arrivals, page 2, next chunk, English ends in
        // /1?p=2&n&ln=en.
        String url = "https://flights.example/fs/x/" + airportId + "/" +
                (arrivals ? "1":"0") +
                "?p=" + page +
                (loadingNext ? "&n" : "") +
                "&ln="+language;

        Log.d("UPD", url);

        CompressedJsonRequest postRequest = new CompressedJsonRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Flags and spinners are reset first, so a reply that fails to parse below
                        // still lets the next load start.
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        refreshButton.clearAnimation();

                        swipeRefresh.setRefreshing(false);

                        // A null reply retries after 300 ms with the same tab, page and
                        // loadingNext.
                        if (response == null) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    loadData();
                                }
                            }, 300);
                            return;
                        }

                        Log.d("a","Download done");
                        Log.d("a","Next 12: " + loadingNext);

                        try {
                            if (loadingNext) {
                                // Rows come from the reply's x array; a reply without it leaves
                                // items and the adapter unchanged.
                                items = concatArrays(items, response.getJSONArray("x"));
                            } else {
                                items = response.getJSONArray("x");
                            }

                            adapter.setData(items, arrivals);
                        } catch (Exception e) {

                        }

                        // Each reply restarts the three-minute timer and, if the list end is still
                        // on screen, asks for the next chunk straight away.
                        scheduleRefresh();
                        loadMoreIfAtEnd();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        refreshButton.clearAnimation();
                        // Errors also schedule the timed reload, so a failed fetch is tried again
                        // three minutes later.
                        scheduleRefresh();

                        swipeRefresh.setRefreshing(false);
                    }
                }
        );

        // The tag lets cancelAll(this) find this request on a tab switch.
        postRequest.setTag(this);
        requestQueue.add(postRequest);

        try {
            // The refresh icon spins until a reply or error clears the animation.
            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
            refreshButton.startAnimation(rotation);
        } catch (Exception e) {

        }
    }
}
