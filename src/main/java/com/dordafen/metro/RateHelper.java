package com.dordafen.metro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.dordafen.metro.kyiv.R;

/**
 * Asks the user to rate the app: "rate" opens the app's store page, "later" just closes.
 */
public class RateHelper {

    /**
     * The dialog is a plain AlertDialog on context; fragmentManager is not needed for it.
     */
    public static void showRateDialog(final Context context, FragmentManager fragmentManager) {
        // context must be an activity with an AppCompat theme, since the dialog needs a themed
        // window.
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_text)
                .setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The running app's own id, so each build opens its own store page.
                        String packageId = context.getPackageName();
                        try {
                            // The store app first, the store web page when nothing handles market: links.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
                        }
                    }
                })
                .setNegativeButton(R.string.rate_dialog_later, null)
                .show();
    }
}
