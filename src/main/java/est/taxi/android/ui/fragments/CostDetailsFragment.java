/*
 * Shows an itemised, receipt-style breakdown of a calculated trip cost that is passed in as a
 * serializable argument. onCreateView fills in the addresses and the distance in kilometres, then
 * adds one row for each non-zero tariff detail, then one for each non-zero additional service, and
 * finally a discount row, all into the same list. The total is cost minus discount, never below
 * zero. When the special level is selected, the total gets a "~ " prefix and a question button
 * toggles a popover. playIntroAnimation rolls the paper in and swaps the bottom background on
 * timers.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.log.Logger;
import est.taxi.android.utils.CostFormatter;
import est.taxi.android.utils.ServiceCatalog;
import est.taxi.android.utils.fonts.FontStorage;

import java.util.HashMap;

public class CostDetailsFragment extends BaseActionBarFragment {

    // ----------------------------
    // Model Data

    private PsgrCalcCostResult costResult;

    /**
     * True while popoverParent is shown. togglePopover flips it on every click.
     */
    private boolean popoverVisible = false;
    /**
     * Set on the first togglePopover call, so the popover margins are computed only once. The
     * computation runs on a click, after layout, so the measured sizes and screen positions are
     * already available.
     */
    private boolean popoverPositioned = false;

    // ----------------------------
    // Layout Data and Controls

    private LinearLayout paperLayout;
    private FrameLayout bottomArea;
    private FrameLayout questionButtonArea;
    private FrameLayout popoverParent;
    private FrameLayout popover;
    private TextView popoverText;
    private ImageView questionButton;
    private TextView totalTitle;

    // ----------------------------
    // Fragment Code

    public static CostDetailsFragment newInstance(PsgrCalcCostResult result) {
        CostDetailsFragment instance = new CostDetailsFragment();

        Bundle args = new Bundle();
        // The key must match the one onCreateView reads. Without it, onCreateView throws.
        args.putSerializable("BUNDLE_DETAILS", result);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = inflateWithMenu(inflater, container, R.layout.fr_cost_details);

        if (getArgs() != null && getArgs().containsKey("BUNDLE_DETAILS")) {
            costResult = (PsgrCalcCostResult) getArgs().getSerializable("BUNDLE_DETAILS");
        } else {
            throw new IllegalArgumentException("Must be created through newInstance(...)");
        }

        ((TextView)root.findViewById(R.id.tvFrom)).setText(costResult.getFrom());
        ((TextView)root.findViewById(R.id.tvTo)).setText(costResult.getTo());

        paperLayout = (LinearLayout) root.findViewById(R.id.llPaper);
        bottomArea = (FrameLayout) root.findViewById(R.id.flBottom);
        questionButtonArea = (FrameLayout) root.findViewById(R.id.flQuestionButton);
        popoverParent = (FrameLayout) root.findViewById(R.id.flPopoverParent);
        popover = (FrameLayout) root.findViewById(R.id.flPopover);
        popoverText = (TextView) root.findViewById(R.id.tvPopover);
        questionButton = (ImageView) root.findViewById(R.id.ivQuestionButton);
        totalTitle = (TextView) root.findViewById(R.id.tvItogoTitle);

        ((TextView)root.findViewById(R.id.tvRideDist)).setText("" + costResult.getDistance()/1000f);
        ((TextView)root.findViewById(R.id.tvRideTime)).setText("?");

        // Rows are appended in order: tariff details first, then additional services, then the
        // discount row last, because it is added after both loops.
        LinearLayout itemsLayout = (LinearLayout) root.findViewById(R.id.llDetailItems);

        Typeface typeLight = getAct().getFontStorage().
                getTypeface(FontStorage.Fonts.PFSquareSansProLight);

        popoverText.setTypeface(typeLight);

        // Maps the three known detail codes to labels. For any other code, get returns null, and
        // that null is what goes to setText.
        final HashMap<String, String> titles = new HashMap<>();
        titles.put("prepay", App.instance.getString(R.string.ocd_prepay));
        titles.put("distance", App.instance.getString(R.string.ocd_by_distance));
        titles.put("time", App.instance.getString(R.string.ocd_by_time));

        for (PsgrCalcCostResult.DetailsElement dte : costResult.getDetails().tripDetails.details) {
            Double sum = dte.getSum();

            // The null check comes first, so the short-circuit stops sum from being unboxed when
            // it is null. Zero sums, such as 0.0, get no row.
            if (sum == null || sum == 0) {
                continue;
            }

            ViewGroup vg = (ViewGroup) inflater.
                    inflate(R.layout.block_cost_detail, itemsLayout, false);
            ((TextView)vg.findViewById(R.id.tvName)).setText(titles.get(dte.getCode()));
            ((TextView)vg.findViewById(R.id.tvCost)).setText(CostFormatter.
                    format(App.instance.config.getSelectedCurrency().getCurrency(), dte.getSum()));
            itemsLayout.addView(vg);
        }

        for (PsgrCalcCostResult.DetailsElement dte : costResult.getDetails().tripDetails.additionalDetails) {

            Double sum = dte.getSum();

            if (sum == null || sum == 0) {
                continue;
            }

            ViewGroup vg = (ViewGroup) inflater.
                    inflate(R.layout.block_cost_detail, itemsLayout, false);

            TextView tvName = (TextView) vg.findViewById(R.id.tvName);

            // Additional services take their labels from ServiceCatalog instead of the titles map.
            String serviceName = ServiceCatalog.getName(dte.getCode());

            // A count above one is appended to the name as a whole number. For example, 3.0 units
            // turns "name" into "name x3", while 1.0 units leaves it unchanged.
            if (dte.getUnits() > 1) {
                serviceName += " x" + dte.getUnits().intValue();
            }

            tvName.setText(serviceName);

            ((TextView)vg.findViewById(R.id.tvCost)).setText(CostFormatter.
                    format(App.instance.config.getSelectedCurrency().getCurrency(), dte.getSum()));
            itemsLayout.addView(vg);
        }

        // Example: a cost of 300 with a discount of 350 gives -50, which is clamped to 0, so the
        // total never shows as negative.
        double totalSum = costResult.getCost() - costResult.getDiscount();
        if (totalSum < 0) {
            totalSum = 0;
        }

        String itogo;

        // In special level the amount is prefixed with "~ " to mark it as approximate. Otherwise
        // it is the formatted amount alone.
        if (App.instance.config.isSpecialLevelSelected()) {
            itogo = "~ " + CostFormatter.
                    format(App.instance.config.getSelectedCurrency().getCurrency(), totalSum);
        } else {
            itogo = "" + CostFormatter.
                    format(App.instance.config.getSelectedCurrency().getCurrency(), totalSum);
        }

        ((TextView)root.findViewById(R.id.tvItogo)).setText(itogo);

        // The question button, and with it the popover, is only reachable in special level, which
        // also replaces the total title text.
        if (App.instance.config.isSpecialLevelSelected()) {
            questionButtonArea.setVisibility(View.VISIBLE);
            totalTitle.setText("Ориентировочная стоимость");
        } else {
            questionButtonArea.setVisibility(View.GONE);
        }

        // The row shows the discount negated. For example, a discount of 50 is passed to the
        // formatter as -50.
        if (costResult.getDiscount() != 0) {

            ViewGroup itemView = (ViewGroup) inflater.
                    inflate(R.layout.block_cost_detail, itemsLayout, false);

            ((TextView)itemView.findViewById(R.id.tvName)).
                    setText(App.instance.getString(R.string.ocd_discount));

            ((TextView)itemView.findViewById(R.id.tvCost)).setText(CostFormatter.
                    format(App.instance.config.getSelectedCurrency().getCurrency(), -costResult.getDiscount()));

            itemsLayout.addView(itemView);
        }

        questionButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopover();
            }
        });

        // Tapping the popover's full-size parent also calls togglePopover, so a tap anywhere on
        // the overlay hides it again.
        popoverParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopover();
            }
        });

        playIntroAnimation();

        return root;
    }

    /**
     * Shows or hides the popover on every call, positioning it beside the question button the
     * first time.
     */
    private void togglePopover() {

        if (!popoverPositioned) {
            popoverPositioned = true;

            // place the popover to the left of the question button, once
            int[] xy2 = new int[2];
            questionButton.getLocationOnScreen(xy2);
            int questionButtonH2 = questionButton.getMeasuredHeight();

            int[] xy1 = new int[2];
            popover.getLocationOnScreen(xy1);
            int popoverTextW1 = popover.getMeasuredWidth();
            popover.getMeasuredHeight();

            // Horizontal margin is the button's left edge minus the popover's right edge. Example:
            // button at x 600, popover at x 20 with width 300, gives 600 - 320 = 280, which moves
            // the popover's right edge onto the button's left edge.
            int xPos1 = xy2[0] - (xy1[0] + popoverTextW1);
            // Vertical margin is the button's vertical centre minus the popover's top. Example:
            // button top 400 with height 60, popover top 100, gives 400 + 30 - 100 = 330.
            int yPos1 = xy2[1] + (questionButtonH2/2) - xy1[1];

            // The width divided by 5.45 and rounded is subtracted from the vertical margin.
            // Example: width 300 gives 55.05, rounded to 55, so 330 becomes 275.
            yPos1 -= (int) Math.round(popoverTextW1/5.45);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popover.getLayoutParams();

            params.setMargins(xPos1, yPos1, 0, 0);
            popover.setLayoutParams(params);

            System.out.println("fsdsf");

        }

        // INVISIBLE, rather than GONE, keeps popoverParent in the layout while it is hidden.
        if (popoverVisible) {
            popoverVisible = false;
            popoverParent.setVisibility(View.INVISIBLE);
        } else {
            popoverVisible = true;
            popoverParent.setVisibility(View.VISIBLE);
        }

    }

    // ----------------------------
    // Animations

    void playIntroAnimation() {

        // Timeline: the paper starts rolling in at 200 ms and runs for 2000 ms. The bottom
        // background switches to the second image at 2100 ms and to the final one at 2200 ms.
        final int RUN_AFTER = 200;
        final int ANIM_DURATION = 2000;

        // Starts with the first bottom image and the paper hidden, so the paper first appears when
        // the delayed runnable shows it.
        bottomArea.setBackgroundResource(R.drawable.check_bottom_empty_1);
        paperLayout.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                Logger.debug("LBS", "go Animation");

                if (paperLayout == null) {
                    return;
                }

                // Any exception from loading or starting the animation is swallowed. The paper has
                // already been made visible by then, so it can stay visible without animating.
                try {

                    paperLayout.setVisibility(View.VISIBLE);

                    Animation testAnim = AnimationUtils.loadAnimation(getAct(), R.anim.roll2);
                    testAnim.setDuration(ANIM_DURATION);

                    testAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation anim) {
                            paperLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation anim) {}

                        @Override
                        public void onAnimationRepeat(Animation anim) {}
                    });

                    paperLayout.startAnimation(testAnim);
                } catch (Exception ignored) {}
            }
        }, RUN_AFTER);

        // Fires 100 ms before the roll animation ends.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (bottomArea != null) {
                    bottomArea.setBackgroundResource(R.drawable.check_bottom_empty_2);
                }
            }
        }, RUN_AFTER + (ANIM_DURATION - 100));

        // Fires when the roll animation's duration is over and sets the final bottom image.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (bottomArea != null) {
                    bottomArea.setBackgroundResource(R.drawable.check_bottom_empty);
                }
            }
        }, RUN_AFTER + ANIM_DURATION);

    }

    // ----------------------------
    // Overriding Methods

    @Override
    public String getScreenName() {
        return "FCreateOrderCostDetails";
    }

    @Override
    protected String getLogName() {
        return "CreateOrderCostDetailsFragment";
    }

    @Override
    public boolean isBackAllowed() {
        // Returns false for this screen. The back handling itself is done in onBackPressed below.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Removes this fragment through the activity before the base class handles the back press.
        getAct().removeFragment(this);
        return super.onBackPressed();
    }

}
