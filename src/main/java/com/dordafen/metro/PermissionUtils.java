package com.dordafen.metro;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordafen.metro.kyiv.R;

/**
 * Runtime permission helpers for the map's location.
 */
public abstract class PermissionUtils {

    /**
     * Asks for the permission. With explain set, and when Android says the user should first be
     * told why, the rationale dialog is shown instead; its OK asks again.
     */
    public static void requestPermission(FragmentActivity activity, int requestId, String permission, boolean explain) {
        // Android gives false before the first request and after "don't ask again", so those cases
        // go straight to the request.
        if (explain && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The dialog's OK asks for fine location under code 1, not for permission and
            // requestId.
            RationaleDialog.newInstance(true).show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // The answer reaches the activity's onRequestPermissionsResult under requestId.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
        }
    }

    /** True if the results granted the permission. */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        // permissions and grantResults are the callback's parallel arrays. The first entry for the
        // permission decides.
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        // An absent permission counts as denied, as when an interrupted request returns empty
        // arrays.
        return false;
    }

    /**
     * Tells why the map wants the location. With askAgain set, OK asks for it again under request
     * code 1, which MainIntroActivity reports as the locationPermission event.
     */
    public static class RationaleDialog extends DialogFragment {
        private static final String ARGUMENT_ASK_AGAIN = "askAgain";
        private static final int LOCATION_REQUEST = 1;

        /**
         * Kept in the arguments so askAgain survives the dialog being recreated.
         */
        public static RationaleDialog newInstance(boolean askAgain) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARGUMENT_ASK_AGAIN, askAgain);
            RationaleDialog dialog = new RationaleDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final boolean askAgain = getArguments().getBoolean(ARGUMENT_ASK_AGAIN);
            return new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.location_rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (askAgain) {
                                // Asked through the activity, so the result reaches the activity
                                // rather than this dialog.
                                ActivityCompat.requestPermissions(requireActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
