/*
 * Lets the user search streets inside one settlement and either pick a found entry or continue
 * with the typed street name. Typing restarts a 300 ms delay on the shared handler; when it fires,
 * a find-address request goes out and pendingRequests is raised. Each code 24 event lowers the
 * counter and fills the list only when the returned pattern matches the current text, so
 * out-of-date responses are dropped. A picked entry either fills the order's pickup or destination
 * address and opens the taxi-call screen, or opens the houses list for that street.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrAddrContainer;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.ui.components.AddressSearchAdapter;
import est.taxi.android.utils.ResponseChecker;

import java.util.ArrayList;

public class SettlementStreetsFragment extends BaseStatusBarFragment {
    private TextView nameText;
    private View titleArea;
    private EditText streetEdit;
    private Button continueButton;
    private ListView listView;
    private AddressSearchAdapter streetAdapter;
    private View footerArea;
    /**
     * Backing list handed to the adapter in setupAdapter; it is cleared or refilled in place,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<PsgrAddr> streets = new ArrayList<PsgrAddr>();
    private PsgrAddr address;
    private PsgrAddrContainer container;
    /**
     * Count of find-address requests sent but not yet answered. A matching response resets it to
     * 0, so later stale replies can push it below zero, which the <= 0 checks allow for.
     */
    private int pendingRequests;
    private int addressType = -1;
    private int addressPosition = -1;
    /**
     * Created without a looper argument, so it posts to the thread that builds the fragment;
     * searchRunnable runs there.
     */
    private Handler handler = new Handler();

    public SettlementStreetsFragment() {
    }

    /**
     * Values go into the arguments Bundle instead of fields so they survive the framework
     * re-creating the fragment through the no-arg constructor.
     */
    public SettlementStreetsFragment(int addressType, PsgrAddr address, int addressPosition) {
        Bundle args = new Bundle();
        args.putInt("addressType", addressType);
        args.putInt("addressPosition", addressPosition);
        args.putSerializable("address", address);
        setArguments(args);
    }

    @Override
    public void onEvent(ArgsBuilder argsBuilder) {
        // 24 - find address response
        if (argsBuilder.code == 24) {
            --pendingRequests;
            if(ResponseChecker.isSuccess(argsBuilder)){
                // The result is read from the shared config, not from the event, so it is
                // whichever response was stored last.
                container = App.instance.config.getAddrContainer();
                if (pendingRequests == 0) {
                    hideProgress();
                    if (!container.getPattern().trim().equals(streetEdit.getText().toString().trim())) {
                        streets.clear();
                        streetAdapter.notifyDataSetChanged();
                        setNotFoundState(true);
                    }
                }
                // Trimmed pattern and text must match. For example, the initial " " request
                // matches an empty field because both trim to "".
                if (container.getPattern().trim().equals(streetEdit.getText().toString().trim())) {
                    streets.clear();
                    streets.addAll(container.getAddresses());
                    streetAdapter.notifyDataSetChanged();
                    // A matching answer makes every older in-flight request irrelevant, so the
                    // counter is forced to zero and the spinner hidden.
                    pendingRequests = 0;
                    hideProgress();
                } else if (pendingRequests == 0){
                    streets.clear();
                    streetAdapter.notifyDataSetChanged();
                    setNotFoundState(true);
                }
                Logger.debug("SettelmentStreetsListFragment", "Broadcast received - list updated!");
            } else {
                // On failure the spinner stays visible while other requests are still outstanding.
                if (pendingRequests <= 0) hideProgress();
                setNotFoundState(true);
                if (argsBuilder.text != null) {
                    Toast.makeText(getAct(), argsBuilder.text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.inflateWithMenu(inflater, parent, R.layout.fr_settlement_streets_list);
        addressType = getArgs().getInt("addressType");
        addressPosition = getArgs().getInt("addressPosition");
        address = (PsgrAddr) getArgs().getSerializable("address");
        nameText = (TextView) view.findViewById(R.id.fr_settlements_streets_list_name);
        titleArea = view.findViewById(R.id.fr_settlement_streets_list_title_area);
        titleArea.setOnClickListener(clickListener);
        streetEdit = (EditText) view.findViewById(R.id.fr_settlements_streets_list_street);
        streetEdit.addTextChangedListener(searchWatcher);
        continueButton = (Button) view.findViewById(R.id.fr_settlements_streets_list_continue);
        continueButton.setOnClickListener(clickListener);
        listView = (ListView) view.findViewById(R.id.fr_settlements_streets_list_list_view);
        listView.setOnItemClickListener(itemClickListener);
        setupFooter();
        setupAdapter();
        nameText.setText(address.getAddressName());
        // Setting empty text fires afterTextChanged, which sends the first request with a
        // single-space pattern to load the settlement's streets.
        streetEdit.setText("");
        return view;
    }

    private void setupAdapter() {
        streetAdapter = new AddressSearchAdapter(this.getAct(), streets);
        listView.setAdapter(streetAdapter);
    }

    /**
     * The footer is added before setupAdapter sets the adapter, the order older Android versions
     * require. It is added as non-selectable so taps on the spinner do not count as item clicks.
     */
    private void setupFooter() {
        LayoutInflater layoutInflater = LayoutInflater.from(getAct());
        View progress = layoutInflater.inflate(R.layout.ad_progress_footer, null);
        footerArea = progress.findViewById(R.id.ad_progress_footer_area);
        listView.setFooterDividersEnabled(false);
        listView.addFooterView(progress, null, false);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view == titleArea) {
                getAct().onBackPressed();
            } else if (view == continueButton) {
                // Continuing is allowed once no answers are outstanding, or once the last stored
                // pattern equals the raw, untrimmed text.
                if (pendingRequests <= 0 || // Все аресы уже получили
                            (container != null && container.getPattern().equals(streetEdit.getText().toString()))
                        ) {

                    // The new address carries only the typed street and the settlement name;
                    // houses are chosen on the next screen.
                    PsgrAddr newStreet = new PsgrAddr();
                    newStreet.setStreet(streetEdit.getText().toString());
                    newStreet.setSettlementName(address.getAddressName());
                    getAct().showHousesList(addressType, newStreet, addressPosition);

                }
            }
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Non-blank text is debounced; blank text sends a " " request at once, without going
            // through the handler.
            if (editable.toString().trim().length() > 0) {
                scheduleSearch(editable.toString().trim());
            } else {
                showProgress();
                setNotFoundState(false);
                ++pendingRequests;
                RequestSender.sendFindAddressWithExtra(getAct(), " ", getAddressKind(), address.getId());                
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Drops a queued search so it cannot fire after the fragment is paused.
        handler.removeCallbacks(searchRunnable);
    }

    /**
     * The text argument is not used; searchRunnable reads the field's current text when it fires.
     */
    public void scheduleSearch(String text) {
        showProgress();
        setNotFoundState(false);
        // Removing before posting restarts the 300 ms delay on each keystroke, so only the last
        // pause in typing sends a request.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 300L);
    }

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            RequestSender.sendFindAddressWithExtra(getAct(), streetEdit.getText()
                            .toString().trim(),
                    getAddressKind(),
                    address.getId());
            // The counter rises only after the send call returns, on the handler's thread.
            ++pendingRequests;
        }
    };
    
    /**
     * Maps addressType 12 to kind 1; 11 and any other value give kind 0.
     */
    private int getAddressKind() {
        switch (addressType) {
            case 11:
                return 0;
            case 12:
                return 1;

            default:
                return 0;
        }
    }

    private void showProgress() {
        footerArea.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        footerArea.setVisibility(View.GONE);
    }

    /**
     * Not-found state shows the continue button and tints the text; the normal state hides the
     * button and uses white text.
     */
    private void setNotFoundState(boolean notFound) {
        if (notFound) {
            continueButton.setVisibility(View.VISIBLE);
            streetEdit.setTextColor(App.instance.getResources().getColor(R.color.search_text_notfound));
        } else {
            continueButton.setVisibility(View.GONE);
            streetEdit.setTextColor(Color.WHITE);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {            
            if (parent == listView) {                
                PsgrAddr addr = streetAdapter.getAddress(position);
                addr.setSettlementName(address.getAddressName());                
                // Types 0, 1, 2 and 5 are treated as final addresses, and type 3 needs a house
                // chosen. Any other type does nothing.
                switch (addr.getType()) {
                    case 0:
                    case 1: 
                    case 2:
                    case 5:
                        // addressType 11 fills the pickup address; every other type fills the
                        // destination at addressPosition.
                        if (addressType == 11) {
                            getTakeOrder().setFromAddress(addr, false);
                            getAct().navigateToCallTaxi();
                        } else {
                            getTakeOrder().setToAddress(addr, addressPosition);
                            getAct().navigateToCallTaxi();
                        }                        
                        break;

                    case 3: 
                        getAct().showHousesList(addressType, addr, addressPosition);
                        break;

                    default:

                        break;
                }
            }
        }
    };

    @Override
    public String getScreenName() {
        return "FCreateOrderSettelmentStreetsList";
    }

    @Override
    protected String getLogName() {
        return "SettelmentStreetsListFragment";
    }

}
