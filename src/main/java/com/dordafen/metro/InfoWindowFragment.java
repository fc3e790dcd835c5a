/*
 * Shows an info panel, inflated from a layout resource, with title, subtitle and km text views and
 * a button row that gets two buttons built in code. onViewCreated looks up the views and creates
 * the From and To buttons, and every other method works through the fields it sets, so those
 * methods may only be called after it has run. setTitle and setSubtitle set text and then show or
 * hide each text view by whether it holds any text. showButtons and hideButtons toggle the whole
 * button row.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.kyiv.R;

public class InfoWindowFragment extends Fragment {
    /**
     * Public and null until onViewCreated assigns them. Other code reaches the buttons and text
     * views directly through these fields.
     */
    public Button fromButton;
    public Button toButton;
    public TextView titleView;
    public TextView subtitleView;
    public TextView kmView;
    public LinearLayout buttonsLayout;

    /**
     * Converts density-independent pixels to pixels with the display density, and the int cast
     * truncates. For example, 36 dp at density 2.0 gives 72 px, and 1 dp at density 1.5 gives 1.5,
     * which becomes 1 px.
     */
    private static int dpToPx(Context c, int dp) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.info_window, container, false);
        return rootView;
    }

    public void hideButtons() {
        buttonsLayout.setVisibility(View.GONE);
    }

    /**
     * Visibility follows the resulting text, so null or an empty string collapses the subtitle
     * with GONE and it takes no space.
     */
    public void setSubtitle(String string) {
        subtitleView.setText(string);

        if (subtitleView.getText() != null && subtitleView.getText().length() > 0) {
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.buttonsLayout = view.findViewById(R.id.buttons);

        this.titleView = view.findViewById(R.id.title);
        this.subtitleView = view.findViewById(R.id.subtitle);
        this.kmView = view.findViewById(R.id.km);

        this.fromButton = new Button(view.getContext());
        this.fromButton.setText("From");

        // A null transformation method shows the label as written, not altered by a theme
        // transformation such as all caps.
        this.fromButton.setTransformationMethod(null);
        this.fromButton.setTypeface(null, android.graphics.Typeface.NORMAL);
        this.fromButton.setPadding(0, 0, 0, 0);
        this.fromButton.setBackgroundResource(R.drawable.button_semi_bg);
        this.fromButton.setTextColor(Color.parseColor("#FFFFFF"));

        LinearLayout.LayoutParams fromButtonLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
        // From gets a 1 dp right margin and To gets a 1 dp left margin, which leaves a 2 dp gap
        // between the two buttons.
        fromButtonLPs.setMargins(0, 0, dpToPx(view.getContext(), 1), 0);

        // Views are added in order, so From comes before To in the row.
        this.buttonsLayout.addView(this.fromButton, fromButtonLPs);

        this.toButton = new Button(view.getContext());
        this.toButton.setText("To");
        this.toButton.setTransformationMethod(null);
        this.toButton.setTypeface(null, android.graphics.Typeface.NORMAL);
        this.toButton.setPadding(0, 0, 0, 0);
        this.toButton.setBackgroundResource(R.drawable.button_semi_bg);
        this.toButton.setTextColor(Color.parseColor("#FFFFFF"));

        LinearLayout.LayoutParams toButtonLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
        toButtonLPs.setMargins(dpToPx(view.getContext(), 1), 0, 0, 0);
        this.buttonsLayout.addView(this.toButton, toButtonLPs);
    }

    public void setTitle(String string) {
        titleView.setText(string);

        // setTitle also re-checks the subtitle and km views against their current text. A km value
        // set directly through kmView therefore appears only after the next setTitle call.
        if (subtitleView.getText() != null && subtitleView.getText().length() > 0) {
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        if (kmView.getText() != null && kmView.getText().length() > 0) {
            kmView.setVisibility(View.VISIBLE);
        } else {
            kmView.setVisibility(View.GONE);
        }
    }

    public void showButtons() {
        buttonsLayout.setVisibility(View.VISIBLE);
    }
}
