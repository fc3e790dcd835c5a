/*
 * Shows one of three info pages, lines, ticketing or fare, chosen by the "type" intent extra. Each
 * page sets the toolbar title, the header label and both icons, then reads text1, text2 or text3
 * from the "metro_texts" object of metroData through app.getLocalizedString. The text goes through
 * buildHtml and loads into a WebView with a transparent background. If the extra is missing or
 * unknown, or a lookup throws, the text stays empty and an empty page body is loaded.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.metro.kyiv.R;

import org.json.JSONObject;

public class MainInfoText extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_info_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView titleLabel = findViewById(R.id.titleLabel);
        ImageView svgSmall = findViewById(R.id.svg_icon_small);
        ImageView svgBig = findViewById(R.id.svg_icon_big);
        WebView myWebView = findViewById(R.id.web);

        myWebView.setVisibility(View.VISIBLE);

        JSONObject metro_info;
        String text = "";
        try {
            // getting a webpage ID
            String info = getIntent().getStringExtra("type");

            // A missing extra makes info null, and the NullPointerException from equals is
            // swallowed by the catch below.
            if(info.equals("lines")) {

                setTitle(getString(R.string.lines));
                titleLabel.setText(getString(R.string.lines));
                svgSmall.setImageResource(R.drawable.svg_lines);
                svgBig.setImageResource(R.drawable.svg_lines);

                // getJSONObject throws when "metro_texts" is absent, and by then the title and
                // icons have already been set.
                metro_info = MyApplication.metroData.getJSONObject("metro_texts");
                text = app.getLocalizedString(metro_info, "text1");
            }

            // The three checks are separate ifs, and because the values differ, at most one of
            // them matches.
            if(info.equals("ticketing")) {

                setTitle(getString(R.string.ticketing));
                titleLabel.setText(getString(R.string.ticketing));
                svgSmall.setImageResource(R.drawable.svg_ticketing);
                svgBig.setImageResource(R.drawable.svg_ticketing);

                metro_info = MyApplication.metroData.getJSONObject("metro_texts");
                text = app.getLocalizedString(metro_info, "text2");
            }

            if(info.equals("fare")) {

                setTitle(getString(R.string.fare));
                titleLabel.setText(getString(R.string.fare));
                svgSmall.setImageResource(R.drawable.svg_price);
                svgBig.setImageResource(R.drawable.svg_price);

                metro_info = MyApplication.metroData.getJSONObject("metro_texts");
                text = app.getLocalizedString(metro_info, "text3");

            }


        } catch(Exception e) {

        }

        String pageHTML = "";

        // When no branch matched, buildHtml receives the empty string set at the start.
        pageHTML = buildHtml(text);


        myWebView.setBackgroundColor(Color.TRANSPARENT);
        myWebView.loadDataWithBaseURL("file:///android_asset/", pageHTML, "text/html", "UTF-8", "null");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike the favourites screen, the result intent here carries no extras.
                setResult(RESULT_OK, new Intent());
                finish();
        }
        return super.onOptionsItemSelected(item);

    }

}
