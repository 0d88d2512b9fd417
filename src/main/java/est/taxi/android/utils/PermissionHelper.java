/*
 * Drives one runtime permission for a fragment through the Android request flow. The constructor
 * picks user-facing texts for the permission. requestPermission either reports an existing grant
 * or starts the next step. The host must forward its permission results to
 * onRequestPermissionsResult, which matches them by request code. The permissionRequested flag is
 * the shared state: before the first system request a call goes straight to the system dialog, and
 * afterwards it shows a rationale snackbar or, once the system will no longer show the dialog, a
 * snackbar leading to the app's settings screen.
 */
package est.taxi.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import est.taxi.android.App;

import java.util.Arrays;

public class PermissionHelper {

    private Context context;
    private View view;
    private Fragment fragment;
    /**
     * The single permission this helper handles; every check and request wraps it in a one-element
     * array.
     */
    String permission;
    /**
     * Sent with each system request and settings launch, and compared with the code that comes
     * back in onRequestPermissionsResult.
     */
    private int requestCode;

    /**
     * Generic texts kept when the permission has no specific case in the constructor.
     */
    protected String rationaleMessage = "Необходимо дополнительное разрешение";
    protected String deniedMessage = "Разрешение не получено";
    protected String settingsMessage = "Откройте Разрешения";

    /**
     * Set as soon as requestSystemPermission runs, even if no dialog could be shown, and never
     * reset, so from the second requestPermission call on only the rationale or settings branch is
     * used.
     */
    private boolean permissionRequested = false;

    public PermissionHelper(Context context, View view, Fragment fragment, String permission, int requestCode) {

        this.context = context;
        this.view = view;
        this.fragment = fragment;
        this.permission = permission;
        this.requestCode = requestCode;

        // setup permission strings

        switch (permission) {
            // Maps the permission to a message set code, e.g. ACCESS_FINE_LOCATION gives 2 and so
            // the location texts; any other permission gives -1, which leaves the generic
            // defaults.
            case Manifest.permission.ACCESS_FINE_LOCATION:
                modificationCurrentSelectedSwitch(2);
                break;
            case Manifest.permission.CAMERA:
                modificationCurrentSelectedSwitch(0);
                break;
            case Manifest.permission.CALL_PHONE:
                modificationCurrentSelectedSwitch(1);
                break;
            case Manifest.permission.READ_CONTACTS:
                modificationCurrentSelectedSwitch(3);
                break;
            default: modificationCurrentSelectedSwitch(-1);
        }

    }

    /**
     * Overwrites the three message fields with the set for the given code; -1 or any unlisted code
     * changes nothing.
     */
    private void modificationCurrentSelectedSwitch(int ec) {
        switch (ec) {
            case -1:
                break;

            case 0:
                rationaleMessage = "Необходимо разрешение на использование камеры";
                deniedMessage = "Разрешение на использование камеры не получено";
                settingsMessage = "Откройте Разрешения и разрешите использование Камеры";
                break;

            case 1:
                rationaleMessage = "Необходимо разрешение на осуществление звонков";
                deniedMessage = "Разрешение на звонки не получено";
                settingsMessage = "Откройте Разрешения и разрешите осуществление звонков (телефон)";
                break;

            case 2:
                rationaleMessage = "Необходимо разрешение на определение местоположения";
                deniedMessage = "Разрешение на определение местоположения не получено";
                settingsMessage = "Откройте Разрешения и разрешите определение местоположения";
                break;

            case 3:
                rationaleMessage = "Необходимо разрешение на доступ к списку контактов";
                deniedMessage = "Разрешение на доступ к списку контактов не получено";
                settingsMessage = "Откройте Разрешения и разрешите доступ к списку контактов";
                break;
        }
    }

    /**
     * Call this method from onRequestPermissionsResult
     *
     * @return true if permission is received
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // allMatch is true for an empty grantResults array, so an interrupted request that reports
        // no permissions is caught by the length check below and returns false.
        boolean received = requestCode == this.requestCode && Arrays.stream(grantResults).allMatch(e -> e == PackageManager.PERMISSION_GRANTED);

        if (permissions.length > 0) {
            if (received) {
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A denial is re-requested here only while the system still allows asking and this
                // helper has not issued a request itself; requestSystemPermission sets the flag
                // first, so its own requests are not repeated from here.
                boolean rationale = fragment.shouldShowRequestPermissionRationale(permission);

                if (rationale && !permissionRequested) {
                    // App don't have permission, but can ask for it again
                    // We have to exclude case when request already called
                    requestSystemPermission();
                }
            }
        }
        return false;
    }

    /**
     * @return true if permission is already granted
     */
    public boolean requestPermission() {
        // A granted permission returns true at once with no UI; otherwise the caller must wait for
        // onRequestPermissionsResult.
        if (hasPermission()) {
            return true;
        } else {
            if (!permissionRequested) {
                // Permission was never requested, we can ask for it
                requestSystemPermission();
            } else {
                // Already asked once
                if (fragment.shouldShowRequestPermissionRationale(permission)) {
                    // We can still ask for permission
                    showRationale();
                } else {
                    // We cannot ask for permission, ask user to enable it in system settings
                    showSettingsSnackbar();
                }
            }
            return false;
        }
    }

    private boolean hasPermission() {
        String[] perms = new String[]{permission};

        for (String p : perms) {
            if (context.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    private void showRationale() {
        // Checked again because rationale may no longer be allowed; in that case the system
        // request is made directly instead of showing the snackbar.
        if (fragment.shouldShowRequestPermissionRationale(permission)) {
            Snackbar.make(view, rationaleMessage, Snackbar.LENGTH_LONG).setAction("РАЗРЕШИТЬ", v -> {
                requestSystemPermission();
            }).show();
        } else {
            requestSystemPermission();
        }
    }

    private void showSettingsSnackbar() {
        // The snackbar shows the rationale text; settingsMessage appears only as a toast after the
        // settings screen is launched, telling the user what to enable there.
        Snackbar.make(view, rationaleMessage, Snackbar.LENGTH_LONG).setAction("НАСТРОЙКИ", v -> {
            openAppSettings();
            Toast.makeText(context.getApplicationContext(), settingsMessage, Toast.LENGTH_LONG).show();
        }).show();
    }

    private void openAppSettings() {
        // Opens the system details screen for this package; the activity taken from App.instance
        // gets the result under this helper's request code.
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        App.instance.getCurrentActivity().startActivityForResult(intent, requestCode);
    }

    private void requestSystemPermission() {
        permissionRequested = true;
        String[] perms = new String[]{permission};
        // Below API 23 there are no runtime requests, since permissions are granted at install,
        // and a fragment not attached to an activity cannot request, so in both cases nothing is
        // shown while the flag stays set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fragment.isAdded()) {
            fragment.requestPermissions(perms, requestCode);
        }
    }
}
