/*
 * Shows the route toolbar: a "from" and a "to" station input, each with a line badge, plus a swap
 * button. While started it receives NavigationEvent strings over EventBus; most are single words,
 * and "setFrom.<id>" and "setTo.<id>" are split on the dot. The input listeners post hide and show
 * badge events back onto the bus, and this same fragment handles them, while the GO action and the
 * swap button post "route". Station choice lives in the static MyApplication.fromStation and
 * toStation and is read from MyApplication.metroData. Views are bound in onActivityCreated, which
 * the fragment lifecycle runs before onStart registers for events, so handlers always find bound
 * views.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordafen.metro.kyiv.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroToolbar extends Fragment {

    /**
     * Assigned in onActivityCreated; used for station display names, badge styling and storing the
     * last known location.
     */
    public MyApplication app;

    InstantAutoComplete fromInput;
    InstantAutoComplete toInput;
    ImageButton swapButton;
    View rootView;
    /**
     * Static, so one flag is shared by both inputs and by every instance of this fragment;
     * whichever input is focused first uses up the single request.
     */
    private static boolean locationPermissionRequested = false;
    /**
     * Badge text stays empty when no station is set, and the show-mark handlers keep an empty
     * badge hidden.
     */
    TextView fromLineMark;
    TextView toLineMark;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; child views are looked up later in
        // onActivityCreated.
        View root = inflater.inflate(R.layout.fragment_metro_toolbar, container, false);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are only delivered between onStart and onStop, and non-sticky events posted while
        // stopped never reach this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Posts "route" to the bus; this fragment's own handler also reacts to it by clearing focus
     * and hiding the keyboard.
     */
    public void postRouteEvent() {
        NavigationEvent event = new NavigationEvent("route");
        EventBus.getDefault().post(event);
    }

    /**
     * MAIN mode delivers on the UI thread, so the view calls below are allowed even when the event
     * was posted from another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent navigationEvent) {
        String actionFull = navigationEvent.message;
        // Splits on a literal dot, so "setFrom.42" gives ["setFrom", "42"], while a bare "setFrom"
        // or any plain command gives a one-element array.
        String[] actionFullArr = actionFull.split("\\.");

        if (navigationEvent.message.equals("showFrom")) {
            // Builds a single ACTION_DOWN at (0, 0) and dispatches it to fromInput as a synthetic
            // touch; no matching up event is sent.
            MotionEvent e = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_DOWN, 0, 0, 0
            );
            fromInput.dispatchTouchEvent(e);
        }

        if (navigationEvent.message.equals("showTo")) {
            MotionEvent e = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_DOWN, 0, 0, 0
            );
            toInput.dispatchTouchEvent(e);
        }

        // Each input is checked on its own because only a focused one needs its focus cleared and
        // the keyboard hidden.
        if (navigationEvent.message.equals("clearFocus") || navigationEvent.message.equals("route")) {
            if (fromInput.isFocused()) {
                fromInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
            if (toInput.isFocused()) {
                toInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }

        // Empties both inputs and badges but leaves MyApplication.fromStation and toStation as
        // they were.
        if (navigationEvent.message.equals("cancelRoute")) {
            fromInput.setText("");
            fromLineMark.setText("");
            fromLineMark.setVisibility(View.GONE);
            toInput.setText("");
            toLineMark.setText("");
            toLineMark.setVisibility(View.GONE);
        }

        // Posted when fromInput loses focus; the badge reappears only if a station was styled into
        // it.
        if (navigationEvent.message.equals("showMarkFrom")) {
            if (fromLineMark.getText() != null && fromLineMark.getText().length() > 0) {
                fromLineMark.setVisibility(View.VISIBLE);
            } else {
                fromLineMark.setVisibility(View.GONE);
            }
        }

        if (navigationEvent.message.equals("showMarkTo")) {
            if (toLineMark.getText() != null && toLineMark.getText().length() > 0) {
                toLineMark.setVisibility(View.VISIBLE);
            } else {
                toLineMark.setVisibility(View.GONE);
            }
        }

        // Posted when fromInput gains focus, so the badge is hidden while the user types.
        if (navigationEvent.message.equals("hideMarkFrom")) {
            fromLineMark.setVisibility(View.GONE);
        }

        if (navigationEvent.message.equals("hideMarkTo")) {
            toLineMark.setVisibility(View.GONE);
        }

        // The id after the dot is only checked for absence or "0" (both clear the field); the
        // station looked up is the one in MyApplication.fromStation, so that must be set before
        // posting "setFrom.<id>".
        if (actionFullArr[0].equals("setFrom")) {
            try {
                // The length check avoids reading index 1 of a bare "setFrom"; return ends the
                // whole handler, which is harmless since no later branch matches "setFrom".
                if (actionFullArr.length == 1 || actionFullArr[1].equals("0")) {
                    fromInput.setText("");
                    fromLineMark.setText("");
                    fromLineMark.setVisibility(View.GONE);
                    return;
                }
                // Any missing key in this chain throws JSONException, which is caught below and
                // leaves the field unchanged.
                JSONObject st = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(MyApplication.fromStation);
                fromInput.setText(app.getDisplayString(st, "station_name"));

                app.applyLineStyle(st.getString("line_id"), fromLineMark);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (actionFullArr[0].equals("setTo")) {
            try {
                // Mirrors setFrom: a bare "setTo" or "setTo.0" clears the to field and its badge,
                // then ends the handler.
                if (actionFullArr.length == 1 || actionFullArr[1].equals("0")) {
                    toInput.setText("");
                    toLineMark.setText("");
                    toLineMark.setVisibility(View.GONE);
                    return;
                }
                // Same as setFrom but reads MyApplication.toStation.
                JSONObject st = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(MyApplication.toStation);
                toInput.setText(app.getDisplayString(st, "station_name"));

                app.applyLineStyle(st.getString("line_id"), toLineMark);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Not null here because onCreateView returned the inflated layout.
        rootView = getView();

        // The cast requires the application class to be MyApplication.
        app = (MyApplication) getContext().getApplicationContext();

        fromInput = rootView.findViewById(R.id.from);
        fromInput.setTag("from");
        fromInput.setContentDescription("station_from");

        fromLineMark = rootView.findViewById(R.id.fromLineMark);
        // The cast requires the badge background to be a shape (GradientDrawable); red and blue
        // are starting colours for the from and to badges.
        GradientDrawable fromLineMarkBG = (GradientDrawable) fromLineMark.getBackground();
        fromLineMarkBG.setColor(Color.RED);

        toLineMark = rootView.findViewById(R.id.toLineMark);
        GradientDrawable toLineMarkBG = (GradientDrawable) toLineMark.getBackground();
        toLineMarkBG.setColor(Color.BLUE);

        // On gaining focus: check or request location, hide the badge, show the end icon and open
        // the keyboard; on losing focus: drop the icon and ask for the badge back.
        fromInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    boolean fineLocationAllowed = ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    // Ask for the location permission only once per process
                    if (!fineLocationAllowed) {
                        if (!locationPermissionRequested) {
                            locationPermissionRequested = true;
                            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
                            // The from input uses request code 231 and the to input uses 232.
                            ActivityCompat.requestPermissions(getActivity(), perms, 231);
                        }
                    } else {
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        // The passive provider only returns a cached fix and may give null, which
                        // is stored in app.location as-is.
                        app.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }

                    NavigationEvent e = new NavigationEvent("hideMarkFrom");
                    EventBus.getDefault().post(e);

                    // Sets the end-side icon, which is removed again when focus is lost.
                    fromInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_highlight_off, 0);

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(fromInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    fromInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    NavigationEvent e = new NavigationEvent("showMarkFrom");
                    EventBus.getDefault().post(e);
                }
            }
        });
        fromInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Clearing focus first fires the focus listener, which posts showMarkFrom; then
                // the keyboard is hidden and "route" is posted; returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    fromInput.clearFocus();

                    InputMethodManager imm = (InputMethodManager) exampleView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(exampleView.getWindowToken(), 0);
                    postRouteEvent();

                    return true;
                }
                return false;
            }
        });

        // Set up the same way as fromInput, with tag "to", badge events hideMarkTo and showMarkTo,
        // and request code 232.
        toInput = rootView.findViewById(R.id.to);
        toInput.setTag("to");
        toInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    boolean fineLocationAllowed = ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    // Ask for the location permission only once per process
                    if (!fineLocationAllowed) {
                        if (!locationPermissionRequested) {
                            locationPermissionRequested = true;
                            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
                            ActivityCompat.requestPermissions(getActivity(), perms, 232);
                        }
                    } else {
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        app.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }

                    NavigationEvent e = new NavigationEvent("hideMarkTo");
                    EventBus.getDefault().post(e);

                    toInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_highlight_off, 0);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(toInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    toInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    NavigationEvent e = new NavigationEvent("showMarkTo");
                    EventBus.getDefault().post(e);
                }
            }
        });
        toInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    toInput.clearFocus();

                    InputMethodManager imm = (InputMethodManager) exampleView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(exampleView.getWindowToken(), 0);
                    postRouteEvent();

                    return true;
                }
                return false;
            }
        });

        swapButton = rootView.findViewById(R.id.swap);
        AdsState.isFree.get();

        swapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The static ids are swapped before posting, because the setFrom and setTo
                // handlers read MyApplication's fields, not the id in the message; e.g. from 12
                // and to 34 post "setFrom.34" then "setTo.12".
                String temp = MyApplication.fromStation;
                MyApplication.fromStation = MyApplication.toStation;
                MyApplication.toStation = temp;

                NavigationEvent cmnd = new NavigationEvent("setFrom." + MyApplication.fromStation);
                EventBus.getDefault().post(cmnd);

                cmnd = new NavigationEvent("setTo." + MyApplication.toStation);
                EventBus.getDefault().post(cmnd);

                // "route" is posted half a second after the swap, through a Handler on the looper
                // of the click's thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postRouteEvent();
                    }
                }, 500);
            }
        });
    }
}
