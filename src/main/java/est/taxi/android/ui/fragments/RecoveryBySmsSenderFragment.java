/*
 * Asks the auth client to send a password-recovery SMS for `personFind` when the user presses the
 * button. `readArguments` runs before `bindViews`, so `personFind` is already set when the click
 * listener reads it. The callback's `onStart` passes `personFind` to the activity's
 * `showRecoverySend`. `onFailure` shows a message and goes back, and `onError` shows a message
 * that the recovery attempt limit was exceeded while staying on this screen. Without a
 * `personFind`, the click only shows a short toast.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.Inner.model.APIError;
import app.auth.Responses.PersonFind;
import est.auth.callback.ActionStepErrorCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.utils.fonts.FontStorage;

public class RecoveryBySmsSenderFragment extends BaseSearchFragment {

    FrameLayout buttonLayout;

    TextView buttonText;

    private PersonFind personFind = null;

    public static RecoveryBySmsSenderFragment newInstance(final PersonFind personFind) {
        RecoveryBySmsSenderFragment f = new RecoveryBySmsSenderFragment();

        Bundle args = new Bundle();
        args.putParcelable("personFind", personFind);
        f.setArguments(args);
        return f;
    }


    /**
     * Leaves personFind null when there are no arguments, which the click handler checks for.
     */
    private void readArguments(){
        final Bundle arguments = getArgs();
        if (arguments != null)
            personFind = arguments.getParcelable("personFind");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before the views are bound.
        View v = inflater.inflate(R.layout.f_recovery_by_sms, container, false);

        readArguments();
        bindViews(v);
        return v;
    }

    /**
     * Finds the info text and the button, applies the thin font to both, and wires the button to
     * the SMS request.
     */
    private void bindViews(View v){
        TextView textInfo = (TextView)v.findViewById(R.id.mockTextInfo);
        buttonLayout = (FrameLayout)v.findViewById(R.id.mockButton);
        buttonText = (TextView)v.findViewById(R.id.mockButtonText);

        getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
        Typeface thinFont = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);

        textInfo.setTypeface(thinFont);
        buttonText.setTypeface(thinFont);

        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No request is made without a personFind; the user gets a toast instead.
                if (personFind != null) {
                    // The value passed to the request is personFind.getPhotoUrl().
                    App.instance.getAuthClient().sendPasswordRecoverySms(personFind.getPhotoUrl(), new ActionStepErrorCallback() {
                        @Override
                        public void onStart() {
                            getAct().showRecoverySend(personFind);
                        }

                        @Override
                        public void onFailure(APIError error) {
                            showMessage("Не удалось отправить SMS");
                            // A failure to send leaves the screen through onBackPressed, unlike
                            // onError, which keeps the user here.
                            onBackPressed();
                        }

                        @Override
                        public void onError(APIError error) {
                            // onError hides the keyboard before showing its message.
                            hideKeyboard();
                            showMessage("Превышено количество попыток восстановления пароля");
                        }
                    });
                } else {
                    Toast.makeText(getAct(), "error PersonFind == null", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public String getScreenName() {
        return "FRecoveryBySMSSender";
    }
}
