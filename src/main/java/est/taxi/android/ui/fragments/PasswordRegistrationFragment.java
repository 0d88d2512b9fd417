/*
 * Collects a new password twice for the login passed in the arguments and registers it through the
 * auth client. newInstance puts the login, whether it is a phone, and the country into the
 * fragment arguments. onCreateView shows the login and wires the register button. register checks
 * the two fields, builds a SignUpRequest from those arguments and hands it to registerUser. The
 * callback's onStart and onFinish both take the activity back to its root fragment, while onError,
 * onFailure and onTimeout show the error on this screen.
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
import est.auth.callback.MultiStepErrorCallback;
import est.auth.request.SignUpRequest;
import est.taxi.android.App;
import est.taxi.android.R;

/**
 * Registration with a password for a new phone or e-mail login.
 */
public class PasswordRegistrationFragment extends BaseSearchFragment {

    private EditText passwordInput;
    private EditText repeatInput;

    /**
     * The screen's inputs travel in the argument bundle, so a fragment the system recreates gets
     * the same values back; register reads login, isPhone and country from it.
     */
    public static PasswordRegistrationFragment newInstance(String login, app.auth.Responses.PersonFind person, Country country, boolean isPhone, boolean isCisNeeded) {
        PasswordRegistrationFragment f = new PasswordRegistrationFragment();
        Bundle args = new Bundle();
        args.putString("login", login);
        args.putParcelable("personFind", person);
        args.putParcelable("country", country);
        args.putBoolean("isPhone", isPhone);
        args.putBoolean("isCisNeeded", isCisNeeded);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_password_registration);
        ((TextView) v.findViewById(R.id.tvLogin)).setText(getArgs().getString("login"));
        passwordInput = (EditText) v.findViewById(R.id.etPassword);
        repeatInput = (EditText) v.findViewById(R.id.etPasswordRepeat);
        v.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        return v;
    }

    private void register() {
        String password = passwordInput.getText().toString();
        // An empty password does nothing at all: no message is shown and no request is sent.
        if (password.length() == 0) {
            return;
        }
        // The comparison is exact, so a trailing space in only one field counts as a mismatch and
        // nothing is sent.
        if (!password.equals(repeatInput.getText().toString())) {
            showMessage("Пароли не совпадают");
            return;
        }
        hideKeyboard();
        Bundle args = getArgs();
        SignUpRequest request = new SignUpRequest();
        // The same login string goes into exactly one field: the phone number when isPhone was
        // true, the e-mail otherwise.
        if (args.getBoolean("isPhone")) {
            request.setPhoneNumber(args.getString("login"));
        } else {
            request.setEmail(args.getString("login"));
        }
        request.setPassword(password);
        Country country = args.getParcelable("country");
        // Without a country in the arguments, the request is sent with no country id set.
        if (country != null) {
            request.setCountryId(country.getCountryId());
        }
        App.instance.getAuthClient().registerUser(request, null, new MultiStepErrorCallback() {
            @Override
            public void onStart() {
                getAct().restoreRootFragment();
            }

            @Override
            public void onError(APIError error) {
                showError(error);
            }

            @Override
            public void onFinish() {
                getAct().restoreRootFragment();
            }

            @Override
            public void onFailure(APIError error) {
                showError(error);
            }

            @Override
            public void onTimeout(APIError error) {
                showError(error);
            }
        });
    }

    @Override
    public String getScreenName() {
        return "FPasswordRegistration";
    }
}
