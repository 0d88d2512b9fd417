/*
 * Confirms a phone number by placing a call to a confirmation number and waiting for the server to
 * mark the number verified. A timer polls every five seconds, reloading the person and checking
 * whether phoneToConfirm is verified. A 60-second handler timeout forces the same final check.
 * Either path stops both timers, then fetches taxis or countries. With taxis, it saves a profile
 * for the default taxi, connects, and returns to the root fragment. The timers are also stopped
 * when the view is destroyed or back is pressed.
 */
package est.taxi.android.ui.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;
import est.auth.callback.CountryTaxiFinishCallback;
import est.auth.callback.LoadErrorCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.utils.fonts.FontStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WaitingForCallFragment extends BaseActionBarFragment {
    FrameLayout loginRoot;

    TextView tipText;

    protected Timer callTimer;
    protected PollTask pollTask;

    /**
     * confirmationPhone is the number dialed and shown in the tip. phoneToConfirm is the number
     * whose verification is polled. Both come from the arguments in onCreateView.
     */
    private String confirmationPhone;
    private String phoneToConfirm;

    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    public static WaitingForCallFragment newInstance(String phone, String confirmationPhone) {
        WaitingForCallFragment fr = new WaitingForCallFragment();
        Bundle args = new Bundle();
        args.putString("phoneToConfirm", phone);
        args.putString("confirmationPhone", confirmationPhone);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_waiting_for_call, container, false);

        loginRoot = (FrameLayout) v.findViewById(R.id.loginRoot);

        tipText = (TextView) v.findViewById(R.id.tvTip);

        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProItalic);
        // Only the thin typeface is applied, to the tip text.
        Typeface tfProThin = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);

        tipText.setTypeface(tfProThin);

        Bundle b = getArgs();
        if (b != null) {
            confirmationPhone = b.getString("confirmationPhone");
            phoneToConfirm = b.getString("phoneToConfirm");
        }

        // Without a confirmation number, the tip keeps the text from the layout.
        if (confirmationPhone != null) {
            tipText.setText("Ожидание звонка на номер " + confirmationPhone + " для подтверждения номера телефона");
        }

        // After 60000 ms the timeout stops polling and runs checkConfirmation once, whether or not
        // the phone was verified.
        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                stopTimers();
                checkConfirmation();
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 1000 * 60);

        // ACTION_CALL places the call directly instead of opening the dialer. The platform allows
        // this only when the app holds the CALL_PHONE permission.
        callNumber(confirmationPhone);

        startPolling();
        return v;
    }

    // restarts the polling of the confirmation state every 5 seconds
    protected void startPolling() {
        // Any earlier timer is cancelled first, so only one poll timer is ever active. The first
        // poll runs 5000 ms after scheduling and repeats every 5000 ms.
        if (callTimer != null) {
            callTimer.cancel();
        }
        callTimer = new Timer();
        pollTask = new PollTask();

        callTimer.schedule(pollTask, 1000 * 5, 1000 * 5);
    }

    /**
     * Cancels the poll timer, drops its cancelled tasks, and removes the pending timeout. It is
     * reached from verification, the timeout, view destruction and back. Repeated calls are
     * harmless because Timer.cancel and removeCallbacksAndMessages can both be called again.
     */
    private void stopTimers() {
        callTimer.cancel();
        callTimer.purge();
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    private void callNumber(String phone) {
        String uri = "tel:" + phone;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
        getAct().startActivity(intent);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        stopTimers();
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        stopTimers();
        return super.onBackPressed();
    }

    private void checkConfirmation() {
        // A country list opens country selection, and a taxi list finishes confirmation. An error
        // shows a connection message, and the three other callbacks only hide progress.
        App.instance.getAuthClient().fetchTaxisOrCountriesQuietly(new CountryTaxiFinishCallback() {
            @Override
            public void onCountries(ArrayList<Country> arCountries) {
                getAct().showSelectCountry(arCountries, false, true);
            }

            @Override
            public void onTaxis(List<Taxi> defaultTaxis) {
                hideKeyboard();

                // find default taxi
                Taxi defTaxi = null;
                // The last entry flagged isDefault == 1 wins. With none flagged, the first entry
                // is used.
                for (Taxi entry : defaultTaxis) {
                    if (entry.getIsDefault() == 1) {
                        defTaxi = entry;
                    }
                }
                if (defTaxi == null)
                    defTaxi = defaultTaxis.get(0);

                // The profile is stored as type 2 before connecting with that taxi and restoring
                // the root fragment.
                PassengerProfile psgrProfile = new PassengerProfile(defTaxi);
                psgrProfile.setProfileType(2);

                App.instance.preferences.setDeviceProfile(psgrProfile);

                App.instance.networkManager.connect(defTaxi, true);

                getAct().restoreRootFragment();
            }

            @Override
            public void onError(APIError err) {
                showMessage("Ошибка подключения");
            }

            @Override
            public void onDone() {
                getAct().hideProgress();
            }

            @Override
            public void onStart() {
                getAct().hideProgress();
            }

            @Override
            public void onFinish() {
                getAct().hideProgress();
            }
        });
    }

    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "FWaitingForCall";
    }


    /**
     * A Timer runs this task on its own background thread. It therefore posts the reload to the UI
     * thread before touching the auth client or the activity.
     */
    private class PollTask extends TimerTask {

        @Override
        public void run() {
            getAct().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Both onStart and onError lead to checkConfirmed, so verification is checked
                    // even when the reload reports an error. onFinish only shows a toast.
                    App.instance.getAuthClient().reloadPerson(new LoadErrorCallback() {
                        @Override
                        public void onStart() {
                            checkConfirmed();
                        }

                        @Override
                        public void onFinish() {
                            Toast.makeText(getAct(), "onHasNoPerson()", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(APIError err) {
                            checkConfirmed();
                        }
                    });
                }
            });
        }

        private void checkConfirmed() {
            // Once phoneToConfirm is verified, both timers are stopped before checkConfirmation,
            // so polling and the timeout do not also trigger it.
            if (App.instance.getAuthClient().isPhoneVerified(phoneToConfirm)) {
                stopTimers();
                checkConfirmation();
            }
        }

    }
}
