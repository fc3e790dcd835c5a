/*
 * A station picker that autocompletes, used for one end of a route: a "from" tag makes it the
 * start field and any other tag makes it the destination. Tapping opens the filtered dropdown
 * after a short delay. Tapping the right-hand clear icon either closes the keyboard, when the
 * field is empty, or clears the chosen station and posts reset events. Gaining focus shows that
 * icon and losing focus removes it, and each change posts an event that hides or shows the
 * matching map mark. Picking a row stores its station id in the static fromStation or toStation,
 * then posts a set event and "route". The listeners read the view's tag, so it must be non-null
 * before any touch, focus or click reaches them.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dordafen.metro.kyiv.R;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public MyApplication app;

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {

        // The cast requires the application class to be MyApplication, otherwise construction
        // fails with a ClassCastException.
        app = (MyApplication) getContext().getApplicationContext();
        setAdapter(new StationListAdapter(getContext(), R.layout.instant_row));
        setCursorVisible(false);
        // The dropdown spans the full width of its anchor.
        setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Indices into the four-element array from getCompoundDrawables, which is ordered
                // left, top, right, bottom.
                final int DRAWABLE_LEFT = 0;
                final int DRAWABLE_TOP = 1;
                final int DRAWABLE_RIGHT = 2;
                final int DRAWABLE_BOTTOM = 3;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // The right drawable is absent while the field is unfocused, because the focus
                    // listener removes it, so the first tap only focuses the field and opens the
                    // list.
                    if (getCompoundDrawables()[DRAWABLE_RIGHT] == null) {  // If drawable is NULL, no need for other checks or actions

                        // Show all available data as a dropdown when user taps the search field
                        requestFocus();

                        // The handler is bound to the current thread's looper and runs
                        // showAndFilter 200 ms later, not during this touch event.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAndFilter();
                            }
                        }, 200);

                        // Returning false lets the view's normal touch handling carry on after
                        // this listener.
                        return false;

                    }
                    // A tap counts as hitting the clear icon when its raw x lies within the icon's
                    // width of the view's right edge: with getRight() 1000 and a 48-px icon, raw x
                    // 952 or more clears.
                    if (event.getRawX() >= (getRight() - getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {   // if user taps the clear button

                        // empty field: close the dropdown and hide the keyboard
                        if (getText().length() == 0) {

                            // Clearing focus fires the focus listener, which removes the icon and
                            // posts the show-mark event, before the keyboard is hidden and the
                            // touch is consumed.
                            dismissDropDown();
                            clearFocus();
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            return true;
                        }

                        // clear already calculated route
                        EventBus.getDefault().post(new NavigationEvent("resetRoute"));

                        //clear search field if user tapped a clear button
                        setText("");

                        // Events go out in a fixed order: resetRoute, then the text is emptied,
                        // then setFrom.0 or setTo.0 (0 marks no station), then softCancelRoute.
                        if(getTag().toString().equals("from")) {
                            // refresh the whole route
                            MyApplication.fromStation = "";
                            EventBus.getDefault().post(new NavigationEvent("setFrom." + 0 ));
                        } else {
                            // refresh the whole route
                            MyApplication.toStation = "";
                            EventBus.getDefault().post(new NavigationEvent("setTo." + 0 ));
                        }
                        EventBus.getDefault().post(new NavigationEvent("softCancelRoute"));
                        return true;

                    } else {

                        // tap outside the clear button: refresh the dropdown list
                        requestFocus();
                        // This is the same delayed reopen as the first tap, and the method still
                        // returns false below.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAndFilter();
                            }
                        }, 200);
                    }

                }
                return false;
            }

            // With enoughToFilter always true, performFiltering runs even on empty text, so an
            // empty field lists every station.
            private void showAndFilter(){
                showDropDown();
                performFiltering(getText(), 0);
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // hide station mark while the field is focused
                if(hasFocus) {
                    if(getTag().toString().equals("from")) {
                        EventBus.getDefault().post(new NavigationEvent("hideMarkFrom"));
                    } else {
                        EventBus.getDefault().post(new NavigationEvent("hideMarkTo"));
                    }
                    // Adding the clear icon on focus makes the clear-button branch of the touch
                    // listener reachable.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_highlight_off, 0);
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(InstantAutoComplete.this, InputMethodManager.SHOW_IMPLICIT);
                }
                // show station mark again when focus is lost
                else {
                    // Removing the icon sends the next tap down the null-drawable branch again.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    if(getTag().toString().equals("from")) {
                        EventBus.getDefault().post(new NavigationEvent("showMarkFrom"));
                    } else {
                        EventBus.getDefault().post(new NavigationEvent("showMarkTo"));
                    }
                }
            }
        });


        setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Rows are expected to be JSONObjects from StationListAdapter, and any other item
                // type fails this cast.
                JSONObject job = (JSONObject) parent.getItemAtPosition(position);
                String message = "";

                // The tag object itself is compared here, so only a String tag equal to "from"
                // selects the start field.
                if(getTag().equals("from")) {
                    try {
                        // If the key is missing the old fromStation is kept and posted again.
                        MyApplication.fromStation = job.getString("station_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The message is built after the try, so it is posted even when reading
                    // station_id failed.
                    message = "setFrom." + MyApplication.fromStation;
                } else {
                    try {
                        MyApplication.toStation = job.getString("station_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    message = "setTo." + MyApplication.toStation;
                }
                EventBus.getDefault().post(new NavigationEvent(message));
                // "route" is posted only after the set event for the chosen end.
                EventBus.getDefault().post(new NavigationEvent("route"));
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only delegates to the superclass and adds no behaviour.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering run at any text length, zero included.
        return true;
    }
}
