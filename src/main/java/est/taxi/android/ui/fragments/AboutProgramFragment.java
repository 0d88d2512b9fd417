/*
 * Builds the about screen: the app version, four link rows that each open a web page through the
 * host activity, and a hidden panel that turns a typed position into a fraction. onCreateView does
 * all the wiring at once: it binds views, sets fonts, and adds touch feedback and click listeners.
 * Tapping the app image shakes it, and enough taps reveal the panel. Because the class extends
 * BaseSearchFragment, the status bar is hidden once the view exists.
 */
package est.taxi.android.ui.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.utils.fonts.FontStorage;

public class AboutProgramFragment extends BaseSearchFragment {

    /**
     * Creates a new instance of this fragment.
     *
     * @return fragment
     */
    public static AboutProgramFragment newInstance() {
        return new AboutProgramFragment();
    }

    TextView questionsText;
    TextView moreMoneyText;
    TextView contractText;
    TextView rulesText;

    ImageView questionsIcon;
    ImageView moreMoneyIcon;
    ImageView contractIcon;
    ImageView rulesIcon;

    LinearLayout questionsButton;
    LinearLayout moreMoneyButton;
    LinearLayout contractButton;
    LinearLayout rulesButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_about_program, container, false);

        // init UI
        final Typeface typeface = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
        final Typeface lightTypeface = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);

        // This label shows "v " plus the version name. It is also where the hidden calculator
        // writes its result, so a result replaces the version until the view is rebuilt.
        final TextView tvVersion = (TextView) v.findViewById(R.id.version);
        tvVersion.setText("v " + App.instance.getVersionName());


        questionsText = (TextView) v.findViewById(R.id.tvQuestions);
        moreMoneyText = (TextView) v.findViewById(R.id.tvMoreMoney);
        contractText = (TextView) v.findViewById(R.id.tvContract);
        rulesText = (TextView) v.findViewById(R.id.tvRules);

        questionsButton = (LinearLayout) v.findViewById(R.id.llQuestionsButton);
        moreMoneyButton = (LinearLayout) v.findViewById(R.id.llMoreMoneyButton);
        contractButton = (LinearLayout) v.findViewById(R.id.llContractButton);
        rulesButton = (LinearLayout) v.findViewById(R.id.llRulesButton);

        questionsIcon = (ImageView) v.findViewById(R.id.ivQuestions);
        moreMoneyIcon = (ImageView) v.findViewById(R.id.ivMoreMoney);
        contractIcon = (ImageView) v.findViewById(R.id.ivContract);
        rulesIcon = (ImageView) v.findViewById(R.id.ivRules);

        // Set fonts for textViews
        questionsText.setTypeface(typeface);
        moreMoneyText.setTypeface(typeface);
        contractText.setTypeface(typeface);
        rulesText.setTypeface(typeface);
        tvVersion.setTypeface(lightTypeface);

        // Each row gets a pressed-state listener that dims its label and darkens its icon. The
        // listener returns false, so the click listeners set below still fire.
        questionsButton.setOnTouchListener(createTouchFeedback(questionsIcon, questionsText));
        moreMoneyButton.setOnTouchListener(createTouchFeedback(moreMoneyIcon, moreMoneyText));
        contractButton.setOnTouchListener(createTouchFeedback(contractIcon, contractText));
        rulesButton.setOnTouchListener(createTouchFeedback(rulesIcon, rulesText));

        // Set onClickListeners for buttons
        questionsButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().showWebPage("https://social.example/club");
            }
        });

        moreMoneyButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().showWebPage("https://news.example/post/661/?nh");
            }
        });

        contractButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().showWebPage("https://www.service.example/app/info/");
            }
        });

        rulesButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().showWebPage("https://www.service.example/app/rules/");
            }
        });

        // hidden calculator panel, shown after tapping the app icon
        final EditText input = (EditText) v.findViewById(R.id.input);
        final LinearLayout ll_secret = (LinearLayout) v.findViewById(R.id.ll_secret);

        Button button = (Button) v.findViewById(R.id.button_calc);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                try {
                    int x = 1;
                    int y = 1;
                    int step = 1;
                    boolean xStep = true;
                    // Empty or non-numeric input makes parseInt throw, and the empty catch leaves
                    // the label unchanged. An n of 1 or less skips the loop and shows 1/1.
                    int n = Integer.parseInt(input.getText().toString());
                    // walk the diagonal enumeration of fractions up to the entered position
                    for (; step < n; ) {
                        // On an edge (x or y equal to 1), the walk steps one cell outward,
                        // alternately growing x or y, and flips direction for the next diagonal.
                        // The break skips the diagonal move when that edge step has already
                        // reached n.
                        if (x == 1 || y == 1) {
                            if (xStep) x++;
                            else y++;
                            step++;
                            xStep = !xStep;
                            if (step == n) break;
                        }
                        // Along a diagonal, x+y stays fixed. Positions 1 to 6 give 1/1, 2/1, 1/2,
                        // 1/3, 2/2, 3/1; for example, n=3 goes 1/1, then 2/1 (edge step), then 1/2
                        // (diagonal step).
                        if (xStep) {
                            x++;
                            y--;
                        } else {
                            x--;
                            y++;
                        }
                        step++;
                    }
                    tvVersion.setText(x+"/"+y);
                } catch (Exception e) {
                }
            }
        });

        ImageView image = (ImageView) v.findViewById(R.id.appIconWithText);
        image.setOnClickListener(new ImageView.OnClickListener() {
            int counter = 0;

            @Override
            public void onClick(View v) {
                // Cancelling first stops a shake that is still running, so rapid taps restart it
                // instead of stacking.
                v.animate().setDuration(0).setInterpolator(null).translationX(0).cancel();
                // CycleInterpolator(7) makes the one-second animation swing seven times, up to 10
                // px to either side, and end back at 0.
                v.animate().setInterpolator(new CycleInterpolator(7)).translationX(10).setDuration(1000).start();

                // The check runs before the increment, so the message appears on the 16th tap.
                if (counter == 15)
                    showMessage("Хватит?");

                // Reached on the 26th tap. The counter resets to 0 and is then incremented to 1,
                // so the message returns after 15 more taps.
                if (counter >= 25) {
                    ll_secret.setVisibility(View.VISIBLE);
                    counter = 0;
                }

                counter++;
            }
        });
        return v;
    }

    /**
     * Returns one listener that gives pressed feedback to all the given views together. With no
     * views it returns null, which leaves the row without a touch listener.
     */
    private View.OnTouchListener createTouchFeedback(final View... views) {
        if (views == null || views.length == 0)
            return null;

        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                for (View view : views)
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_UP:
                            tv.setTextColor(tv.getTextColors().withAlpha(255));
                            tv.invalidate();
                            break;
                        case MotionEvent.ACTION_DOWN:
                            tv.setTextColor(tv.getTextColors().withAlpha(180));
                            tv.invalidate();
                            break;
                    }
                } else {
                    // Other views get a half-transparent black filter over their background on
                    // press, cleared on release, cancel or an outside touch.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_UP:
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        case MotionEvent.ACTION_DOWN:
                            view.getBackground().setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
                            view.invalidate();
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the row's own press and click
                // handling still runs.
                return false;
            }
        };
    }

    @Override
    public String getScreenName() {
        return "FAboutProgram";
    }

}
