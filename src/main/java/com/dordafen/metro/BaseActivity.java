package com.dordafen.metro;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the app's screens: the application object, the chosen language (the "lang" setting, or
 * the device language when none is chosen) with its locale, and the page around info texts.
 */
public class BaseActivity extends AppCompatActivity {
    public MyApplication app;
    public String languageCode;
    public Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call super.onCreate first and then rely on app, languageCode and locale being
        // set.
        app = (MyApplication) getApplication();
        // An empty "lang" means no language was chosen.
        languageCode = MyApplication.prefs.getString("lang", "");
        if (languageCode.length() == 0) {
            languageCode = MyApplication.deviceLanguage;
        }
        // Built from the bare language code, with no country.
        locale = new Locale(languageCode);
    }

    /** Wraps a text in a page for a transparent WebView, its colour following the night mode. */
    public String buildHtml(String text) {
        // Read from the current configuration on each call, so a page built after a theme change
        // follows it.
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // text goes into the body as HTML as it is; the viewport keeps the page at device width.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                + "<body style=\"color:" + (night ? "#eeeeee" : "#222222") + "\">" + text + "</body></html>";
    }
}
