/*
 * Shows the balance of the account that App.instance.config reports as selected, formatted with
 * Act.formatAmount and followed by its currency code. When no account is selected, the text is
 * "-".
 */
package est.taxi.android.ui.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrAccount;
import est.taxi.android.ui.fragments.BaseSearchFragment;

/**
 * Menu "bill": the balance of the selected account, "-" while there is none.
 */
public class BillFragment extends BaseSearchFragment {

    public static BillFragment newInstance() {
        return new BillFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_menu_bill);
        // Placeholder kept when getSelectedAccount returns null.
        String balance = "-";
        PsgrAccount account = App.instance.config.getSelectedAccount();
        if (account != null) {
            // The balance is first turned into a string, so a balance of 150.5 is passed as
            // "150.5"; the formatted result then gets a space and the currency code appended.
            balance = Act.formatAmount(String.valueOf(account.getBalance())) + " " + account.getCurrencyCode();
        }
        ((TextView) v.findViewById(R.id.tvBalance)).setText(balance);
        return v;
    }

    @Override
    public String getScreenName() {
        return "FBill";
    }
}
