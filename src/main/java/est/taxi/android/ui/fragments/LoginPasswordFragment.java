/*
 * Logs in the person found earlier, who is passed in as a PersonFind in the fragment arguments.
 * The screen shows the person's name, offers password recovery, and on login sends the person id
 * and the typed password to the auth client. The client's callback events are each turned into a
 * navigation step on the host activity or an error display.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.PersonFind;
import app.auth.Responses.Taxi;
import est.auth.callback.CountryTaxiFullCallback;
import est.auth.request.RegisterRequest;
import est.taxi.android.App;
import est.taxi.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Log in with a password for the person found by phone or e-mail.
 */
public class LoginPasswordFragment extends BaseSearchFragment {

    /**
     * Read back from the arguments in onCreateView; when it is null, the name is left unset and
     * login does nothing.
     */
    private PersonFind personFind;
    private EditText passwordInput;

    public static LoginPasswordFragment newInstance(PersonFind personFind, boolean isPhone) {
        LoginPasswordFragment f = new LoginPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable("personFind", personFind);
        args.putBoolean("isPhone", isPhone);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_login_password);
        // Restores the object stored under the same key by newInstance.
        personFind = getArgs().getParcelable("personFind");
        passwordInput = (EditText) v.findViewById(R.id.etPassword);
        if (personFind != null) {
            ((TextView) v.findViewById(R.id.tvName)).setText(personFind.getFullName());
        }
        v.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        View forgot = v.findViewById(R.id.tvForgotPassword);
        // Hidden whenever personFind is null, so the recovery click below can only run with a
        // person to pass on.
        forgot.setVisibility(personFind != null && personFind.getPhotoUrl() != null ? View.VISIBLE : View.GONE); // found by phone
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAct().showRecoverySender(personFind);
            }
        });
        return v;
    }

    private void login() {
        String password = passwordInput.getText().toString();
        // An empty password or no person returns silently: no request is sent and no error is
        // shown.
        if (password.length() == 0 || personFind == null) {
            return;
        }
        // The keyboard is closed before the request starts.
        hideKeyboard();
        RegisterRequest request = new RegisterRequest();
        request.setPersonId(personFind.getPersonId());
        request.setPassword(password);
        // Each callback below maps one login outcome; onStart, onDone and onFinish all return the
        // activity to its root fragment.
        App.instance.getAuthClient().loginUser(request, new CountryTaxiFullCallback() {
            @Override
            public void onStart() {
                getAct().restoreRootFragment();
            }

            @Override
            public void onCountries(ArrayList<Country> countries) {
                // Sends the activity to country selection with the countries the server returned.
                getAct().showSelectCountry(countries, false, false);
            }

            @Override
            public void onDone() {
                getAct().restoreRootFragment();
            }

            @Override
            public void onTaxis(List<Taxi> taxis) {
                // Hands the taxi services list to the activity, with null as the second argument.
                getAct().onTaxiServicesLoaded(taxis, null);
            }

            @Override
            public void onError(APIError error) {
                // Both server errors and connection failures go to the same showError path.
                showError(error);
            }

            @Override
            public void onFailure(APIError error) {
                showError(error);
            }

            @Override
            public void onFinish() {
                getAct().restoreRootFragment();
            }
        });
    }

    @Override
    public String getScreenName() {
        return "FLoginPassword";
    }
}
