/*
 * Lets the user pick a house on an already chosen street, for either the departure or a
 * destination address. onCreateView reads the mode, street and destination position from the
 * arguments, shows a progress footer, clears the cached houses and sends a lookup with an empty
 * filter. onEvent handles the response by refilling the shared houses list from App config and
 * rebuilding the adapter. Typing filters the list. When no house matches, the continue button
 * appears so the typed number can be used as is. Either a row tap or continue stores the address
 * in the order, then moves on.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrAddrHouse;
import est.taxi.android.json.PsgrHouses;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.ui.components.HouseAdapter;
import est.taxi.android.utils.ErrorReporter;
import est.taxi.android.utils.ResponseChecker;

import java.util.ArrayList;

public class HousesListFragment extends BaseActionBarFragment {

    // ----------------------------
    // Model Data

    private PsgrAddr selectedStreet;

    /**
     * A single list shared by reference with every HouseAdapter created in refreshAdapter. It is
     * cleared and refilled in place, never replaced.
     */
    private final ArrayList<PsgrAddrHouse> houses = new ArrayList<PsgrAddrHouse>();

    /**
     * Both are overwritten from the arguments in onCreateView. A mode other than 11 or 12 makes
     * row taps and continue store nothing.
     */
    private int selectionMode = -1;
    private int toAddressPosition = -1;

    // ----------------------------
    // Adapter

    private HouseAdapter houseAdapter;

    // ----------------------------
    // Listeners

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == titleArea) {
                onBackPressed();
            } else if (v == continueButton) {

                // The house is set on the object returned by copy(), not on selectedStreet, and
                // that object is what goes into the order.
                PsgrAddr copy = selectedStreet.copy();
                // The typed text is used trimmed. Continue is only visible when the list is empty
                // or the filter left no matches.
                copy.setHouse(houseNumberInput.getText().toString().trim());

                // 11: departure address, 12: destination address at toAddressPosition
                switch (selectionMode) {
                    case 11:
                        getTakeOrder().setFromAddress(copy, false);
                        getAct().navigateToCallTaxi();
                        break;
                    case 12:
                        getTakeOrder().setToAddress(copy, toAddressPosition);
                        getAct().onBackPressed();
                        break;
                }

            }


        }
    };

    private final TextWatcher houseNumberWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            // Typing is ignored until a response has filled houses. This also covers the
            // setText("") in onCreateView, which runs before any response arrives.
            if (houseAdapter == null || houses.size() <= 0) {
                return;
            }

            // Non-empty input filters with filterListener, which decides on the continue button.
            // Empty input filters with the empty string and hides the button straight away,
            // without waiting for the filter.
            if (s.toString().trim().length() > 0) {
                houseAdapter.getFilter().filter(s.toString(), filterListener);
            } else {
                houseAdapter.getFilter().filter(s.toString());
                updateContinueButton(false);
            }

        }
    };

    private final AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (parent == houseListView) {

                        // The position comes from the adapter, so it refers to the filtered rows
                        // currently shown. Any exception from building or storing the address is
                        // reported instead of thrown.
                        PsgrAddr copy = selectedStreet.copy();

                        try {

                            copy.setFromHouse(houseAdapter.getHouse(position));

                            switch (selectionMode) {
                                case 11:
                                    getTakeOrder().setFromAddress(copy, false);
                                    getAct().navigateToCallTaxi();
                                    break;
                                case 12:
                                    getTakeOrder().setToAddress(copy, toAddressPosition);
                                    getAct().onBackPressed();
                                    break;
                            }

                        } catch (Exception e) {
                            ErrorReporter.report(getAct(), e);
                        }
                    }
                }
            };

    /**
     * Runs after each non-empty filter pass. When no houses match, it shows continue and colours
     * the input as not found. Example: input that matches no house leaves getCount at 0, so the
     * button appears.
     */
    private final Filter.FilterListener filterListener = new Filter.FilterListener() {
        @Override
        public void onFilterComplete(int count) {

            // If no houses were loaded, the button is left as onEvent set it.
            if (houses.size() <= 0) {
                return;
            }

            if (houseAdapter.getCount() == 0) {
                updateContinueButton(true);
            } else {
                updateContinueButton(false);
            }

        }
    };

    // ----------------------------
    // Broadcasts

    @Override
    public void onEvent(ArgsBuilder argz) {

        // houses lookup response
        if (argz.code == 19) {

            // The progress footer is hidden on both success and failure.
            hideFooter();

            if (ResponseChecker.isSuccess(argz)) {

                // The parsed houses are read from App config, not from argz.
                PsgrHouses responseData = App.instance.config.getHouses();

                houses.clear();
                houses.addAll(responseData.getHouses());

                refreshAdapter();

                // A street with no houses shows continue right away, so a typed number can still
                // be submitted.
                if (houses.size() == 0) {
                    continueButton.setVisibility(View.VISIBLE);
                } else {
                    continueButton.setVisibility(View.GONE);
                }

                Logger.debug("HousesListFragment", "Broadcast received - list updated!");

            } else {

                // Failures show the response text as a toast, and nothing is shown when the text
                // is null.
                if (argz.text != null) {
                    Toast.makeText(getAct(), argz.text, Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    // ----------------------------
    // Factory

    public static HousesListFragment newInstance(int mode, PsgrAddr selectedPsgrAddr, int toPosition) {
        // All three arguments are required. onCreateView throws if any key is missing.
        HousesListFragment instance = new HousesListFragment();

        Bundle args = new Bundle();
        args.putInt("BUNDLE_SELECTION_MODE", mode);
        args.putSerializable("BUNDLE_SELECTED_STREET", selectedPsgrAddr);
        args.putInt("BUNDLE_TO_ADDRESS_POSITION", toPosition);

        instance.setArguments(args);

        return instance;
    }

    // ----------------------------
    // Fragment Code

    private View footerArea;

    private TextView streetNameView;
    private View titleArea;

    private EditText houseNumberInput;

    private Button continueButton;

    private ListView houseListView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = super.inflateWithMenu(inflater, container, R.layout.fr_houses_list);

        // All three keys must be present. Otherwise the fragment refuses to build its view.
        if (getArgs() != null &&
                getArgs().containsKey("BUNDLE_SELECTION_MODE") &&
                getArgs().containsKey("BUNDLE_SELECTED_STREET") &&
                getArgs().containsKey("BUNDLE_TO_ADDRESS_POSITION")) {

            selectionMode = getArgs().getInt("BUNDLE_SELECTION_MODE");
            selectedStreet = (PsgrAddr) getArgs().getSerializable("BUNDLE_SELECTED_STREET");
            toAddressPosition = getArgs().getInt("BUNDLE_TO_ADDRESS_POSITION");

        } else {
            throw new IllegalArgumentException("Must be created through newInstance(...)");
        }

        streetNameView = (TextView) rootView.findViewById(R.id.fr_houses_list_street_name);

        titleArea = rootView.findViewById(R.id.fr_houses_list_title_area);
        titleArea.setOnClickListener(buttonClickListener);

        houseNumberInput = (EditText) rootView.findViewById(R.id.fr_houses_list_house_number);
        houseNumberInput.addTextChangedListener(houseNumberWatcher);

        continueButton = (Button) rootView.findViewById(R.id.fr_houses_list_continue);
        continueButton.setOnClickListener(buttonClickListener);

        houseListView = (ListView) rootView.findViewById(R.id.fr_houses_list_list_view);
        houseListView.setOnItemClickListener(itemClickListener);
        houseListView.setFooterDividersEnabled(false);

        // Hidden until a response arrives or a filter finds no match.
        continueButton.setVisibility(View.GONE);

        // The footer is added before the first setAdapter call, which older Android versions
        // require for addFooterView.
        addFooter();

        refreshAdapter();

        showFooter();

        // Fires the watcher, which returns early because houses is still empty at this point.
        houseNumberInput.setText("");
        streetNameView.setText(selectedStreet.getDisplayName());

        // Clears the cached houses in App config before the new lookup, which onEvent later reads
        // back.
        App.instance.config.resetHouses();
        // An empty string is passed with the street id as the house filter.
        RequestSender.sendFindAddressHouses(getAct(), selectedStreet.getId(), "");

        return rootView;

    }

    /**
     * Builds a new adapter over the shared list on each call, so any earlier filter state is
     * dropped along with the old adapter.
     */
    private void refreshAdapter() {
        houseAdapter = new HouseAdapter(getAct(), houses);
        houseListView.setAdapter(houseAdapter);
        houseAdapter.notifyDataSetChanged();
    }

    private void addFooter() {
        LayoutInflater li = LayoutInflater.from(getAct());
        View footerView = li.inflate(R.layout.ad_progress_footer, null);
        footerArea = footerView.findViewById(R.id.ad_progress_footer_area);

        houseListView.setFooterDividersEnabled(false);
        // The footer is not selectable and carries no data object.
        houseListView.addFooterView(footerView, null, false);
    }

    private void showFooter() {
        footerArea.setVisibility(View.VISIBLE);
    }

    private void hideFooter() {
        footerArea.setVisibility(View.GONE);
    }

    /**
     * Also recolours the input to signal whether the typed number matched: the not-found colour
     * when the button is shown, and white otherwise.
     */
    private void updateContinueButton(boolean showButton) {
        if (showButton) {
            continueButton.setVisibility(View.VISIBLE);
            houseNumberInput.setTextColor(App.instance.getResources().getColor
                    (R.color.search_text_notfound));
        } else {
            continueButton.setVisibility(View.GONE);
            houseNumberInput.setTextColor(Color.WHITE);
        }
    }

    // ----------------------------
    // Overriding Methods

    @Override
    public String getScreenName() {
        return "FCreateOrderHousesList";
    }

    @Override
    protected String getLogName() {
        return "HousesListFragment";
    }

}
