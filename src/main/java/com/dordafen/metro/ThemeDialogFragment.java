/*
 * Offers a single-choice list of themes and applies the one picked. onCreate loads the names, the
 * matching stored values and the saved choice, and onCreateDialog checks the row of the saved
 * choice. Picking a different row saves its value, switches night mode and calls resumeIntro on
 * the host, which must be a MainIntroActivity. Any pick closes the dialog.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.dordafen.metro.kyiv.R;

public class ThemeDialogFragment extends DialogFragment {
    private CharSequence[] themeNames, themeValues;
    private String selectedTheme;
    private int selectedIndex;
    public MyApplication app;

    DialogInterface.OnClickListener onThemeSelected = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Picking the row that is already checked only closes the dialog.
            if (selectedIndex != which) {
                selectedIndex = which;

                selectedTheme = themeValues[selectedIndex].toString();
                // commit() writes synchronously, so the new value is stored before the theme is applied and
                // resumeIntro run.
                MyApplication.prefsEditor.putString("theme", selectedTheme).commit();
                // Value "1" forces light mode, "2" forces dark mode, and any other value, such as
                // "0", follows the system.
                AppCompatDelegate.setDefaultNightMode(selectedTheme.equals("1") ? AppCompatDelegate.MODE_NIGHT_NO : selectedTheme.equals("2") ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

                ((MainIntroActivity) getActivity()).resumeIntro();

            }

            dialog.dismiss();
        }
    };

    private int currentThemeIndex() {
        return indexOfTheme(selectedTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.theme));
        builder.setPositiveButton(null, null);

        // When the saved value is not in themeValues this is -1, and no row starts checked.
        selectedIndex = currentThemeIndex();
        builder.setSingleChoiceItems(themeNames, selectedIndex, onThemeSelected);

        return builder.create();
    }

    public int indexOfTheme(String theme) {
        if (theme != null && themeValues != null) {
            // Searches from the end, so with duplicate values the last match wins. A null theme or
            // null values array gives -1.
            for (int i = themeValues.length - 1; i >= 0; i--) {
                if (themeValues[i].equals(theme)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getActivity().getApplicationContext();

        themeNames = getResources().getStringArray(R.array.themeArray);
        themeValues = getResources().getStringArray(R.array.themeValues);
        // Loaded in onCreate, before onCreateDialog reads them; "0" is used when no theme has been
        // saved.
        selectedTheme = MyApplication.prefs.getString("theme", "0");
    }

}
