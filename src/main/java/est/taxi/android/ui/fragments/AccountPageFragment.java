/*
 * Shows one account: its balance with the currency sign, and a marker when the account is the
 * current one. Account and currency arrive as Parcelable arguments from newInstance and are read
 * into fields at the start of onCreateView. The history button is always hidden.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.DrvCurrency;
import est.taxi.android.json.PsgrAccount;

import java.math.BigDecimal;

public class AccountPageFragment extends BaseSearchFragment {

    private PsgrAccount account;
    private DrvCurrency currency;

    /**
     * Creates a new instance of this fragment.
     *
     * @return fragment
     */
    public static AccountPageFragment newInstance(PsgrAccount account, DrvCurrency currency) {
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putParcelable("currency", currency);
        AccountPageFragment fragment = new AccountPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments, both fields stay null. onCreateView then shows an empty balance and hides
     * the marker.
     */
    private void readArguments() {
        final Bundle args = getArgs();
        if (args != null) {
            account = args.getParcelable("account");
            currency = args.getParcelable("currency");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Strips trailing zeros, cuts any fraction to two decimals toward zero, and writes zero as
     * "0". For example, 12.0 gives "12", 12.5 gives "12.50", 3.14159 gives "3.14", 100.0 gives
     * "100" rather than 1E+2, and 0.001 gives "0".
     */
    private String formatAmount(double amount) {
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(amount)).stripTrailingZeros();
        if (bigDecimal.scale() >= 1)
            bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_DOWN);
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) return "0";
        return bigDecimal.toPlainString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.f_account_page, container, false);

        // init UI
        final Typeface typeface = getAct().getLightFont();

        readArguments();

        final String balanceStr = account == null ? "" : formatAmount(account.getBalance());
        String displayAmountStr = balanceStr;
        // The simple display format puts the sign before the amount; otherwise it goes after. With
        // sign S and balance 12.5, that is "S 12.50" versus "12.50 S". With no account, only the
        // sign remains.
        if (currency != null) {
            if (!currency.isSimpleDisplayFormat()) {
                displayAmountStr += " " + currency.getDisplaySign();
            } else {
                displayAmountStr = currency.getDisplaySign() + " " + displayAmountStr;
            }
        }

        final TextView tvIsDefault = (TextView) v.findViewById(R.id.tvIsDefault);
        tvIsDefault.setTypeface(typeface);
        // INVISIBLE rather than GONE keeps the marker's space in the layout.
        if (account != null && account.getCurrent() == 1)
            tvIsDefault.setVisibility(View.VISIBLE);
        else
            tvIsDefault.setVisibility(View.INVISIBLE);

        final TextView tvAccountBalance = (TextView) v.findViewById(R.id.tvAccountBalance);
        tvAccountBalance.setTypeface(typeface);
        tvAccountBalance.setText(displayAmountStr);

        TextView tvAccountHistory = (TextView) v.findViewById(R.id.tvAccountHistory);
        tvAccountHistory.setTypeface(typeface);

        FrameLayout buttonAccountHistory = (FrameLayout) v.findViewById(R.id.buttonAccountHistory);
        buttonAccountHistory.setVisibility(View.GONE);


        return v;
    }

    @Override
    public String getScreenName() {
        return "FAccountPage";
    }
}
