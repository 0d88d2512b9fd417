/*
 * Shows a connection-error screen that acts according to an integer flow id from the arguments
 * bundle. For flows 0, 1 and 2, the reconnect button fetches taxis or countries through the auth
 * client. The result then restores the root fragment, opens country selection, or stores a profile
 * for one taxi service, connects and opens the call-taxi screen. For flow 3, a session restore
 * starts as soon as the view is built. Back closes the activity for flows 0 to 3.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;
import est.auth.callback.CountryTaxiFinishCallback;
import est.auth.callback.ErrorTextStepCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.utils.fonts.FontStorage;

import java.util.ArrayList;
import java.util.List;

public class ConnectionErrorFragment extends BaseActionBarFragment {

    private TextView serverUnavailableText, reconnectText;
    private FrameLayout reconnectButton;

    /**
     * The id is autoboxed to an Integer and stored with putSerializable, and getInt still reads it
     * back as an int. When the argument is absent, both onCreateView and onBackPressed fall back
     * to flow 0.
     */
    public static ConnectionErrorFragment newInstance(int flowId) {
        ConnectionErrorFragment f = new ConnectionErrorFragment();
        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_FLOW_ID", flowId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.inflateWithMenu(inflater, container, R.layout.fr_connection_error);
        serverUnavailableText = (TextView) v.findViewById(R.id.tvServerUnavailable);
        reconnectText = (TextView) v.findViewById(R.id.tvReconnect);
        reconnectButton = (FrameLayout) v.findViewById(R.id.reconnectButton);

        // The reconnect label gets the Regular face and the status text gets the Light face.
        FontStorage fonts = getAct().getFontStorage();
        Typeface boldFont = fonts.getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
        Typeface fntLight = fonts.getTypeface(FontStorage.Fonts.PFSquareSansProLight);

        serverUnavailableText.setTypeface(fntLight);
        reconnectText.setTypeface(boldFont);

        int flow = 0;
        if (getArgs() != null && getArgs().containsKey("BUNDLE_FLOW_ID")) {
            flow = getArgs().getInt("BUNDLE_FLOW_ID");
        }

        // Only these flows attach a click listener, so for flow 3 or any other id the button does
        // nothing when tapped.
        if (flow == 0 || flow == 1 || flow == 2) {
            reconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts a new fetch. The start, finish and done callbacks all return
                    // to the root fragment, while a country list or a taxi list leads to its own
                    // screen.
                    App.instance.getAuthClient().fetchTaxisOrCountries(new CountryTaxiFinishCallback() {
                        @Override
                        public void onError(APIError error) {
                            showMessage("Ошибка подключения");
                        }

                        @Override
                        public void onStart() {
                            getAct().restoreRootFragment();
                        }

                        @Override
                        public void onFinish() {
                            getAct().restoreRootFragment();
                        }

                        @Override
                        public void onCountries(ArrayList<Country> countries) {
                            getAct().showSelectCountry(countries, false, false);
                        }

                        @Override
                        public void onDone() {
                            getAct().restoreRootFragment();
                        }

                        @Override
                        public void onTaxis(List<Taxi> taxis) {
                            hideKeyboard();

                            // the default taxi service wins, otherwise the first one
                            Taxi defaultTaxi = null;
                            // There is no break, so the last taxi whose isDefault is 1 is kept,
                            // and if two are flagged the later one wins. If none is flagged, the
                            // first item is used, which needs a non-empty list because get(0)
                            // throws on an empty one.
                            for (Taxi taxi : taxis) {
                                if (taxi.getIsDefault() == 1) {
                                    defaultTaxi = taxi;
                                }
                            }

                            if (defaultTaxi == null) {
                                defaultTaxi = taxis.get(0);
                            }

                            // The profile, with type 2, is saved before the network manager
                            // connects to the chosen taxi, and only then is the call-taxi screen
                            // shown.
                            PassengerProfile profile = new PassengerProfile(defaultTaxi);
                            profile.setProfileType(2);
                            App.instance.preferences.setDeviceProfile(profile);
                            App.instance.networkManager.connect(defaultTaxi, true);
                            getAct().showCallTaxi();
                        }
                    });
                }
            });
        } else if (flow == 3) {
            // This runs on every view creation rather than on a tap. On success it connects with a
            // null taxi and restores the root fragment through the current activity. An API error
            // goes to showError, and a failure shows a fixed message.
            App.instance.getAuthClient().restoreSession(new ErrorTextStepCallback() {
                @Override
                public void onSuccess(String res) {
                    App.instance.networkManager.connect(null, true);
                    App.instance.getCurrentActivity().restoreRootFragment();
                }

                @Override
                public void onError(APIError error) {
                    showError(error);
                }

                @Override
                public void onFailure(APIError error) {
                    showMessage("Ошибка получения данных");
                }
            });
        }
        return v;
    }

    @Override
    public boolean onBackPressed() {
        int flow = 0;
        if (getArgs() != null && getArgs().containsKey("BUNDLE_FLOW_ID")) {
            flow = getArgs().getInt("BUNDLE_FLOW_ID");
        }
        // Ids 0 to 3 close the whole activity, and so does the default 0 used when no argument was
        // set. Any other id uses the base handling.
        if (flow == 0 || flow == 1 || flow == 2 || flow == 3) {
            getAct().finish();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "FConnectionError";
    }

    @Override
    protected String getLogName() {
        return "ConnectionErrorFragment";
    }
}
