/*
 * Shows a prompt for one of three account states: not logged in, no phone number, or phone not
 * confirmed. newInstance stores the state as an int code in the arguments, and readArguments
 * decodes it when the view is created. bindViews then sets the title, the button label and one of
 * three icons, and wires the button to the activity's login, add-phone or confirm-phone screen.
 * Back presses are intercepted and do nothing.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.Responses.Country;
import est.auth.callback.CountrySelectCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.utils.fonts.FontStorage;

public class FMockContext extends BaseSearchFragment {
  TextView buttonText;

  FrameLayout buttonFrame;

  ImageView enterIcon;
  ImageView phoneIcon;
  ImageView confirmIcon;

  /**
   * Each state is stored in the arguments as its int code, because a Bundle here carries the value
   * with putInt.
   */
  public enum MOCK_TYPE {
    NOT_ENTERED(0),
    HAS_NO_PHONE(1),
    PHONE_IS_NOT_CONFIRMED(2);

    private final int code;

    private MOCK_TYPE(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    /**
     * Codes other than 0, 1 and 2 return null.
     */
    public static MOCK_TYPE fromCode(int code) {
      switch (code) {
        case 0: return NOT_ENTERED;
        case 1: return HAS_NO_PHONE;
        case 2: return PHONE_IS_NOT_CONFIRMED;
      }
      return null;
    }
  }

  private MOCK_TYPE mockType;

  /**
   * The state is stored under the key "type", which readArguments reads back.
   */
  public static FMockContext newInstance(MOCK_TYPE mockType) {
    FMockContext f = new FMockContext();
    Bundle args = new Bundle();
    args.putInt("type", mockType.getCode());
    f.setArguments(args);
    return f;
  }

  private void readArguments() {
    Bundle args = getArgs();
    if (args != null) {
      // A missing "type" key falls back to 0, which is NOT_ENTERED. Null arguments leave mockType
      // unset.
      mockType = MOCK_TYPE.fromCode(args.getInt("type", 0));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.f_mock_context, container, false);
    // Must run before bindViews, which switches on mockType.
    readArguments();
    bindViews(root);
    return root;
  }

  private void bindViews(View root) {
    TextView tvTitle = (TextView) root.findViewById(R.id.mockTextTitle);
    buttonFrame = (FrameLayout) root.findViewById(R.id.mockButton);
    buttonText = (TextView) root.findViewById(R.id.mockButtonText);
    enterIcon = (ImageView)root.findViewById(R.id.ivEnter);
    phoneIcon = (ImageView)root.findViewById(R.id.ivPhone);
    confirmIcon = (ImageView)root.findViewById(R.id.ivConfirm);

    View.OnClickListener viewClickListener = null;
    // Switching on a null enum throws NullPointerException, so the fragment needs arguments
    // holding a valid code.
    switch (mockType) {
      case NOT_ENTERED:
        tvTitle.setText("Войдите для использования приложения");
        buttonText.setText("ВОЙТИ");
        enterIcon.setVisibility(View.VISIBLE);
        phoneIcon.setVisibility(View.INVISIBLE);
        confirmIcon.setVisibility(View.INVISIBLE);
        viewClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getAct().showEmailLogin();
          }
        };
        break;
      case HAS_NO_PHONE:
        tvTitle.setText("Укажите номер вашего мобильного телефона");
        buttonText.setText("УКАЗАТЬ НОМЕР ТЕЛЕФОНА");
        enterIcon.setVisibility(View.INVISIBLE);
        phoneIcon.setVisibility(View.VISIBLE);
        confirmIcon.setVisibility(View.INVISIBLE);
        viewClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getAct().showAddPhone((Country)null);
          }
        };
        break;
      case PHONE_IS_NOT_CONFIRMED:
        String phoneNumber = App.instance.getAuthClient().getPhone(true);
        // Replaced with "" so that string concatenation does not put "null" into the title.
        if (phoneNumber == null)
          phoneNumber = "";
        tvTitle.setText("Подтвердите номер телефона " + phoneNumber);
        buttonText.setText("ПОЛУЧИТЬ SMS КОД");
        enterIcon.setVisibility(View.INVISIBLE);
        phoneIcon.setVisibility(View.INVISIBLE);
        confirmIcon.setVisibility(View.VISIBLE);
        viewClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (App.instance.getAuthClient() != null) {
              // The country and number are looked up asynchronously. A result opens the
              // confirm-phone screen with them.
              App.instance.getAuthClient().getPhoneCountry(new CountrySelectCallback() {
                @Override
                public void onCountrySelected(Country country, String phoneNumber) {
                  getAct().showConfirmPhone(country, phoneNumber);
                }

                // onStart shows an error toast and returns the activity to its root fragment.
                @Override
                public void onStart() {
                  Toast.makeText(getAct(), "Ошибка определения номера для подтверждения", Toast.LENGTH_SHORT).show();
                  getAct().restoreRootFragment();
                }
              });
            }
          }
        };
        break;
    }

    // Each of the three cases sets a listener, so this is false only if the switch matched none.
    if (viewClickListener != null) {
      buttonFrame.setOnClickListener(viewClickListener);
    }

    // The title uses the light face and the button label uses the thin face.
    Typeface tfL = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
    Typeface tfT = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);
    tvTitle.setTypeface(tfL);
    buttonText.setTypeface(tfT);
  }


  @Override
  public String getScreenName() {
    return "FMockContext";
  }

  @Override
  public boolean onBackPressed() {
    // Запрещаем стандартный возврат назад
    return true;
  }
}
