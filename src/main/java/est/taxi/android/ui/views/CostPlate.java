/*
 * Shows a ride's price in one of three layouts inside a root view: discount only, price before and
 * after a discount, or a single price. The constructor finds the layouts. bind hides them all,
 * picks one from the precost, bonus and cost details, and calls bindViews to fetch that layout's
 * value views into the shared fields before writing text into them. formatCost prints amounts with
 * the selected currency code or, without one, a locale currency format.
 */
package est.taxi.android.ui.views;

import android.view.View;
import android.widget.LinearLayout;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.json.PsgrLocale;
import est.taxi.android.ui.fragments.BaseFragment;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.CostFormatter;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class CostPlate {

    /**
     * Value views of the layout bind chose most recently. They are looked up again on each bind
     * and dropped by clear, so they may be null before the first bind or when the chosen layout
     * lacks that view.
     */
    private HeaderTextView precostView;
    private HeaderTextView discountView;
    private HeaderTextView costView;
    private HeaderTextView distanceView;

    private LinearLayout discountAndCostArea;
    private LinearLayout costArea;
    private LinearLayout doubleRateArea;
    private LinearLayout discountOnlyArea;

    private View rootView;

    public CostPlate(View rootView) {
        this.rootView = rootView;
        doubleRateArea = (LinearLayout) rootView.findViewById(R.id.in_cost_plate_double_rate_area);
        discountOnlyArea = (LinearLayout) rootView.findViewById(R.id.in_cost_plate_discount_only_area);
        discountAndCostArea = (LinearLayout) rootView.findViewById(R.id.in_cost_plate_discount_and_cost_area);
        costArea = (LinearLayout) rootView.findViewById(R.id.in_cost_plate_cost_area);
    }

    public void setDoubleRateVisible(boolean visible) {
        if (visible) doubleRateArea.setVisibility(View.VISIBLE);
        else  doubleRateArea.setVisibility(View.GONE);
    }

    public void setHighlighted(boolean highlighted) {
        if (highlighted) rootView.setBackgroundResource(R.drawable.bg_grey_translucent_bottom_half);
        else rootView.setBackgroundResource(R.drawable.color_transparent);
    }

    /**
     * Trailing zeros are dropped first, then any fraction is truncated to two places, so 3.456
     * gives 3.45, 12.5 gives 12.50 and 12.0 gives 12. A zero amount with a selected currency
     * prints as 0, two spaces and the code.
     */
    private String formatCost(double cost) {
        BigDecimal temp = new BigDecimal(String.valueOf(cost)).stripTrailingZeros();
        // stripTrailingZeros can give a negative scale: 100.0 becomes 1E+2 with scale -2, which
        // skips this branch and still prints as 100 through toPlainString.
        if (temp.scale() >= 1) {
            temp = temp.setScale(2, BigDecimal.ROUND_DOWN);
        }
        String r;
        if (temp.compareTo(BigDecimal.ZERO) == 0 && App.instance.config.getSelectedCurrency() != null) {
            r = "0" + "  ";
            r += App.instance.config.getSelectedCurrency().toCurrencyDisplay().code;
        } else {

            String currencySymbol = null;
            if (App.instance != null && App.instance.config != null
                    && App.instance.config.getSelectedCurrency() != null
                    && App.instance.config.getSelectedCurrency().toCurrencyDisplay() != null
                    && App.instance.config.getSelectedCurrency().toCurrencyDisplay().code != null) {
                currencySymbol = App.instance.config.getSelectedCurrency().toCurrencyDisplay().code;
            }
            // Without a currency code, the amount goes through the platform currency format for
            // the device language and the configured country code, which supplies its own symbol
            // and decimals.
            if (currencySymbol == null) {
                Locale locale = new Locale(
                        Locale.getDefault().getLanguage(),
                        App.instance.config.getLocale().getCountryCode());
                NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
                r = nf.format(temp);
            } else {
                r = temp.toPlainString();
                r += (" " + currencySymbol);
            }
        }
        return r;
    }

    /**
     * Every layout is hidden first so only the one chosen below shows; with precost and costBonus
     * both zero, nothing stays visible. The discount-and-price layout is used only when there is a
     * bonus and no cost details, so a result with details goes to the single-price layout, where
     * the price can be tapped.
     */
    public void bind(BaseFragment fragment, double costBonus, double precost, Long routeDistance, PsgrLocale locale,PsgrCalcCostResult costResult) {
        discountOnlyArea.setVisibility(View.GONE);
        discountOnlyArea.setVisibility(View.GONE);
        discountAndCostArea.setVisibility(View.GONE);
        costArea.setVisibility(View.GONE);
        if (precost == 0) {
            if (costBonus != 0) {
                bindViews(fragment, discountOnlyArea,costResult);
                discountOnlyArea.setVisibility(View.VISIBLE);
                discountView.setText(formatCost(costBonus));
            }
        } else {
            if (costBonus != 0 && (costResult == null || costResult.getDetails() == null)) {
                bindViews(fragment, discountAndCostArea,costResult);
                discountAndCostArea.setVisibility(View.VISIBLE);
                // The price before discount goes through CostFormatter, while the other amounts
                // use formatCost.
                precostView.setText(CostFormatter.format(locale.getCountryCode(), precost));
                double cost = precost - costBonus;
                // Anything under 0.1 shows as zero, so a bonus of 99.95 off 100 gives 0 rather
                // than 0.05.
                if (cost < 0.1) {
                    costView.setText(formatCost(0));
                } else {
                    costView.setText(formatCost(cost));
                }
                if (routeDistance != null) {
                    distanceView.setText(AppUtils.formatDistance(routeDistance));
                }
                if (discountView != null && costBonus != 0) {
                    if (locale == null) {
                        locale = new PsgrLocale(null);
                    }
                    discountView.setText(formatCost(costBonus));
                }
            } else {
                bindViews(fragment, costArea,costResult);
                costArea.setVisibility(View.VISIBLE);
                // Here a bonus larger than the price clamps to zero, and the special level adds a
                // leading tilde: precost 250 with bonus 20 shows ~ 230 and the currency code.
                double cost = precost - costBonus;
                if (cost < 0) {
                    cost = 0;
                }
                String costText;
                if (App.instance.config.isSpecialLevelSelected()) {
                    costText = "~ ";
                } else {
                    costText = "";
                }
                costText += formatCost(cost);
                costView.setText(costText);
                if (routeDistance != null) {
                    distanceView.setText(AppUtils.formatDistance(routeDistance));
                }
            }
        }
    }

    /**
     * Looks the four value views up inside the given layout rather than the plate's root, so the
     * fields match the layout being shown. When cost details exist, the price view gets the sum
     * background and opens the details on tap through the current activity; otherwise its
     * background is removed.
     */
    private void bindViews(final BaseFragment fragment, View rootView,final PsgrCalcCostResult costResult) {
        precostView = (HeaderTextView) rootView.findViewById(R.id.in_cost_plate_precost_value);
        discountView = (HeaderTextView) rootView.findViewById(R.id.in_cost_plate_discount_value);
        costView = (HeaderTextView) rootView.findViewById(R.id.in_cost_plate_cost_value);
        distanceView = (HeaderTextView) rootView.findViewById(R.id.in_cost_plate_distance);

        if (costView != null) {
            if (costResult == null || costResult.getDetails() == null) {
                costView.setBackgroundResource(0);
            } else {
                costView.setBackgroundResource(R.drawable.sum_button);
                costView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.instance.getCurrentActivity().showCostDetails(costResult);
                    }
                });
            }

        }
    }

    /**
     * Releases the value view references; the next bind looks them up again.
     */
    public void clear() {
        precostView = null;
        discountView = null;
        costView = null;
        distanceView = null;
    }
}
