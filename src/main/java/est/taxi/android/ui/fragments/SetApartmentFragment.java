/*
 * Lets the passenger set the flat type, flat number, entrance and a comment for the order's pickup
 * address. The form is filled from that address when the view is created and written back only
 * when OK is tapped, which then opens the call-taxi screen. A type picker sits in an in-layout
 * container that is shown and hidden instead of a system dialog. One click listener routes taps
 * from every control. Type codes 11, 12 and 13 each map to a label string.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.PsgrAddr;

public class SetApartmentFragment extends BaseActionBarFragment {
    private TextView mStreetNameText;
    private View mAddressTitleArea;
    private LinearLayout mApartmentArea;
    private Button mOkButton;
    private TextView mApartmentTypeText;
    private EditText mAptNumberInput;
    private EditText mEntranceNumberInput;
    private EditText mCommentInput;
    /**
     * Has no reader.
     */
    private int initialType = -1;
    /**
     * Current type code. Any value other than 11, 12 or 13 is normalised to 11, both when loading
     * and in setApartmentType.
     */
    private int selectedType = 11;

    FrameLayout dialogContainer;
    private LinearLayout aptBackground;
    private LinearLayout apartmentOption;
    private RadioButton apartmentRadio;
    private LinearLayout houseArea;
    private RadioButton houseRadio;
    private LinearLayout officeArea;
    private RadioButton officeRadio;

    public static SetApartmentFragment newInstance() {
        return new SetApartmentFragment();
    }

    /**
     * Each tapped view is matched by identity against the stored fields. A tap on the title area
     * goes through onBackPressed, so it closes an open picker before leaving.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mAddressTitleArea) {
                onBackPressed();
            } else if (v == mApartmentArea) {
                showDialog();
            } else if (v == mOkButton) {
                // The form values are written only if a pickup address exists. Without one,
                // nothing is saved, but the call-taxi screen still opens.
                PsgrAddr addr = getTakeOrder().getFromAddress();
                if (addr != null) {
                    addr.setInfo(mCommentInput.getText().toString());
                    addr.setFlatType(selectedType);
                    addr.setFlat(mAptNumberInput.getText().toString());
                    addr.setPorch(mEntranceNumberInput.getText().toString());
                }
                getAct().showCallTaxi();
            } else if (v == aptBackground) {
                hideDialog();
            } else if (v == apartmentOption) {
                // Choosing an option updates the type and label and closes the picker. The radio
                // buttons are updated the next time the picker opens, not here.
                setApartmentType(11);
                hideDialog();
            } else if (v == houseArea) {
                setApartmentType(12);
                hideDialog();
            } else if (v == officeArea) {
                setApartmentType(13);
                hideDialog();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.inflateWithMenu(inflater, container, R.layout.fr_set_apartment);

        mStreetNameText = (TextView) v.findViewById(R.id.fr_set_apartment_street_name);
        mAddressTitleArea = v.findViewById(R.id.fr_set_apartment_address_title_area);
        mAddressTitleArea.setOnClickListener(clickListener);
        mApartmentArea = (LinearLayout) v.findViewById(R.id.fr_set_apartment_apartment_area);
        mApartmentArea.setOnClickListener(clickListener);

        mApartmentTypeText = (TextView) v.findViewById(R.id.fr_set_apartment_apartment_type);
        mAptNumberInput = (EditText) v.findViewById(R.id.fr_set_apartment_apt_number);
        mEntranceNumberInput = (EditText) v.findViewById(R.id.fr_set_apartment_entrance_number);
        mCommentInput = (EditText) v.findViewById(R.id.fr_set_apartment_comment);
        mOkButton = (Button) v.findViewById(R.id.fr_set_apartment_ok);
        mOkButton.setOnClickListener(clickListener);

        // With an address, the type and all three fields are copied from it, for example type 12
        // selects the short-house label. Without an address, every field is blanked and the type
        // stays 11.
        PsgrAddr addr = getTakeOrder().getFromAddress();
        if (addr != null) {
            mStreetNameText.setText(getTakeOrder().getFromAddress().getDisplayName());

            int t = addr.getFlatType();
            switch (t) {
                case 11:
                    selectedType = 11;
                    mApartmentTypeText.setText(R.string.set_apartment_apartment);
                    break;
                case 12:
                    selectedType = 12;
                    mApartmentTypeText.setText(R.string.set_apartment_house_short);
                    break;
                case 13:
                    selectedType = 13;
                    mApartmentTypeText.setText(R.string.set_apartment_office);
                    break;
                default:
                    selectedType = 11;
                    mApartmentTypeText.setText(R.string.set_apartment_apartment);
                    break;
            }
            mAptNumberInput.setText(addr.getFlat());
            mEntranceNumberInput.setText(addr.getPorch());
            mCommentInput.setText(addr.getInfo());
        } else {
            mStreetNameText.setText("");
            mAptNumberInput.setText("");
            mEntranceNumberInput.setText("");
            mCommentInput.setText("");
        }

        dialogContainer = (FrameLayout) v.findViewById(R.id.fr_dialog_container);
        aptBackground = (LinearLayout) v.findViewById(R.id.fr_dialog_apt_background);
        aptBackground.setOnClickListener(clickListener);
        apartmentOption = (LinearLayout) v.findViewById(R.id.fr_dialog_apt_apt_area);
        apartmentOption.setOnClickListener(clickListener);
        apartmentRadio = (RadioButton) v.findViewById(R.id.fr_dialog_apt_apt_radio);
        houseArea = (LinearLayout) v.findViewById(R.id.fr_dialog_apt_house_area);
        houseArea.setOnClickListener(clickListener);
        houseRadio = (RadioButton) v.findViewById(R.id.fr_dialog_apt_house_radio);
        officeArea = (LinearLayout) v.findViewById(R.id.fr_dialog_apt_office_area);
        officeArea.setOnClickListener(clickListener);
        officeRadio = (RadioButton) v.findViewById(R.id.fr_dialog_apt_office_radio);

        // Runs after the radio buttons are found, so they reflect the type loaded from the
        // address.
        updateRadioButtons();
        return v;
    }


    /**
     * Sets the label only; the radio buttons are not touched.
     */
    public void setApartmentType(int t) {
        switch (t) {
            case 11:
                selectedType = 11;
                mApartmentTypeText.setText(R.string.set_apartment_apartment);
                break;
            case 12:
                selectedType = 12;
                mApartmentTypeText.setText(R.string.set_apartment_house_short);
                break;
            case 13:
                selectedType = 13;
                mApartmentTypeText.setText(R.string.set_apartment_office);
                break;
            default:
                selectedType = 11;
                mApartmentTypeText.setText(R.string.set_apartment_apartment);
                break;
        }
    }

    private void updateRadioButtons() {
        apartmentRadio.setChecked(selectedType == 11);
        houseRadio.setChecked(selectedType == 12);
        officeRadio.setChecked(selectedType == 13);
    }

    void showDialog() {
        // The radio buttons are synced before the picker becomes visible, so they always match
        // selectedType when opened.
        updateRadioButtons();
        dialogContainer.setVisibility(View.VISIBLE);
    }

    void hideDialog() {
        dialogContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open picker and consumes the press. Only when the picker is hidden
        // does it fall through to the base handling.
        if (dialogContainer.getVisibility() == View.VISIBLE) {
            hideDialog();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public String getScreenName() {
        return "FCreateOrderApartment";
    }

    @Override
    protected String getLogName() {
        return "SetApartmentFragment";
    }
}
