/*
 * Lists the referrals of one level from the app-wide config, newest registration first. The driver
 * flag in the arguments selects the pending list, otherwise the active list. showReferrals filters
 * that list by the level argument and starts a SortReferralsTask, which sorts off the main thread
 * and hands the result to the listener; the listener fills the adapter and swaps the progress view
 * for the list. onResume shows the cached lists at once and, when connected, asks the server for
 * fresh ones; an event with code 45 then redisplays from the updated config. At most one sort task
 * is held at a time, and pausing cancels it.
 */
package est.taxi.android.ui.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.Referral;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.ui.components.ReferralListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ReferralListFragment extends BaseSearchFragment {

    private LinearLayout progressContainer;
    /**
     * Created with an empty list and attached to the list view only when the first sorted result
     * arrives.
     */
    private ReferralListAdapter adapter;
    private ListView listView;
    private SortReferralsTask sortTask = null;
    private ReferralsListener listener = null;

    public static ReferralListFragment newInstance(boolean isDriverReferrals, int referralLevel) {

        Bundle args = new Bundle();
        args.putBoolean("driverReferrals", isDriverReferrals);
        args.putInt("referralLevel", referralLevel);
        ReferralListFragment referralListFragment = new ReferralListFragment();

        referralListFragment.setArguments(args);

        return referralListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.f_referral_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);

        listView.setDivider(new ColorDrawable(getAppResources().getColor(R.color.color_side_menu_stat_panel_divider)));
        listView.setDividerHeight(2);
        adapter = new ReferralListAdapter(getAct(), new ArrayList<Referral>(), getAct().getRegularFont(), getAct().getLightFont());
        progressContainer = (LinearLayout) rootView.findViewById(R.id.llProgressBarContainer);

        // The null checks cover a delivery after the views were released. The task reference is
        // cleared either way, so the finished task is not kept.
        listener = new ReferralsListener() {
            @Override
            public void onReferralsLoaded(ArrayList<Referral> receivedReferrals) {
                if (adapter != null && listView != null && progressContainer != null) {
                    adapter.updateReferrals(receivedReferrals);
                    listView.setAdapter(adapter);
                    progressContainer.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                cancelSortTask();
            }
        };

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows what the config already holds before the network reply, so the list can appear
        // while the request is pending.
        showReferrals(collectReferrals());
        if (App.instance.config != null && App.instance.config.isConnected()) {
            RequestSender.sendGetReferrals(getAct());
        }
    }

    @Override
    public void onEvent(ArgsBuilder eventMessage) {

        super.onEvent(eventMessage);

        // Only a bare code-45 message triggers a redisplay. It is posted to the UI thread because
        // AsyncTask.execute in showReferrals must be called there.
        if (eventMessage.code == 45 && eventMessage.codeOnly) {

            getAct().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Referral> referrals = isDriverReferrals() ? App.instance.config.pendingReferrals : App.instance.config.activeReferrals;
                    showReferrals(referrals);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelSortTask();
    }

    /**
     * Copies the matching entries into a new list, so sorting never reorders the config lists
     * themselves.
     */
    private void showReferrals(ArrayList<Referral> referrals) {

        ArrayList<Referral> filteredReferrals = new ArrayList<>();

        int referralLevelNow = getReferralLevel();
        for (Referral referral : referrals) {
            if (referral.getLevel() == referralLevelNow) {
                filteredReferrals.add(referral);
            }
        }
        est.taxi.android.log.Logger.logDiagnosticDebug("до "+referrals.size() +" после "+filteredReferrals.size());

        // Cancelling an unfinished task stops it from delivering, so an older sort cannot
        // overwrite the newer result.
        if (sortTask != null && !sortTask.isCancelled()) {
            cancelSortTask();
        }
        sortTask = new SortReferralsTask(filteredReferrals, listener);
        sortTask.execute();
    }

    @Override
    public String getScreenName() {
        return "FReferralList";
    }

    private void cancelSortTask() {

        if (sortTask != null) {
            sortTask.cancel(true);
            sortTask = null;
        }

    }


    private boolean isDriverReferrals() {
        boolean isDriverReferrals = false;
        Bundle args = getArgs();
        if (args != null) {
            isDriverReferrals = args.getBoolean("driverReferrals");
        }

        return isDriverReferrals;
    }

    private int getReferralLevel() {
        // Level 1 is used only when there are no arguments; a Bundle without the key returns 0.
        int referralLevel = 1;
        Bundle args = getArgs();
        if (args != null) {
            referralLevel = args.getInt("referralLevel");
        }

        return referralLevel;
    }

    /**
     * Always returns a fresh list, which is empty when the app, the config or the chosen list is
     * missing.
     */
    private ArrayList<Referral> collectReferrals() {
        ArrayList<Referral> referrals = new ArrayList<>();

        if (App.instance != null && App.instance.config != null) {
            if (isDriverReferrals()) {
                if (App.instance.config.pendingReferrals != null) {
                    referrals.addAll(App.instance.config.pendingReferrals);
                }
            } else {
                if (App.instance.config.activeReferrals != null) {
                    referrals.addAll(App.instance.config.activeReferrals);
                }
            }
        }

        return referrals;
    }

    public interface ReferralsListener {

        void onReferralsLoaded(ArrayList<Referral> referrals);
    }

    /**
     * Declared static, so it holds no implicit reference to the fragment. Its input list comes
     * from the constructor and is sorted in place.
     */
    public static class SortReferralsTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<Referral> referrals;

        ReferralsListener listener;

        public SortReferralsTask(ArrayList<Referral> referrals, ReferralsListener listener) {
            this.referrals = referrals;
            this.listener = listener;
        }


        @Override
        protected Void doInBackground(Void... referrals) {
            return sortInBackground(referrals);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }

        protected Void sortInBackground(Void[] referrals) {

            // Newest registrations first
            Collections.sort(this.referrals, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareReferrals((Referral) object1, (Referral) object2);
                }

                public int compareReferrals(Referral r1, Referral r2) {
                    // Each comparison parses both strings again, and every registration date must
                    // match this pattern or parseDateTime throws.
                    DateTime firstRegistrationDate = parseDate(r1.getRegistrationDate());
                    DateTime secondRegistrationDate = parseDate(r2.getRegistrationDate());
                    // The operands are reversed to give descending order, so a later registration
                    // compares as smaller and comes first.
                    return secondRegistrationDate.compareTo(firstRegistrationDate);
                }
            });

            return null;
        }

        private DateTime parseDate(String dateStr) {
            return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(dateStr);
        }

        /**
         * Called from onPostExecute on the main thread, so the listener may touch views.
         */
        protected void deliverResult(Void result) {
            listener.onReferralsLoaded(referrals);
        }
    }
}
