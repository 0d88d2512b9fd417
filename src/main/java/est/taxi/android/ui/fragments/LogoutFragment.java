/*
 * Offers three buttons: log out on this device, log out on all devices, or cancel. Either logout
 * goes to the auth client, and local state is cleared as soon as the callback's onStart fires.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.auth.Inner.model.APIError;
import est.auth.callback.ErrorLoadCallback;
import est.taxi.android.App;
import est.taxi.android.R;

/**
 * Asks whether to log out on this device or on all devices, then logs out and drops the socket session.
 */
public class LogoutFragment extends BaseSearchFragment {

    public static LogoutFragment newInstance() {
        return new LogoutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_logout);
        v.findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false limits the logout to this device; true on the next button covers all
                // devices.
                logout(false);
            }
        });
        v.findViewById(R.id.btnLogoutAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout(true);
            }
        });
        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel acts like the back key.
                getAct().onBackPressed();
            }
        });
        return v;
    }

    private void logout(boolean allDevices) {
        App.instance.getAuthClient().logout(allDevices, new ErrorLoadCallback() {
            @Override
            public void onStart() {
                // The network manager may be null, so the socket is dropped only when it exists.
                // Registration data is cleared and the root fragment restored in onStart, before
                // any result arrives; a later onError therefore only shows the error.
                if (App.instance.networkManager != null) {
                    App.instance.networkManager.disconnect();
                }
                App.instance.preferences.clearRegistrationData();
                getAct().restoreRootFragment();
            }

            @Override
            public void onError(APIError error) {
                showError(error);
            }
        });
    }

    @Override
    public String getScreenName() {
        // Name this screen reports as its identity.
        return "FLogout";
    }
}
