/*
 * Final step of SMS password recovery: takes a new password twice and sends it through
 * recoverPassword, together with the code and the person found earlier, both passed as arguments.
 * changePassword checks the fields the same way registration does, then fills a
 * ResetPasswordRequest. The callback's onStart opens the login-by-password screen for that person,
 * and onError shows the error here.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.auth.Inner.model.APIError;
import app.auth.Responses.PersonFind;
import est.auth.callback.SubmitErrorCallback;
import est.auth.request.ResetPasswordRequest;
import est.taxi.android.App;
import est.taxi.android.R;

/**
 * Last step of the recovery by SMS: the new password, sent with the confirmed code.
 */
public class RecoveryBySmsChangeFragment extends BaseSearchFragment {

    private EditText passwordInput;
    private EditText repeatInput;

    /**
     * The code and the found person are kept in the arguments so they survive fragment recreation;
     * changePassword reads both back.
     */
    public static RecoveryBySmsChangeFragment newInstance(String code, PersonFind personFind) {
        RecoveryBySmsChangeFragment f = new RecoveryBySmsChangeFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putParcelable("personFind", personFind);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_recovery_by_sms_change);
        passwordInput = (EditText) v.findViewById(R.id.etPassword);
        repeatInput = (EditText) v.findViewById(R.id.etPasswordRepeat);
        v.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
        return v;
    }

    private void changePassword() {
        String password = passwordInput.getText().toString();
        // An empty first field returns silently; a mismatch with the repeat field shows a message
        // and sends nothing.
        if (password.length() == 0) {
            return;
        }
        if (!password.equals(repeatInput.getText().toString())) {
            showMessage("Пароли не совпадают");
            return;
        }
        hideKeyboard();
        // Read once and held final because the callback below passes this same person to
        // showLoginPassword.
        final PersonFind personFind = getArgs().getParcelable("personFind");
        ResetPasswordRequest request = new ResetPasswordRequest();
        request.setPersonId(personFind.getPersonId());
        request.setPhone(personFind.getPhotoUrl()); // the phone the person was found by
        request.setCode(getArgs().getString("code"));
        request.setNewPassword(password);
        App.instance.getAuthClient().recoverPassword(request, new SubmitErrorCallback() {
            @Override
            public void onStart() {
                getAct().showLoginPassword(personFind, true);
            }

            @Override
            public void onError(APIError error) {
                showError(error);
            }
        });
    }

    @Override
    public String getScreenName() {
        return "FRecoveryBySMSChange";
    }
}
