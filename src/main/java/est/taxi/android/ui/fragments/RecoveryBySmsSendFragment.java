/*
 * Shows a tip screen for a fixed time and then hands `personFind` to the activity's
 * `showRecoveryCode`. The move happens after 6000 ms or at once on a tap on the root layout,
 * whichever comes first. Both paths go through a single Handler, and its pending callbacks are
 * removed on a tap and when the view is destroyed.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.auth.Responses.PersonFind;
import est.taxi.android.R;
import est.taxi.android.utils.fonts.FontStorage;

public class RecoveryBySmsSendFragment extends BaseSearchFragment {

    FrameLayout rootLayout;

    private TextView tipText;

    /**
     * Holds the delayed move to the next screen, so a tap or view destruction can cancel it.
     */
    private Handler handler;


    private PersonFind personFind = null;

    public static RecoveryBySmsSendFragment newInstance(final PersonFind personFind) {
        RecoveryBySmsSendFragment f = new RecoveryBySmsSendFragment();

        Bundle args = new Bundle();
        args.putParcelable("personFind", personFind);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateWithMenu is used here instead of the plain inflate used by the other recovery
        // screens.
        View v = inflateWithMenu(inflater,container,R.layout.f_recovery_by_sms_send);

        tipText = (TextView)v.findViewById(R.id.tvTip);
        rootLayout = (FrameLayout)v.findViewById(R.id.loginRoot);

        FontStorage fs = getAct().getFontStorage();
        fs.getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
        fs.getTypeface(FontStorage.Fonts.PFSquareSansProLight);
        Typeface thinFont = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);

        tipText.setTypeface(thinFont);

        final Bundle arguments = getArgs();
        if (arguments != null)
            personFind = arguments.getParcelable("personFind");


        handler = new Handler();

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the pending delayed runnable first, so a tap followed by the timeout
                // does not navigate twice.
                handler.removeCallbacksAndMessages(null);
                onTimerFinished();
            }
        });
        Runnable r = new Runnable(){
            @Override
            public void run(){
                onTimerFinished();
            }
        };
        // Six seconds after the view is created, the screen moves on by itself.
        handler.postDelayed(r, 6000);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Removing callbacks before the view goes keeps the delayed runnable from calling the
        // activity after this view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    /**
     * Shared by the tap and the timeout; passes on personFind, which stays null when the fragment
     * has no arguments.
     */
    private void onTimerFinished(){
        getAct().showRecoveryCode(personFind);
    }


    @Override
    protected String getLogName() {
        return "LetterSendFragment";
    }

    @Override
    public String getScreenName() {
        return "FRecoveryBySMSSend";
    }
}
