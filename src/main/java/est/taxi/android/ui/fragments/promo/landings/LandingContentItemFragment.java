/*
 * Shows the subjects of one landing content item in a swipeable pager with a row of page dots, and
 * switches between a share button and a countdown timer depending on which subject was posted.
 * onCreateView looks up the item from the landing id and item id in the arguments, builds one
 * slider page per subject and wires the share controls. The page listener and the timer's finish
 * callback both call refreshState. currentPosition, items and landingStore are shared by these
 * callbacks, so onCreateView sets them before any callback can fire.
 */
package est.taxi.android.ui.fragments.promo.landings;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import est.taxi.android.R;
import est.taxi.android.ShareActivity;
import est.taxi.android.models.promo.DriverPromoContent;
import est.taxi.android.models.promo.LandingContentItem;
import est.taxi.android.models.promo.LandingContentItemSubject;
import est.taxi.android.ui.fragments.BaseSearchFragment;

import java.util.List;

public class LandingContentItemFragment extends BaseSearchFragment implements TimerFrameContentItem.OnTimerFinishedListener {
    /**
     * Index of the visible page; it starts at 0 to match updateDots(0) and is read by refreshState
     * and by both share click handlers.
     */
    private int currentPosition;
    /**
     * Subjects of the content item, with one page and one dot per entry.
     */
    private List<LandingContentItemSubject> items;
    private LinearLayout dotsLayout;
    /**
     * Promo content from the activity; the timer frame reads the same store, so both agree on
     * which subject is currently posted.
     */
    private DriverPromoContent landingStore;
    private Button shareButton;
    private TimerFrameContentItem timerFrame;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // currentPosition has to be updated before refreshState, which picks the subject at
            // that index.
            updateDots(position);
            currentPosition = position;
            refreshState();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }
    };

    public static LandingContentItemFragment newInstance(int selectedId,
                                                         int selectedItemId) {
        LandingContentItemFragment fragment = new LandingContentItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selected_landing_id", selectedId);
        bundle.putInt("selected_landing_content_item_id", selectedItemId);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * -1 from getFirstSelectedSubjectId means nothing is posted, so sharing is offered. Otherwise
     * only the page of the posted subject gets the share button, and every other page shows the
     * timer. Example: posted id 7 on a page whose subject id is 7 gives the share button; on a
     * page with subject id 9 it gives the timer.
     */
    private void refreshState() {
        int postedSubjectId = landingStore.getFirstSelectedSubjectId();
        boolean wasPostedSubject = postedSubjectId != -1;
        if (wasPostedSubject) {
            boolean onlyOnePostedOnSlider = postedSubjectId != items.get(currentPosition).getId();
            if (onlyOnePostedOnSlider)
                showTimer();
            else
                showShareButton();
        } else {
            showShareButton();
        }
    }

    private void showTimer() {
        timerFrame.setVisibility(View.VISIBLE);
        // Starts the countdown only when it is idle, because TimerFrameContentItem.startTimer
        // stops a running timer instead of restarting it.
        if (!timerFrame.isRunning())
            timerFrame.checkCountdown();
        shareButton.setVisibility(View.GONE);
    }

    private void showShareButton() {
        timerFrame.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateWithMenu(inflater, container, R.layout.f_landing_content_item_slider);
        LandingContentItem contentItem = getContentItem();
        final String title = contentItem.getTitle();
        setupActionBar(view, contentItem.getTitle());
        // landingStore and items are set before the pager adapter, updateDots(0) and refreshState
        // use them.
        landingStore = getAct().getPromoContent();
        items = contentItem.getSubjects();
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        FragmentManager manager =  getChildFragmentManager();
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.vpSlider);
        // FragmentStatePagerAdapter can destroy off-screen page fragments, keeping only their
        // saved state, and recreates them through getItem.
        FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(manager) {
            @Override
            public Fragment getItem(int i) {
                LandingContentItemSubject subject = items.get(i);
                // Each page receives only the subject id.
                return LandingContentSliderItemFragment.newInstance(subject.getId());
            }

            @Override
            public int getCount() {
                //Total count of slides
                return items.size();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageListener);

        dotsLayout = (LinearLayout) view.findViewById(R.id.llSliderDots);
        shareButton = (Button) view.findViewById(R.id.btnShareInSocialNet);
        shareButton.setTypeface(getAct().getThinFont());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads currentPosition at click time, so the subject shared is whichever page is
                // visible; the content item title goes along as the share title.
                LandingContentItemSubject item = items.get(currentPosition);
                Intent intent = ShareActivity.createIntent(getAct(), item.getId(), title);
                startActivityForResult(intent, 666);
            }
        });

        // Posting defers this until after layout, so getHitRect returns the button's laid-out
        // bounds.
        view.post(new Runnable() {
            @Override
            public void run() {
                Rect part = new Rect();
                final ImageButton standardShareDialog =
                        (ImageButton) view.findViewById(R.id.imbStandardShareDialog);
                standardShareDialog.setEnabled(true);
                standardShareDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LandingContentItemSubject item = items.get(currentPosition);
                        // This button shares the subject URL through the system chooser instead of
                        // ShareActivity.
                        shareUrl(item.getUrl());
                    }
                });
                // enlarge the touch area of the share button
                standardShareDialog.getHitRect(part);
                // Grows the hit area by 57 raw pixels on every side, not dp, so the extra area
                // depends on screen density. A 48x48 px button gets a 162x162 px touch area.
                part.top -= 57;
                part.right += 57;
                part.bottom += 57;
                part.left -= 57;
                TouchDelegate touchDelegate = new TouchDelegate(part, standardShareDialog);
                // The TouchDelegate goes on the parent because touches outside the button's own
                // bounds reach the parent first; the type check guards the cast.
                if (View.class.isInstance(standardShareDialog.getParent())) {
                    ((View) standardShareDialog.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

        // Dots start at page 0, matching the initial currentPosition.
        updateDots(0);
        // timerFrame and shareButton are both found before refreshState, which toggles their
        // visibility. The timer view already ran its own checkCountdown when the layout was
        // inflated.
        timerFrame = (TimerFrameContentItem) view.findViewById(R.id.tfTimerFrame);
        timerFrame.setOnTimerFinishedListener(this);
        refreshState();
        return view;
    }

    private void shareUrl(String url) {
        // Sends the URL as plain text with ACTION_SEND; the chooser lists any app that accepts it.
        Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        String shareDialogTitle = "Поделиться ссылкой";
        getActivity().startActivity(Intent.createChooser(intent, shareDialogTitle));
    }

    private LandingContentItem getContentItem() {
        int landingId = getLandingId();
        int contentItemId = getContentItemId();
        return findContentItem(landingId, contentItemId);
    }

    /**
     * Unlike the landing list screen, this keeps the title's case, uses 18sp and replaces the
     * title's layout params with a 60dp left and 9dp top margin.
     */
    public void setupActionBar(View contentView, String title) {
        TextView titleView = (TextView) contentView.findViewById(R.id.actionBarTitle);
        titleView.setText(title);
        titleView.setTextSize(18);
        ViewGroup.LayoutParams layoutParamse = getTitleLayoutParams();

        titleView.setLayoutParams(layoutParamse);
        titleView.setTextColor(getResources().getColor(R.color.color_text_hint));
        titleView.setTypeface(getAct().getLightFont());
        FrameLayout backButton = (FrameLayout) contentView.findViewById(R.id.ivBackButton);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAct().popBackStack();
                }
            });
        }
    }

    /**
     * Rebuilds the dot row on each call. removeAllViews comes first so dots are not appended
     * twice; then one bullet TextView per subject is added in the unselected color, and the
     * selected one is recolored. An empty list draws no dots and skips the highlight.
     */
    private void updateDots(int selectedDot) {
        TextView[] dots = new TextView[items.size()];
        int selectedColor = getResources().getColor(R.color.color_est_orange);
        int unSelectedColor = getResources().getColor(R.color.color_drivercard_gray);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(25);
            dots[i].setGravity(Gravity.CENTER);
            dots[i].setTypeface(getAct().getThinFont());
            dots[i].setTextColor(unSelectedColor);
            dots[i].setLayoutParams(getDotLayoutParams());
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0) {
            dots[selectedDot].setTextColor(selectedColor);
        }
    }

    private ViewGroup.LayoutParams getTitleLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(
                getAct().dpToPx(60),
                getAct().dpToPx(9),
                getAct().dpToPx(0),
                getAct().dpToPx(0)
        );
        return params;
    }

    private ViewGroup.LayoutParams getDotLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // 6dp on each side leaves 12dp between neighbouring dots.
        params.setMargins(
                getAct().dpToPx(6),
                getAct().dpToPx(0),
                getAct().dpToPx(6),
                getAct().dpToPx(0)
        );
        return params;
    }

    private int getLandingId() {
        return getArgs().getInt("selected_landing_id");
    }

    private int getContentItemId() {
        return getArgs().getInt("selected_landing_content_item_id");
    }

    private LandingContentItem findContentItem(int landingId, int contentItemId) {
        // Both ids come from the arguments and are passed to getLandingItemAt as they are.
        return getAct().getPromoContent().getLandingItemAt(landingId, contentItemId);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onTimerFinished() {
        refreshState();
    }

    @Override
    public String getScreenName() {
        return "FLandingContentItem";
    }

    @Override
    protected String getLogName() {
        return "FLandingContentItem";
    }


}
