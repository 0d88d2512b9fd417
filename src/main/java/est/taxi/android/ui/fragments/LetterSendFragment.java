/*
 * Shows a confirmation screen after a letter is sent, then returns to an earlier screen on a tap
 * anywhere or after six seconds. The caller's screen code travels through the arguments bundle
 * from newInstance to onCreateView. That code decides both the tip text and where
 * returnToPreviousScreen goes. One Handler holds the delayed return, and a tap, a back press and
 * view destruction each clear it first.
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

import est.taxi.android.R;
import est.taxi.android.utils.fonts.FontStorage;

public class LetterSendFragment extends BaseActionBarFragment {
    private int previousScreen;
    private TextView titleView;
    private TextView tipView;
    FrameLayout rootLayout;
    private Handler handler;

    public static LetterSendFragment newInstance(int previousScreen)
    {
        LetterSendFragment f = new LetterSendFragment();
        Bundle b = new Bundle();
        b.putInt("previousScreen", previousScreen);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView (LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflateWithMenu(inflater, container, R.layout.f_forgot_pass_lettersend);
        titleView = (TextView)v.findViewById(R.id.tvTitle);
        tipView = (TextView)v.findViewById(R.id.tvTip);
        rootLayout = (FrameLayout)v.findViewById(R.id.loginRoot);
         FontStorage f = getAct().getFontStorage();

            Typeface type = f.getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
            Typeface typeLight = f.getTypeface(FontStorage.Fonts.PFSquareSansProLight);

            titleView.setTypeface(type);
            tipView.setTypeface(typeLight);

            Bundle b = getArgs();

            // Without arguments, previousScreen stays 0, which takes the restoreRootFragment path.
            if (b != null)
                previousScreen = b.getInt("previousScreen");

            handler = new Handler();

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancels the pending timed return so a tap does not trigger a second
                    // navigation later.
                    handler.removeCallbacksAndMessages(null);
                    returnToPreviousScreen();
                }
            });

            // Codes 2, 3 and 4 replace the layout's tip with a fixed email-confirmation text.
            if(previousScreen == 2 || previousScreen == 3 || previousScreen == 4) {
                tipView.setText("Для подтверждения эл.почты отправлено письмо");
            }

            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    returnToPreviousScreen();
                }
            };

            // The automatic return fires after 6000 ms unless a tap, back press or view
            // destruction clears it first.
            handler.postDelayed(r, 6000);

            return v;
        }

    private void returnToPreviousScreen()
    {
            // Code 2 opens the driver card pager at page 0; every other code restores the root
            // fragment.
            if(previousScreen == 2)
            {
                getAct().showDriverCardPager(0);
            }
            else
                getAct().restoreRootFragment();

    }

    @Override
    public boolean onBackPressed()
    {
        // Back navigation pops one back-stack entry instead of going through
        // returnToPreviousScreen. It clears the timer first so the timer cannot navigate again
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        getAct().popBackStack();
        return true;
    }

    @Override
    public void onDestroyView()
    {
        // Drops the delayed return so it cannot run after the view is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    protected String getLogName() {
        return "LetterSendFragment";
    }

    @Override
    public String getScreenName() {
        return "FLetterSend";
    }

    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }
}
