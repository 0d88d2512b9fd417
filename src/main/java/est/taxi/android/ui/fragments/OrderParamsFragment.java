/*
 * Lets the passenger set the options of the order being built: preorder time, bonus discount,
 * contractor, notification phone text, and either a car class or, in tariff 2.0 mode, a service
 * level with its additional services. onCreateView binds the views, builds the tariff block
 * through fillTariffSelector and then runs the update*View methods, which read the order object
 * and the App-wide session and mirror their values on screen. Taps go through one listener that
 * compares view identity, writes the new value into the order first and then refreshes the
 * affected views. The discount and contractor pickers are overlays in the same layout, shown and
 * hidden by visibility and refilled on every open. Optional service choices that differ from a
 * service's default are kept in preferences per settlement, city and service level.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.AddService;
import est.taxi.android.json.AddServicePreferences;
import est.taxi.android.json.PsgrContractor;
import est.taxi.android.json.PsgrLocale;
import est.taxi.android.json.PsgrRefCarClass;
import est.taxi.android.json.PsgrServiceLevel;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.json.ServiceLevelPreferences;
import est.taxi.android.network.socket_requests.PsgrTakeOrder;
import est.taxi.android.state.PassengerState;
import est.taxi.android.utils.CostFormatter;
import est.taxi.android.utils.FireBaseAnalyticsSender;
import est.taxi.android.utils.MessageUtils;
import est.taxi.android.utils.PermissionHelper;
import est.taxi.android.utils.PreferencesUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OrderParamsFragment extends BaseActionBarFragment {

	private LinearLayout preorderArea;
	private ImageView preorderIcon;
	private TextView preorderText;

	private LinearLayout discountArea;
	private ImageView discountIcon;
	private TextView discountText;

	private LinearLayout contractorArea;
	private ImageView contractorIcon;
	private TextView  contractorNameView, contractorTypeView;

	private LinearLayout economClassArea;
	private TextView economClassIcon;
	private LinearLayout standardClassArea;
	private TextView standardClassIcon;

	private FrameLayout contractorDialog;
	private TextView cashContractorView;
	private LinearLayout contractorDialogBackground;
	private LinearLayout contractorsArea;


	private FrameLayout discountDialog;
	private TextView noDiscountView;
	private LinearLayout discountDialogBackground;
	private LinearLayout discountsArea;

	/**
	 * Cached from the session in onCreateView before updateDiscountView runs, because that method
	 * formats the bonus amount with this locale's country code.
	 */
	private PsgrLocale locale;
	/**
	 * Cached in onCreateView; isEmpty() means no standard class exists, which hides the standard
	 * option and pins the class mask to -1.
	 */
	private PsgrRefCarClass carClass;

	private FrameLayout tariffFrame;
	private LinearLayout classSelector;
	private LinearLayout tariffButton;

	private ImageView phoneIcon;
	private TextView phoneText;

	private LinearLayout phoneArea;

	private LinearLayout tariffDescriptionContainer;
	private TextView tariffNameView;

	private RelativeLayout serviceLevelSelector;
	private LinearLayout servLevelSelector;
	/**
	 * Session contractors read once in onCreateView for the contractor row; the contractor dialog
	 * reads the session list again on each open.
	 */
	private ArrayList<PsgrContractor> contractors;
	private RelativeLayout rootLayout;
	/**
	 * Created at the end of onCreateView; both the phone-area tap and onRequestPermissionsResult
	 * dereference it, so neither may run before the view is built.
	 */
	private PermissionHelper permissionHelper = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// When the helper returns true for this result, the phone notification screen opens,
		// finishing the action the phone-area tap started while the contacts permission (request
		// code 124) was pending.
		if(permissionHelper.onRequestPermissionsResult( requestCode, permissions, grantResults ))
			getAct().showPhoneNotification();
	}

	public static OrderParamsFragment newInstance() {
		return new OrderParamsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.inflateWithMenu(inflater, container, R.layout.fr_order_params);

        preorderArea = (LinearLayout) rootView.findViewById(R.id.fr_order_params_preorder_area);
        preorderArea.setOnClickListener(clickListener);
        preorderIcon = (ImageView) rootView.findViewById(R.id.fr_order_params_preorder_icon);
        preorderText = (TextView) rootView.findViewById(R.id.fr_order_params_preorder_text);

        discountArea = (LinearLayout) rootView.findViewById(R.id.fr_order_params_discount_area);
        discountArea.setOnClickListener(clickListener);
        discountIcon = (ImageView) rootView.findViewById(R.id.fr_order_params_discount_icon);
        discountText = (TextView) rootView.findViewById(R.id._fr_order_params_discount_text);

        contractorArea = (LinearLayout) rootView.findViewById(R.id.fr_order_params_contractor_area);
        contractorArea.setOnClickListener(clickListener);
        contractorIcon = (ImageView) rootView.findViewById(R.id.fr_order_params_contractor_icon);
        contractorNameView = (TextView) rootView.findViewById(R.id.fr_order_params_contractor_name);
        contractorTypeView  = (TextView) rootView.findViewById(R.id.fr_order_params_contractor_type);

        phoneArea = (LinearLayout) rootView.findViewById(R.id.fr_order_params_notification_phone_area);
        phoneArea.setOnClickListener(clickListener);
        phoneIcon = (ImageView) rootView.findViewById(R.id.fr_order_params_notification_phone_icon);
        phoneText = (TextView) rootView.findViewById(R.id.fr_order_params_notification_phone_text);

        economClassArea  = (LinearLayout) rootView.findViewById(R.id.fr_order_params_class_econom_area);
        economClassArea.setOnClickListener(clickListener);
        economClassIcon = (TextView) rootView.findViewById(R.id.fr_order_params_class_econom_icon);
        standardClassArea  = (LinearLayout) rootView.findViewById(R.id.fr_order_params_class_standard_area);
        standardClassArea.setOnClickListener(clickListener);
        standardClassIcon = (TextView) rootView.findViewById(R.id.fr_order_params_class_standard_icon);

        classSelector = (LinearLayout) rootView.findViewById(R.id.llClassSelector);
        tariffFrame  = (FrameLayout) rootView.findViewById(R.id.flTariff20);
        tariffDescriptionContainer = (LinearLayout) rootView.findViewById(R.id.llTariffDescription);
        tariffButton = (LinearLayout) rootView.findViewById(R.id.llTariffButton);
        serviceLevelSelector = (RelativeLayout) rootView.findViewById(R.id.flServiceLevelSelector);
        servLevelSelector = (LinearLayout) rootView.findViewById(R.id.llServLevelSelector);

        tariffNameView = (TextView) rootView.findViewById(R.id.tvTariffName);
        // Needs the tariff views bound just above; it decides whether the tariff 2.0 block or the
        // plain class selector is visible.
        fillTariffSelector(inflater);

		contractors = getSession().getContractors();
		updateContractorView();

        // locale and carClass must be set here, before updateDiscountView and
        // updateClassSelection, which dereference them.
        locale = getSession().getLocale();
        carClass = getSession().getRefCarClass();

        updateDiscountView();
        updatePhoneView();
        updateClassSelection();
        updatePreorderView();

		// The dialog views are only used by click handlers, so binding them after the update calls
		// is enough.
		discountDialog = (FrameLayout) rootView.findViewById(R.id.flDialogDiscount);
        noDiscountView = (TextView) rootView.findViewById(R.id.fr_select_dicount_no_discount);
        noDiscountView.setOnClickListener(clickListener);
		discountDialogBackground = (LinearLayout) rootView.findViewById(R.id.fr_select_discount_dialog_background);
		discountDialogBackground.setOnClickListener(clickListener);
		discountsArea = (LinearLayout) rootView.findViewById(R.id.fr_dialog_select_discount_dicounts_area);

		contractorDialog = (FrameLayout) rootView.findViewById(R.id.flContractorsDialog);

		cashContractorView = (TextView) rootView.findViewById(R.id.fr_select_contractor_cash);
        cashContractorView.setOnClickListener(clickListener);
		contractorDialogBackground = (LinearLayout) rootView.findViewById(R.id.fr_select_contractor_dialog_background);
		contractorDialogBackground.setOnClickListener(clickListener);
		contractorsArea = (LinearLayout) rootView.findViewById(R.id.fr_dialog_select_contractors_contractors_area);

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rlRoot);
		// The helper gets rootLayout as the view to attach its UI to and checks READ_CONTACTS with
		// request code 124, the same code that comes back to onRequestPermissionsResult.
		permissionHelper = new PermissionHelper(getContext(), rootLayout, this, "android.permission.READ_CONTACTS", 124);

		return rootView;
	}


	/**
	 * Reflects the car class mask on the two class buttons. The standard button is shown selected
	 * only when the mask equals 4; any other value, including -1, selects economy.
	 */
	private void updateClassSelection() {
		if(carClass.isEmpty())	{
			// нет стандарта
			standardClassArea.setVisibility(View.GONE);
			economClassIcon.setSelected(true);
			// Replaces any mask set earlier, so an order without a standard class carries the
			// economy value -1.
			getTakeOrder().setCarClassMask(-1L);
			return;
		}

		if(getTakeOrder().getCarClassMask()==4L) {
			standardClassIcon.setSelected(true);
			economClassIcon.setSelected(false);
		}
		else {
			economClassIcon.setSelected(true);
			standardClassIcon.setSelected(false);
		}

	}

	/**
	 * The order comment holds the notification phone text; a null, empty or whitespace-only
	 * comment counts as unset and shows the default prompt.
	 */
	private void updatePhoneView() {
		PsgrTakeOrder takeOrder = getTakeOrder();
		if(takeOrder.getComment() != null && takeOrder.getComment().trim().length() > 0) {
			phoneIcon.setSelected(true);
			phoneText.setText(takeOrder.getComment());
		}
		else {
			phoneIcon.setSelected(false);
			phoneText.setText(getStringRes(R.string.order_params_msgs_phone));
		}
	}


	/**
	 * Hides the contractor row when there are no contractors or when tariff 2.0 is active, where
	 * payment is picked through the service level instead. Otherwise a contract id above zero
	 * shows that contractor's name and type; zero or below shows the cash label.
	 */
	private void updateContractorView() {
		PsgrTakeOrder takeOrder = getSession().getTakeOrder();
		if(contractors==null || contractors.size()<=0 || getSession().getSessionParam().isTariff20()) {
			contractorArea.setVisibility(View.GONE);
			contractorIcon.setSelected(false);
			contractorNameView.setText("");
			contractorTypeView.setText("");
			return;
		}
		contractorArea.setVisibility(View.VISIBLE);

		if(takeOrder.getContractId()>0) {
			contractorTypeView.setVisibility(View.VISIBLE);
			contractorIcon.setSelected(true);
			// If no contractor in the cached list has the chosen id, the name and type texts keep
			// whatever they showed before.
			for(PsgrContractor c : contractors) {
				if(c.getId()==takeOrder.getContractId()) {
					contractorNameView.setText(c.getName());
					// Taxi type 1 is labelled cash; any other value is labelled cashless.
					if(c.getTaxiType()==1)
						contractorTypeView.setText(getStringRes(R.string.order_params_contractor_type_cash));
					else
						contractorTypeView.setText(getStringRes(R.string.order_params_contractor_type_cashless));
					break;
				}
			}

		} else {
			contractorNameView.setText(getStringRes(R.string.order_params_contractor_cash));
			contractorTypeView.setText("");
			contractorTypeView.setVisibility(View.GONE);
			contractorIcon.setSelected(false);
		}

	}


	private void updateDiscountView() {
		PsgrTakeOrder takeOrder = getSession().getTakeOrder();
		// Any nonzero bonus amount counts as a discount in use and is shown as the formatted
		// amount in place of the prompt.
		if(takeOrder.getUsedBonuses() != 0.0 ) {
			discountIcon.setSelected(true);
            String text = CostFormatter.formatNumber(locale.getCountryCode().trim(), takeOrder.getUsedBonuses());
			discountText.setText(text);
		}
		else {
			discountIcon.setSelected(false);
			discountText.setText(getStringRes(R.string.order_params_discount));
		}
	}

	/**
	 * Process-wide passenger state held by the App singleton; changes written to it are visible to
	 * other screens.
	 */
	private PassengerState getSession() {
		return App.instance.config;
	}




	private void updatePreorderView() {
		PsgrTakeOrder takeOrder = getTakeOrder();

		// An empty order time text means no preorder time is set; the text is expected to be
		// non-null because equals is called on it.
		if(!takeOrder.getOrderTimeText().equals("")) {
			preorderIcon.setSelected(true);
			preorderText.setText(takeOrder.getOrderTimeText());
		} else {
			preorderIcon.setSelected(false);
			preorderText.setText(getStringRes(R.string.order_params_preoprder));
		}
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}


	/**
	 * One listener serves every tappable view and dispatches by identity comparison, so a view is
	 * handled only if its field was assigned the same instance it was registered on.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == preorderArea) {
				getAct().showPreorderTime();
			}
			else if (v ==  discountArea) {
				// Bonuses and a contractor exclude each other: with a contract chosen the discount
				// picker does not open and a message explains why.
				if (getTakeOrder().getContractId() > 0) {
					MessageUtils.showMessage(getAct(), getStringRes(R.string.order_params_discount_not_available_contractor));
				} else {
					showDiscountDialog();
				}
			}
			else if (v == contractorArea) {
				showContractorDialog();
			}

			else if (v == phoneArea) {
				// If the permission is not yet granted, requestPermission returns false and the
				// flow resumes in onRequestPermissionsResult.
				if(!permissionHelper.requestPermission())
					return;
				getAct().showPhoneNotification();
			}
			else if (v == economClassArea) {
				// -1 is the mask for economy; updateClassSelection then shows economy selected.
				getTakeOrder().setCarClassMask(-1L);
				updateClassSelection();
			}
			else if (v == standardClassArea) {
				// With no standard class the mask is left as is, and updateClassSelection then
				// forces it to -1 anyway.
				if(!carClass.isEmpty())
					getTakeOrder().setCarClassMask(carClass.getMask());
				updateClassSelection();
			}

			else if (v == noDiscountView) {
				getTakeOrder().setUsedBonuses(0.0);
				refreshDiscount();
				hideDiscountDialog();
			}
			else if (v ==  discountDialogBackground) {
				hideDiscountDialog();
			}

			// A separate chain from the one above; the dialog views can only match here, so taps
			// on the other views fall through it.
			if (v ==  cashContractorView ) {
				getTakeOrder().setContractId(0L);
				resetPaymentChoice();
				hideContractorDialog();
			}
			else if (v ==  contractorDialogBackground) {
				hideContractorDialog();
			}

		}
	};

	/**
	 * Re-renders the contractor row and, when a contractor is now set, clears any bonuses, since
	 * bonuses and contractors do not combine.
	 */
	private void resetPaymentChoice() {
		updateContractorView();
		if(getTakeOrder().getContractId()>0) {
			getTakeOrder().setUsedBonuses(0.0);
			updateDiscountView();
		}

	}
	private void refreshDiscount() {
		updateDiscountView();
	}

	/**
	 * Formats a tariff price. The float goes through String.valueOf so the BigDecimal holds the
	 * short decimal text rather than the float's binary expansion. Trailing zeros are stripped and
	 * only fractional values are cut (not rounded) to two decimals. Example: 12.5f becomes 12.50,
	 * 3.14159f becomes 3.14, and 10.0f strips to 1E+1 with scale -1, stays unscaled and prints as
	 * 10.
	 */
	private String formatPrice(float v) {
		BigDecimal b = new BigDecimal(String.valueOf(v));
		b = b.stripTrailingZeros();
		if(b.scale() >= 1)
			b = b.setScale(2, RoundingMode.DOWN);
		String currencyCode = null;
		boolean contains_currency = false;
		// Each link of the chain is checked because any of them may be missing; only a non-null
		// display code switches to the "amount code" form.
		if(App.instance != null &&
				App.instance.config != null &&
				App.instance.config.getSelectedCurrency() != null && App.instance.config.getSelectedCurrency().toCurrencyDisplay().code != null) {
			contains_currency = true;
			currencyCode = App.instance.config.getSelectedCurrency().toCurrencyDisplay().code;
		}
		// Zero short-cuts formatting: "0" followed by two spaces and the code when a code exists,
		// plain "0" otherwise.
		if(b.compareTo(BigDecimal.ZERO)==0) {
			return (contains_currency? "0  " + App.instance.config.getSelectedCurrency().toCurrencyDisplay().code: "0");
		}
		if(currencyCode == null) {
			// Without a currency code the amount goes through a locale currency formatter built
			// from the device language and the session country code.
			NumberFormat f = NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), getSession().getLocale().getCountryCode()));
			return f.format(b);
		} else {
			return b.toPlainString().concat(" " + currencyCode);
		}
	}

	/**
	 * Rebuilds the tariff 2.0 block from scratch: price rows of the current service level, the
	 * level name, the level picker behind tariffButton, and the required and optional additional
	 * services. It is called again whenever a level is picked, so every view it adds is removed
	 * first.
	 */
	private void fillTariffSelector(LayoutInflater inflater) {
		final long countryId = getPreferences().getDeviceProfile().getSettlementId();
		final long cityId = getPreferences().getDeviceProfile().getCityId();
        // Hidden on every call, so picking a level in the open picker closes it when the block is
        // rebuilt.
        serviceLevelSelector.setVisibility(View.GONE);

		if(!getSession().getSessionParam().isTariff20()) {
			tariffFrame.setVisibility(View.GONE);
			classSelector.setVisibility(View.VISIBLE);
			return;
		}
		tariffFrame.setVisibility(View.VISIBLE);
		classSelector.setVisibility(View.GONE);

		final PsgrTakeOrder takeOrder = getTakeOrder();

		// The order's level id is looked up among the session levels; if it is unknown, the first
		// key of the HashMap, in that map's iteration order, is taken and written back to the
		// order. The map needs at least one entry, since iterator().next() throws on an empty map.
		long servLevelId = takeOrder.resolveServiceLevel();
		HashMap<Long, PsgrServiceLevel> serviceLevels = getSession().getServiceLevels();
		final PsgrServiceLevel item;
		PsgrServiceLevel item2 = (PsgrServiceLevel) serviceLevels.get(servLevelId);
		if(item2 == null) {
			item = serviceLevels.get(serviceLevels.keySet().iterator().next());
			takeOrder.setServiceLevel(item);
		} else item=item2;

        tariffDescriptionContainer.removeAllViews();

    	// Four rows in order: prepay with its included distance and time, cost per km, cost per
    	// minute and cost per minute of downtime, with separators between rows but none after the
    	// last.
    	ViewGroup descrP = (ViewGroup) inflater.inflate(R.layout.block_tarif_selector_description, tariffDescriptionContainer, false);
    	TextView costP = (TextView) descrP.findViewById(R.id.tvCost);
		costP.setText(formatPrice(item.getPrepay()));
    	TextView nameP = (TextView) descrP.findViewById(R.id.tvName);
    	nameP.setText(getString(R.string.oap_prepay_big));
    	TextView descP = (TextView) descrP.findViewById(R.id.tvDescr);
    	descP.setText(getString(R.string.oap_prepay_include, item.getPrepaidDistance(), item.getPrepaidTime()));
        tariffDescriptionContainer.addView(descrP);
        tariffDescriptionContainer.addView(inflater.inflate(R.layout.block_segment_separator, tariffDescriptionContainer, false));

    	ViewGroup descrM = (ViewGroup) inflater.inflate(R.layout.block_tarif_selector_description, tariffDescriptionContainer, false);
    	TextView costM = (TextView) descrM.findViewById(R.id.tvCost);
		costM.setText(formatPrice(item.getCostPerDistanceUnit()));
    	TextView nameM = (TextView) descrM.findViewById(R.id.tvName);
    	nameM.setText(App.instance.getString(R.string.oap_km));
    	tariffDescriptionContainer.addView(descrM);
    	tariffDescriptionContainer.addView(inflater.inflate(R.layout.block_segment_separator, tariffDescriptionContainer, false));

    	ViewGroup descrD = (ViewGroup) inflater.inflate(R.layout.block_tarif_selector_description, tariffDescriptionContainer, false);
    	TextView costD = (TextView) descrD.findViewById(R.id.tvCost);
		costD.setText(formatPrice(item.getCostPerTimeUnit()));
    	TextView nameD = (TextView) descrD.findViewById(R.id.tvName);
    	nameD.setText(App.instance.getString(R.string.oap_min));
    	tariffDescriptionContainer.addView(descrD);
    	tariffDescriptionContainer.addView(inflater.inflate(R.layout.block_segment_separator, tariffDescriptionContainer, false));

    	ViewGroup descrW = (ViewGroup) inflater.inflate(R.layout.block_tarif_selector_description, tariffDescriptionContainer, false);
    	TextView costW = (TextView) descrW.findViewById(R.id.tvCost);
		costW.setText(formatPrice(item.getCostPerDowntimeUnit()));
    	TextView nameW = (TextView) descrW.findViewById(R.id.tvName);
    	nameW.setText(App.instance.getString(R.string.oap_min_down));
    	tariffDescriptionContainer.addView(descrW);



		// Positive ids are named levels; zero or negative ids show only whether payment is cash or
		// cashless.
		if(item.getId()>0) {
			tariffNameView.setText(item.getLevelName());
		} else {
			tariffNameView.setText(item.isCashless() ? App.instance.getString(R.string.oap_cashless) : App.instance.getString(R.string.oap_cash));
		}

		tariffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Opens the picker and refills it on each tap; the current order level gets the
                // visible check icon, the others keep the space with INVISIBLE so names stay
                // aligned.
                serviceLevelSelector.setVisibility(View.VISIBLE);
                servLevelSelector.removeAllViews();
                long ids = getTakeOrder().resolveServiceLevel();
                int count = serviceLevels.keySet().size();
                int i = 0;
                for(final long id : serviceLevels.keySet()) {
                    i++;
                    final PsgrServiceLevel item = serviceLevels.get(id);
                    ViewGroup descrD = (ViewGroup) inflater.inflate(R.layout.block_tarif_selector, servLevelSelector, false);
                    TextView nameD = (TextView) descrD.findViewById(R.id.tvName);
                    // Negative ids also show their level name in the contractor line, with the
                    // full cash or cashless wording as the main name.
                    if(item.getId()<0) {
                    	TextView tvContractorName = (TextView) descrD.findViewById(R.id.tvContractorName);
                    	tvContractorName.setVisibility(View.VISIBLE);
                    	tvContractorName.setText(item.getLevelName());
                        nameD.setText(item.isCashless() ? App.instance.getString(R.string.oap_cashless_full) : App.instance.getString(R.string.oap_cash_full));
                    } else {
						nameD.setText(item.getLevelName());
					}
    			
                    servLevelSelector.addView(descrD);
    				// i counts rows already added, so a separator goes after every row but the
    				// last; with 3 levels, separators follow rows 1 and 2.
    				if(i<count) 
    					servLevelSelector.addView(inflater.inflate(R.layout.block_segment_separator, servLevelSelector, false));

    				ImageView ivIcon = (ImageView) descrD.findViewById(R.id.ivIcon);
                    ivIcon.setVisibility(ids==id ? View.VISIBLE : View.INVISIBLE);
                    descrD.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PsgrTakeOrder takeOrder = getTakeOrder();
							takeOrder.setServiceLevel(item);
							// Rebuilding also hides the picker and redraws the prices and services
							// for the new level.
							fillTariffSelector(inflater);
							
							// As with a chosen contractor, the new level clears bonuses when a
							// contract is set on the order.
							if(takeOrder.getContractId()>0) {
								getTakeOrder().setUsedBonuses(0.0);
								refreshDiscount();
							}

						}
					});
                }
            }
        });
        
        ArrayList<AddService> servList = item.getAddServiceList();
        // Services are split by two flags: required ones not enabled in the app, optional ones
        // (neither required nor enabled), and enabled ones, which are counted but shown in neither
        // section. Example: 5 services, 2 required and not enabled, 1 enabled, gives opt_cnt = 5 -
        // 2 - 1 = 2.
        if(servList.size()!=0) {

        	int req_cnt = 0, sel_cnt = 0;
        	for(AddService as : servList)
        		if(as.required==1 && !as.isEnabledInApp()) req_cnt++;
        	for(AddService as : servList)
        		if(as.isEnabledInApp()) sel_cnt++;
        	
        	int opt_cnt = servList.size() - req_cnt - sel_cnt;
        	
        	// required
        	if(req_cnt>0) {
        		TextView reqCAP = (TextView) inflater.inflate(R.layout.block_add_service_header, tariffDescriptionContainer, false);
        		reqCAP.setText(getStringRes(R.string.order_include_addservice));
        		tariffDescriptionContainer.addView(reqCAP);

                // Running index of required rows, used to put separators only between them.
                int cnt = 0;
        		for(AddService sitem : servList) {
        			if(sitem.required==1 && !sitem.isEnabledInApp()) {
                        cnt++;
        				ViewGroup desc = (ViewGroup) inflater.inflate(R.layout.block_add_service_description, tariffDescriptionContainer, false);
        				final ServiceRowHolder h = new ServiceRowHolder();
        				h.service = sitem;
        				h.level = item;
        				h.nameView =(TextView) desc.findViewById(R.id.tvName);
        				h.descriptionView = (TextView) desc.findViewById(R.id.tvDescr);
        				h.costView =(TextView)  desc.findViewById(R.id.tvCost);
        				h.firstIcon = (ImageView) desc.findViewById(R.id.ivAS1);
        				h.secondIcon = (ImageView) desc.findViewById(R.id.ivAS2);
        				h.thirdIcon = (ImageView) desc.findViewById(R.id.ivAS3);
        				// A required service has at least a count of 1; a missing or zero count is
        				// raised to 1 and written back so the order carries it.
        				h.count = takeOrder.getServiceCount(sitem.acronym);
        				if(h.count==0) h.count=1;
        				takeOrder.setServiceCount(sitem.acronym, h.count);
        				onEvent(h);
        				desc.setTag(h);
        				// Only multi-count services react to taps here, cycling 1, 2, 3 and back
        				// to 1; required services cannot drop to 0.
        				if(h.service.isHidden())
        					desc.setOnClickListener(new View.OnClickListener() {
        						@Override
        						public void onClick(View view) {
        							ServiceRowHolder h = (ServiceRowHolder) view.getTag();
        							h.count++;
        							if(h.count==4) h.count=1;
        							onEvent(h);
        							getTakeOrder().setServiceCount(h.service.acronym, h.count);
									App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.CHANGE_ADVANCED_SERVICE);
        						}
        					});
        				tariffDescriptionContainer.addView(desc);
        				if(cnt<req_cnt)
        					tariffDescriptionContainer.addView(inflater.inflate(R.layout.block_segment_separator, servLevelSelector, false));
        			}
        		}
        	}
        	
        	// optional
        	if(opt_cnt>0) {
        		TextView reqCAP = (TextView) inflater.inflate(R.layout.block_add_service_header, tariffDescriptionContainer, false);
        		reqCAP.setText(getStringRes(R.string.order_select_addservice));
        		tariffDescriptionContainer.addView(reqCAP);

        		// Saved per settlement, city and level id; it holds only the optional services
        		// whose state differs from their default.
        		ServiceLevelPreferences serviceLevelPreferences = null;
        		int cnt= 0;
        		serviceLevelPreferences = getPreferences().findServiceLevelPreferences(countryId, cityId, item.getId());
        		for(final AddService sitem : servList) {
        			if(sitem.required==1 || sitem.isEnabledInApp()) continue;
        			cnt++;
        			ViewGroup desc = (ViewGroup) inflater.inflate(R.layout.block_add_service_description, tariffDescriptionContainer, false);
        			final ServiceRowHolder h = new ServiceRowHolder();
        			h.service = sitem;
        			h.level = item;
        			h.nameView =(TextView) desc.findViewById(R.id.tvName);
        			h.descriptionView = (TextView) desc.findViewById(R.id.tvDescr);
        			h.costView =(TextView)  desc.findViewById(R.id.tvCost);
        			h.firstIcon = (ImageView) desc.findViewById(R.id.ivAS1);
        			h.secondIcon = (ImageView) desc.findViewById(R.id.ivAS2);
        			h.thirdIcon = (ImageView) desc.findViewById(R.id.ivAS3);

        			AddServicePreferences ps = null;
        			if(serviceLevelPreferences!=null) {
        				Map<String, AddServicePreferences> psAll = serviceLevelPreferences.getAddServices();
        				if(psAll!=null) {
        					// No break, so if several saved entries share the acronym the last one
        					// visited wins.
        					for(AddServicePreferences as : psAll.values()) {
        						if(as.getAcronym().equals(sitem.acronym)) {
        							ps=as;
        						}
        					}
        				}
        			}

        			// Initial count: saved state if present, else 1 for default-on services and 0
        			// for the rest; the result is written to the order at once.
        			h.count = ps!=null ? ps.getState() : h.service.isDefaultOn() ? 1 : 0;
    				takeOrder.setServiceCount(sitem.acronym, h.count);
    				onEvent(h);
        			desc.setTag(h);
        			desc.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View view) {
        					ServiceRowHolder h = (ServiceRowHolder) view.getTag();
        					// Tap rule: 0 becomes 1; a multi-count service steps 1, 2, 3 and wraps
        					// to 0; any other non-required service goes back to 0.
        					if(h.count==0) {
        						h.count=1;
        					} else if(h.service.isHidden()){
        						h.count++;
        						if(h.count==4) h.count=0;
        					} else if(h.service.required == 0) {
        						h.count=0;
        					}
        					// Searches the row's own level for the service; the row and order
        					// update only inside the match, which exists because the row was built
        					// from that list.
        					PsgrServiceLevel svcl = h.level;
        					for(AddService s : svcl.getAddServiceList()) {
        						if(s.acronym.equals(h.service.acronym)) {
    		    					// A count equal to the default drops the saved entry, any
    		    					// other count is saved. Example: a default-off service tapped
    		    					// to 1 is saved with 1; tapped back to 0 it is removed.
    		    					if(isSelected(s.isDefaultOn(), h.count))
    		    						getPreferences().removeServiceFromLevel(countryId, cityId, svcl.getId(), s.acronym);
    		    					else
            							getPreferences().addServiceToLevel(countryId, cityId, svcl.getId(), h.service.acronym, h.count);
    		    	        		onEvent(h);
    		    					getTakeOrder().setServiceCount(h.service.acronym, h.count);
    		    					break;
    		    				}
    		    			}
        				}
        				
        				// True when count c matches default d: 1 for a default-on service, 0 for a
        				// default-off one.
        				private boolean isSelected(boolean d, int c) {
            		    	return d?c==1:c==0;
    					}
        			});
        			tariffDescriptionContainer.addView(desc);
           			if(cnt<opt_cnt)
           				tariffDescriptionContainer.addView(inflater.inflate(R.layout.block_segment_separator, servLevelSelector, false));
        		}

        	}
        }
	}

	private PreferencesUtils getPreferences() {
		return App.instance.preferences;
	}


	/**
	 * Redraws one service row from its holder's count. The price is multiplied by the count only
	 * when the count is above 1, so a count of 0 still shows the base price, only in the muted
	 * colour. Multi-count services show three icons lit by thresholds: first at count above 0,
	 * second above 1, third above 2; other services show only the first.
	 */
	private void onEvent(ServiceRowHolder h) {
		h.nameView.setText(h.service.getServiceName().toUpperCase());
		double sum = h.service.cost;
		if(h.count>1) sum *= h.count;
		h.costView.setText(CostFormatter.formatSigned(getSession().getLocale().getCountryCode(), sum, true));
		h.costView.setTextColor(h.count>0 ? 0xfff8ba34 : 0xff909090);
		if(h.service.isHidden()) {
			h.secondIcon.setVisibility(View.VISIBLE);
			h.thirdIcon.setVisibility(View.VISIBLE);
			h.secondIcon.setImageResource(h.service.getIcon(h.count>1 ? 1 : 0));
			h.thirdIcon.setImageResource(h.service.getIcon(h.count>2 ? 1 : 0));
		}
		else {
			h.secondIcon.setVisibility(View.GONE);
			h.thirdIcon.setVisibility(View.GONE);
		}
		h.firstIcon.setImageResource(h.service.getIcon(h.count>0 ? 1 : 0));

		// Per-unit extras are scaled the same way: counts 0 and 1 use the base rate, 2 and 3
		// multiply it.
		double distSum = h.service.costPerDistUnit * (h.count < 2 ? 1 : h.count);
		double minSum = h.service.costPerMin * (h.count < 2 ? 1 : h.count);
		double minDectimeSum = h.service.costPerMinDowntime * (h.count < 2 ? 1 : h.count);

		// Whole amounts are formatted with 0 decimals, others with 1; zero or negative amounts
		// give null and drop their part from the description.
		String str_distUnit = distSum > 0 ? CostFormatter.formatWithCurrency(getSession().getLocale().getCountryCode(), distSum, ((long)distSum)==distSum ? 0 : 1).toUpperCase() : null;
		String str_timeUnit = minSum > 0 ? CostFormatter.formatWithCurrency(getSession().getLocale().getCountryCode(), minSum, ((long)minSum)==minSum ? 0 : 1).toUpperCase() : null;
		String str_timeDowntimeUnit = minDectimeSum > 0 ? CostFormatter.formatWithCurrency(getSession().getLocale().getCountryCode(), minDectimeSum, ((long)minDectimeSum)==minDectimeSum ? 0 : 1).toUpperCase() : null;

		String desc = "";
		// Start and end offsets of the "+amount" part of each segment, kept so only those parts
		// get highlighted; -1 marks a missing segment.
		int ds1 = -1, ds2=-1, de1 = -1, de2 = -1, dw1 = -1, dw2 = -1;
		if(str_distUnit!=null) {
			ds1=0;
			// The span covers the plus sign and the amount. Example: an amount text of 4
			// characters spans 0 to 5, and the following "/unit " text stays uncoloured.
			ds2=str_distUnit.length()+1;
			desc += "+"+str_distUnit+"/"+getStringRes(R.string.order_addservice_km)+" ";
		}
		if(str_timeUnit!=null) {
			// Later segments start at the current description length; with a first segment of 10
			// characters and a 4-character amount, this span runs from 10 to 15.
			de1=desc.length();
			de2=desc.length() + 1 + str_timeUnit.length();
			desc += "+"+str_timeUnit+"/"+getStringRes(R.string.order_addservice_min)+" ";
		}

		if(str_timeDowntimeUnit!=null) {
			dw1 = desc.length();
			dw2 = desc.length() + 1 + str_timeDowntimeUnit.length();
			desc += "+"+str_timeDowntimeUnit+"/"+getStringRes(R.string.order_addservice_waiting);
		}

		if(desc.length()>0) {
			SpannableString ss = new SpannableString(desc);
			// Highlighting only applies when the service is on; at count 0 the whole description
			// keeps the default text colour.
			if(h.count>0) {
				if(ds1>=0) ss.setSpan(new ForegroundColorSpan(0xfff8ba34), ds1, ds2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if(de1>=0) ss.setSpan(new ForegroundColorSpan(0xfff8ba34), de1, de2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if(dw1>=0) ss.setSpan(new ForegroundColorSpan(0xfff8ba34), dw1, dw2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			h.descriptionView.setText(ss);
			h.descriptionView.setVisibility(View.VISIBLE);
		} else {
			h.descriptionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Per-row state stored as the row view's tag, so click handlers read and change the current
	 * count and rebuild the row through onEvent; level is the service level the row was built for.
	 */
	static class ServiceRowHolder {
		AddService service;
		PsgrServiceLevel level;
		int count;
		TextView nameView;
		TextView descriptionView;
		TextView costView;
		ImageView firstIcon;
		ImageView secondIcon;
		ImageView thirdIcon;
	}

	private void showDiscountDialog() {

		PsgrSessionParam sessionParam = getSession().getSessionParam();
		PsgrLocale locale = getSession().getLocale();

		ArrayList<Double> list = sessionParam.getTransferSums();

		// Keeps child 0 and drops only the rows added by an earlier open, so sums are not listed
		// twice.
		if (discountsArea.getChildCount() > 1) {
			discountsArea.removeViews(1, discountsArea.getChildCount() - 1);
		}

		View view = null;
		for (int i = 0; i < list.size(); ++i) {
			final Double sum = list.get(i);
			// Inflated without a parent, so layout params come from addView's defaults, not the
			// row's XML root.
			view = LayoutInflater.from(getAct()).inflate(R.layout.ad_contractor_row, null);
			TextView buttonTextView = (TextView) view.findViewById(R.id.ad_contractor_row_name);
			buttonTextView.setText(CostFormatter.formatNumber(locale.getCountryCode().trim(), sum.doubleValue()));

			// Padding is saved before and restored after setBackgroundResource, because setting a
			// background can replace the view's padding with the drawable's.
			int paddingBottom = buttonTextView.getPaddingBottom();
			int paddingTop = buttonTextView.getPaddingTop();
			int paddingRight = buttonTextView.getPaddingRight();
			int paddingLeft = buttonTextView.getPaddingLeft();

			// The last row gets the bottom segment background, the rest the middle one.
			if(i==list.size()-1) {
				buttonTextView.setBackgroundResource(R.drawable.st_segmented_button_bottom);
			} else {
				buttonTextView.setBackgroundResource(R.drawable.st_segmented_button_middle);
			}
			buttonTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			buttonTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The chosen transfer sum becomes the order's used bonuses; the row
							// then shows it and the overlay closes.
							OrderParamsFragment.this.getTakeOrder().setUsedBonuses(sum.doubleValue());
							refreshDiscount();
							hideDiscountDialog();
						}
			});
			discountsArea.addView(view, discountsArea.getChildCount());
		}

		discountDialog.setVisibility(View.VISIBLE);
	}


	private void hideDiscountDialog() {
		discountDialog.setVisibility(View.GONE);
	}

	private void showContractorDialog() {
		// Same clearing rule as the discount dialog: child 0 stays, earlier contractor rows go.
		if (contractorsArea.getChildCount() > 1) {
			contractorsArea.removeViews(1, contractorsArea.getChildCount() - 1);
		}

		View view = null;
		final ArrayList<PsgrContractor> list = getSession().getContractors();
		for (int i = 0; i < list.size(); ++i) {
			final PsgrContractor tosl = list.get(i);
			view = LayoutInflater.from(getAct()).inflate(R.layout.ad_contractor_row, null);
			TextView buttonTextView = (TextView) view.findViewById(R.id.ad_contractor_row_name);
			buttonTextView.setText(tosl.getName());

			int paddingBottom = buttonTextView.getPaddingBottom();
			int paddingTop = buttonTextView.getPaddingTop();
			int paddingRight = buttonTextView.getPaddingRight();
			int paddingLeft = buttonTextView.getPaddingLeft();

			if(i==list.size()-1) {
				buttonTextView.setBackgroundResource(R.drawable.st_segmented_button_bottom);
			} else {
				buttonTextView.setBackgroundResource(R.drawable.st_segmented_button_middle);
			}
			buttonTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			buttonTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Picking a contractor goes through resetPaymentChoice, which also
							// clears any bonuses on the order.
							getTakeOrder().setContractId(tosl.getId());
							resetPaymentChoice();
							hideContractorDialog();
						}
			});
			contractorsArea.addView(view, contractorsArea.getChildCount());
		}
		contractorDialog.setVisibility(View.VISIBLE);
	}

	private void hideContractorDialog() {
		contractorDialog.setVisibility(View.GONE);
	}

	@Override
	public String getScreenName() {
		// Names this screen to the base class; the two strings differ, one being the screen name
		// and the other the log name.
		return "FCreateOrderParams";
	}

	@Override
	protected String getLogName() {
		return "CreateOrderParamsFragment";
	}
}
