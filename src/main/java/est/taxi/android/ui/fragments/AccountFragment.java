/*
 * Shows the passenger's accounts as swipeable tabs, one page for each account whose currency code
 * matches a known currency. newInstance stores both lists as Parcelable arguments. onCreateView
 * reads them back, fills the pager, then links the tab strip and restyles its labels. Each page is
 * an AccountPageFragment.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.DrvCurrency;
import est.taxi.android.json.PsgrAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends BaseSearchFragment {

    /**
     * Keeps pages and titles in two parallel lists indexed by pager position, filled through
     * addPage. setupPager adds every page before handing the adapter to the pager.
     */
    private static class AccountPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        AccountPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return fragment
     */
    public static AccountFragment newInstance(ArrayList<PsgrAccount> accounts, ArrayList<DrvCurrency> currencies) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("account_extra", accounts);
        args.putParcelableArrayList("currency_extra", currencies);
        AccountFragment fragment = new AccountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.f_account, container, false);

        ActionBar actionBar = getAct().getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set menu button click listener
        final ImageView imvMenu = (ImageView) v.findViewById(R.id.imvMenuIcon);
        imvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAct().openSideMenuIfEnabled();
            }
        });

        ArrayList<PsgrAccount> accounts = getAccounts();
        ArrayList<DrvCurrency> currencies = getCurrencies();

        ViewPager viewpager = (ViewPager) v.findViewById(R.id.viewpager);
        // If either list is missing, the pager gets no adapter, and the tab layout below ends up
        // with no tabs.
        if(accounts != null && currencies != null) {
            setupPager(viewpager, accounts, currencies);
        }

        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);
        // Tabs are created here from the adapter's page titles, so styleTabs must run after this
        // call to find their labels.
        tabLayout.setupWithViewPager(viewpager);
        styleTabs(tabLayout);

        return v;
    }

    /**
     * Walks the tab strip (the tab layout's first child) and each tab's children. Every TextView
     * found gets the current activity's regular font at size 14 sp.
     */
    public void styleTabs(TabLayout tabLayout) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = vg.getChildCount();
        for (int j = 0; j < tabCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(App.instance.getCurrentActivity().getRegularFont());
                    ((TextView) tabViewChild).setTextSize(14);
                }
            }
        }
    }

    private void setupPager(ViewPager viewPager, ArrayList<PsgrAccount> accounts, ArrayList<DrvCurrency> currencies) {
        AccountPagerAdapter adapter = new AccountPagerAdapter(getChildFragmentManager());

        // Each account is paired with the first currency whose code equals the account's currency
        // code. Accounts without a match get no page, so there can be fewer pages than accounts.
        final int pairsCount = accounts.size();
        for (int i = 0; i < pairsCount; i++) {
            PsgrAccount account = accounts.get(i);
            DrvCurrency currency = findCurrency(currencies, account.getCurrencyCode());
            // The tab title is the currency's short name, except for currency id 974, which uses
            // its full name.
            if (currency != null)
                if(currency.getCurrencyId() != 974)
                    adapter.addPage(AccountPageFragment.newInstance(account, currency), currency.getName());
                else {
                    adapter.addPage(AccountPageFragment.newInstance(account, currency), currency.getFullName());
                }
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Linear search that returns the first currency with that code, or null when none has it.
     */
    private DrvCurrency findCurrency(ArrayList<DrvCurrency> currencies, String currency) {
        for(DrvCurrency c: currencies)
            if(c.getCurrency().equals(currency))
                return c;
        return null;
    }

    private ArrayList<DrvCurrency> getCurrencies() {
        final Bundle args = getArgs();
        // Null arguments give null lists here instead of an error, which onCreateView handles by
        // skipping the pager setup.
        return args == null ? null : args.getParcelableArrayList("currency_extra");
    }

    private ArrayList<PsgrAccount> getAccounts() {
        final Bundle args = getArgs();
        return args == null ? null : args.getParcelableArrayList("account_extra");
    }

    @Override
    public String getScreenName() {
        return "FAccount";
    }

}
