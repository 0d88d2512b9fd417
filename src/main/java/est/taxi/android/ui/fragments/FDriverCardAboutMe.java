/*
 * Shows the driver's profile card, with name, email, a phone line that depends on the account
 * status, the avatar, and either an add-card frame or the default saved payment card. onCreateView
 * binds the views and fonts first, and only then fills them through updateProfileInfo, loadAvatar
 * and setDefaultCreditCard. onResume calls the same three again, so the data is read again each
 * time the fragment resumes. Touching the add-card frame asks the auth client for a binding URL
 * and opens the add-card screen. Tapping the main part or the default-card frame calls the
 * activity's loadCardsAndShow instead.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.Inner.model.APIError;
import app.auth.Responses.CreditCard;
import est.auth.callback.CardListCallback;
import est.auth.callback.ErrorMessageCallback;
import est.gui.controls.CirclePointer;
import est.gui.controls.LetterSpacingTextView;
import est.gui.controls.RoundImageButton;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.log.Logger;
import est.taxi.android.ui.AvatarImageLoader.LoadCallback;
import est.taxi.android.utils.fonts.FontStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FDriverCardAboutMe extends BaseSearchFragment {

  /**
   * The arguments bundle is empty; the fragment reads nothing from it.
   */
  public static FDriverCardAboutMe newInstance() {
    Bundle args = new Bundle();
    FDriverCardAboutMe f = new FDriverCardAboutMe();
    f.setArguments(args);
    return f;
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

  private FrameLayout driverNameFrame;
  private TextView driverNameView;
  private TextView phoneNumberView;
  private TextView emailView;
  private ImageView avatarView;
  private RoundImageButton avatarButton;
  private ImageView ellipsizeShadow;

  private boolean showVkIcon = false;
  private boolean showFbIcon = false;

  /**
   * Tag passed to Logger when setDefaultCreditCard finds its views unbound.
   */
  private String logTag = "FDriverCardAboutMe";

  public enum PaySystem {
    Visa, Maestro, MasterCard, JCB, UnionPay, Discover, AmericanExpress, Mir
  }

  private ImageView cardLogo;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.f_drivercard_about_me, container, false);

    // The regular face is used for almost every label; the light face is used only for the
    // default-card title.
    Typeface tfR = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
    Typeface tfL = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);

    // These optional labels are null-checked. The views bound further down are used without
    // checks, so the layout must contain them.
    TextView tvAddCard = (TextView) root.findViewById(R.id.tvAddCard);
    if (tvAddCard != null)
      tvAddCard.setTypeface(tfR);

    TextView tvAddCardTip1 = (TextView) root.findViewById(R.id.tvAddCardTip1);
    if (tvAddCardTip1 != null)
      tvAddCardTip1.setTypeface(tfR);

    TextView tvAddCardTip2 = (TextView) root.findViewById(R.id.tvAddCardTip2);
    if (tvAddCardTip2 != null)
      tvAddCardTip2.setTypeface(tfR);

    TextView tvBankName = (TextView) root.findViewById(R.id.tvBankName);
    if (tvBankName != null)
      tvBankName.setTypeface(tfR);

    TextView tvOwnerNameTitle = (TextView) root.findViewById(R.id.tvOwnerNameTitle);
    if (tvOwnerNameTitle != null)
      tvOwnerNameTitle.setTypeface(tfR);

    TextView tvExpirationTime = (TextView) root.findViewById(R.id.tvExpirationTime);
    if (tvExpirationTime != null)
      tvExpirationTime.setTypeface(tfR);

    TextView tvExpirationTimeTitle = (TextView) root.findViewById(R.id.tvExpirationTimeTitle);
    if (tvExpirationTimeTitle != null)
      tvExpirationTimeTitle.setTypeface(tfR);

    LetterSpacingTextView lstvCardNumber = (LetterSpacingTextView) root.findViewById(R.id.lstvCardNumber);
    if (lstvCardNumber != null)
      lstvCardNumber.setTypeface(tfR);

    LinearLayout llMainPart = (LinearLayout)root.findViewById(R.id.llMainPart);
    // Does the same as tapping the default-card frame: both call loadCardsAndShow(false, false).
    llMainPart.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getAct().loadCardsAndShow(false, false);
      }
    });

      defaultCreditCardFrame = (FrameLayout) root.findViewById(R.id.afl_default_credit_cart);
      defaultCreditCardFrame.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              getAct().loadCardsAndShow(false, false);
          }
      });
      defaultCreditCardTitle = (TextView) root.findViewById(R.id.txvDefaultCreditCard);
      defaultCreditCardTitle.setTypeface(tfL);

      defaultCardNumber = (LetterSpacingTextView) root.findViewById(R.id.lstvDefaultCreditCardNumber);
      defaultCardNumber.setTypeface(tfR);

      defaultCardHolderName = (TextView) root.findViewById(R.id.txvDefaultCardHolderName);
      defaultCardHolderName.setTypeface(tfR);

      defaultCardExpiration = (TextView) root.findViewById(R.id.txvDefaultCardExpirationDate);
      defaultCardExpiration.setTypeface(tfR);


    driverNameFrame = (FrameLayout) root.findViewById(R.id.driverNameFrame);
    driverNameView = (TextView) root.findViewById(R.id.tvDriverName);
    driverNameView.setTypeface(tfR);

    phoneNumberView = (TextView) root.findViewById(R.id.tvPhoneNumber);
    phoneNumberView.setTypeface(tfR);

    emailView = (TextView) root.findViewById(R.id.tvEMail);
    emailView.setTypeface(tfR);

    emptyCreditCard = (LinearLayout)root.findViewById(R.id.llCreditCard_empty);
    filledCreditCard = (LinearLayout)root.findViewById(R.id.llCreditCard_filled);

    avatarView = (ImageView) root.findViewById(R.id.ivAvatar);
    avatarButton = (RoundImageButton) root.findViewById(R.id.ribAvatar);

    cardLogo = (ImageView)root.findViewById(R.id.ivCardLogo);

    ellipsizeShadow = (ImageView) root.findViewById(R.id.ivEllipsizeShadow);
    // Needs avatarView and avatarButton, which are bound just above.
    loadAvatar();

    vkIcon = (ImageView) root.findViewById(R.id.iconVK);
    fbIcon = (ImageView) root.findViewById(R.id.iconFB);
    okIcon = (ImageView) root.findViewById(R.id.iconOK);
    gpIcon = (ImageView) root.findViewById(R.id.iconGP);

    // Posting delays this until after layout. Before layout, driverNameFrame.getHeight() is still
    // 0, so the shadow would get no height.
    driverNameView.post(new Runnable() {
      @Override
      public void run() {
        ellipsizeShadow.setMinimumHeight(driverNameFrame.getHeight());
      }
    });
    // The empty and filled card layouts sit inside this frame. setDefaultCreditCard toggles it
    // against defaultCreditCardFrame.
    creditCardFrame = (FrameLayout)root.findViewById(R.id.flCreditCard);

      // A hand-made tap detector: it shows the pressed state while the finger stays over the frame
      // and treats a short release as a request to bind a new card.
      creditCardFrame.setOnTouchListener(new View.OnTouchListener() {
          // Largest movement, in the event's pixel units, on each axis that still counts as a tap.
          private int touchSlop = 200;
          private float downX, downY;
          private Rect downRect;

          @Override
          public boolean onTouch(View v, MotionEvent event) {
              switch (event.getAction()) {
                  // Stores the frame's bounds in parent coordinates and the touch point relative
                  // to the view, then shows the pressed state.
                  case MotionEvent.ACTION_DOWN:
                      // ДЕЙСТВИЕ НАЖАТИЯ
                      downRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                      downX = event.getX();
                      downY = event.getY();
                      creditCardFrame.setPressed(true);
                      break;
                  case MotionEvent.ACTION_MOVE:
                      // Adding getLeft()/getTop() turns the view-relative point into parent
                      // coordinates so it can be compared with downRect. Leaving the rectangle
                      // clears the pressed state.
                      if (!downRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                          creditCardFrame.setPressed(false);
                      }
                      break;
                  case MotionEvent.ACTION_CANCEL:
                      if (!downRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                          creditCardFrame.setPressed(false);
                      }
                      break;
                  case MotionEvent.ACTION_UP: {
                      // ДЕЙСТВИЕ ОТПУСКАНИЯ
                      float upX = event.getX();
                      float upY = event.getY();
                      creditCardFrame.setPressed(false);
                      // Only the distance between down and up is checked. For example, down at
                      // (10,10) and up at (150,250) gives dy 240, which is over 200, so nothing is
                      // requested.
                      if (isWithinSlop(downX, upX, downY, upY)) {
                          // On success the callback receives the payment URL, which is passed to
                          // the add-card screen along with this screen as the one to return to.
                          App.instance.getAuthClient().bindCreditCard(new ErrorMessageCallback() {
                              @Override
                              public void onSuccess(String paymentUrl) {
                                  getAct().showAddCard(paymentUrl, FAddCard.PreviousScreen.DRIVER_CARD);
                              }

                              @Override
                              public void onError(APIError error) {
                                  showError(error, "Ошибка добавления кредитной карты");
                              }
                          });
                      }
                      break;
                  }
              }
              // Every event is consumed, so this listener alone decides what a touch on the frame
              // does. The view's own click handling never runs.
              return true;
          }

          private boolean isWithinSlop(float startX, float endX, float startY, float endY) {
              float dx = Math.abs(startX - endX);
              float dy = Math.abs(startY - endY);
              // The bounds are inclusive: a move of exactly 200 on an axis still counts as a tap.
              return dx <= ((float) this.touchSlop) && dy <= ((float) this.touchSlop);
          }
      });

      // These run last because all three write into views bound above.
      updateProfileInfo();
      loadAvatar();
      setDefaultCreditCard();

      return root;
  }

  /**
   * Shows the default saved card in place of the add-card frame when one exists. It returns early
   * if called before the views are bound.
   */
  private void setDefaultCreditCard() {
      if (creditCardFrame == null ||
          defaultCreditCardFrame == null ||
          defaultCardExpiration == null ||
          defaultCardNumber == null) {
          Logger.debug(logTag, "setDefaultCreditCardIfItExists: ");
          return;
      }


        // The result arrives in a callback, so the views change only after the request completes.
        App.instance.getAuthClient().fetchCreditCards(new CardListCallback() {
            @Override
            public void onCards(ArrayList<CreditCard> cards) {
                if (cards != null && cards.size() > 0) {

                    // Each card marked default rewrites the same views, so if several are marked,
                    // the last one wins. A non-empty list with no default card leaves both frames'
                    // visibility as it was.
                    for (CreditCard cc : cards) {
                        if (cc.isDefault()) {
                            creditCardFrame.setVisibility(View.INVISIBLE);
                            defaultCreditCardFrame.setVisibility(View.VISIBLE);

                            defaultCardExpiration.setText(formatExpirationDate(cc.getExpiryDate()));
                            defaultCardNumber.setText(formatCardNumber(cc.getMaskedPan()));
                            defaultCardNumber.setLetterSpacing(9);
                        }
                    }
                } else {
                    // A null or empty list shows the add-card frame and hides the default-card
                    // frame.
                    creditCardFrame.setVisibility(View.VISIBLE);
                    defaultCreditCardFrame.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onError(APIError error) {
                // On failure, neither frame's visibility is changed.
                showMessage("Ошибка загрузки кредитных карт");
            }
        });
  }

    /**
     * Pads a masked number to 16 characters and groups it in fours. The input must not be null.
     * For example, "5321**1234" (10 characters) gets six stars added at its last '*', which gives
     * "5321" plus eight stars plus "1234", formatted as "5321 **** **** 1234".
     */
    private String formatCardNumber(String number) {

        String formatted = "";

        if (number.length() < 16) {

            int diff = 16 - number.length(); // Количество недостающих символов
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < diff; i++) {
                stringBuilder.append("*");
            }

            // If a short number contains no '*', nothing is inserted. The length stays under 16,
            // so the method returns "".
            int position = number.lastIndexOf("*");
            if (position >= 0) {
                number = number.substring(0, position) + stringBuilder + number.substring(position, number.length());
                formatted = number.substring(0, 4) + " " + number.substring(4, 8) + " " + number.substring(8, 12) + " " + number.substring(12, 16);
            }

        }
        // After padding, this branch also runs and produces the same grouping again.
        if (number.length() == 16)
            formatted = number.substring(0, 4) + " " + number.substring(4, 8) + " " + number.substring(8, 12) + " " + number.substring(12, 16);

        // Characters past the sixteenth become a fifth group; for example, 19 digits end as "...
        // 3456 789".
        if (number.length() > 16)
            formatted = number.substring(0, 4) + " " + number.substring(4, 8) + " " + number.substring(8, 12) + " " + number.substring(12, 16) + " " + number.substring(16, number.length());

        return formatted;
    }

    /**
     * Формирование даты окончания действия кредитной карты
     */
    private String formatExpirationDate(String expirationDate) {

        // A null input, or one that fails to parse, returns "".
        String formatted = "";
        if (expirationDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date cardExpDate = sdf.parse(expirationDate);

                // Date.getYear() counts from 1900 and getMonth() from zero, hence the offsets. A
                // four-digit year keeps only its last two digits.
                String expYear = (cardExpDate.getYear() + 1900) + "";
                if (expYear.length() == 4)
                    expYear = expYear.substring(2, 4);

                // The month has no leading zero: month 07 in the input gives "7/" followed by the
                // two-digit year.
                formatted = (cardExpDate.getMonth() + 1) + "/" + expYear;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return formatted;
    }

  @Override
  public void onResume() {
    super.onResume();


    // Card, profile and avatar are all read again on every resume.
    setDefaultCreditCard();
    updateProfileInfo();
    loadAvatar();

    // For status values below 6, the circle pointer animation is started.
    if (App.instance.getAuthClient().getStatus() < 6)
      showCirclePointer();
  }

  private void showCirclePointer() {
    View view = getView();
    if (view != null) {
      // The layout must contain R.id.circlePointer; the cast result is used without a null check.
      CirclePointer cp = (CirclePointer) view.findViewById(R.id.circlePointer);
      cp.setActivity(getAct());
      cp.start();
    }
  }

  void loadAvatar() {
    // When the activity reports isFinishingPlaceholder, the plain avatar view gets a fixed globe
    // background.
    if (getAct().isFinishingPlaceholder()) {
      avatarView.setBackgroundResource(R.drawable.sidemenu_avatar_globus);
    }
    // Below status 3, the avatar views are left as they are.
    if (App.instance.getAuthClient().getStatus() >= 3) {
      // With no profile picture tag, the plain avatar view is shown even before the load attempt.
      if (App.instance.getAuthClient().getPersonInfo().getProfilePictureTag() == null) // Проверка наличия аватара
        avatarView.setVisibility(View.VISIBLE);
      if (App.instance.getAuthClient().getStatus() >= 3) {
        // A successful load shows the round button. A failed load shows the plain view and hides
        // the button.
        App.instance.getImageLoader().loadCurrentAvatar(avatarButton, null, new LoadCallback() {
          @Override
          public void onLoaded() {
            avatarButton.setVisibility(View.VISIBLE);
          }

          @Override
          public void onFailed() {
            avatarView.setVisibility(View.VISIBLE);
            avatarButton.setVisibility(View.INVISIBLE);
          }
        });
      }
    }
  }

  /**
   * The add-card frame; its visibility is the opposite of defaultCreditCardFrame's.
   */
  private FrameLayout creditCardFrame;
  private LinearLayout emptyCreditCard;
  private LinearLayout filledCreditCard;

  // Default card
  private FrameLayout defaultCreditCardFrame;
  private TextView defaultCreditCardTitle;
  private LetterSpacingTextView defaultCardNumber;
  private TextView defaultCardHolderName;
  private TextView defaultCardExpiration;

  private ImageView vkIcon;
  private ImageView fbIcon;
  private ImageView okIcon;
  private ImageView gpIcon;

  /**
   * Fills name, email and phone from the auth client. getFullName() must not return null, since
   * equals is called on its result.
   */
  void updateProfileInfo() {

    String userName = App.instance.getAuthClient().getFullName();
    if (userName.equals(""))
      userName = "Имя Фамилия";

    updateNameView(userName, driverNameView);
    emailView.setText(App.instance.getAuthClient().getEmail());

    // Status 3 shows a no-phone message, and statuses 4, 6 and 7 show the phone. Any other status
    // leaves the previous text in place.
    switch (App.instance.getAuthClient().getStatus()) {
      case 3: phoneNumberView.setText("Нет номера телефона"); break;
      case 4: phoneNumberView.setText(App.instance.getAuthClient().getPhone(true)); break;
      case 6: phoneNumberView.setText(App.instance.getAuthClient().getPhone(true)); break;
      case 7: phoneNumberView.setText(App.instance.getAuthClient().getPhone(true)); break;
    }
  }

  /**
   * Posted so that the name view has been measured before the overflow check. The check and
   * setText always use driverNameView; txt only decides which view the post goes to.
   */
  private void updateNameView(final String name, final TextView txt) {
    (txt).post(new Runnable() {
      @Override
      public void run() {
        if (isTextOverflowing(driverNameView, name)) {
          ellipsizeShadow.setVisibility(View.VISIBLE);
        } else {
          ellipsizeShadow.setVisibility(View.INVISIBLE);
        }
        driverNameView.setText(name);
      }
    });
  }

  /**
   * A width equal to the view's width counts as overflowing. Before measurement,
   * getMeasuredWidth() is 0, so any text returns true.
   */
  private boolean isTextOverflowing(TextView txt, String text) {
    float textWidth = txt.getPaint().measureText(text);
    if (textWidth < txt.getMeasuredWidth()) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public String getScreenName() {
    // Fixed screen identifier, independent of the class name at runtime.
    return "FDriverCardAboutMe";
  }

}
