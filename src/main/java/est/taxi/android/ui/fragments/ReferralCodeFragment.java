/*
 * Builds the referral screen. It reads a referral URL and a six-character code from the fragment
 * arguments and shows the code one character per cell. It also splits the URL into a site caption
 * and a two-part link whose second part is the code. Icons and buttons hand the URL to the
 * clipboard, the system share chooser, an SMS composer, an email chooser, a QR display on the
 * activity, or a specific messaging app picked by package name. Each messaging-app icon is wired
 * once, at view creation, according to whether its package is installed at that moment.
 */
package est.taxi.android.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.utils.FireBaseAnalyticsSender;

public class ReferralCodeFragment extends BaseSearchFragment {
    private TextView promoCode1;
    private TextView promoCode2;
    private TextView promoCode3;
    private TextView promoCode4;
    private TextView promoCode5;
    private TextView promoCode6;
    private LinearLayout promoCodeLayout;
    private FrameLayout promoCodeFrame;
    private TextView promoCodeGroupTitle;
    private TextView promoCodeSite;
    private TextView referralLinkTip;
    private TextView referralLinkPart1;
    private TextView referralLinkPart2;
    private ImageView smsIcon;
    private ImageView emailIcon;
    private ImageView qrCodeIcon;
    private ImageView facebookIcon;
    private ImageView viberIcon;
    private ImageView whatsappIcon;
    private ImageView telegramIcon;
    private LinearLayout copyButton;
    private ImageView shareIcon;
    /**
     * Both fields stay null when no arguments were set. Every handler below reads them at click
     * time, not when it is created.
     */
    private String refCodeUrl = null;
    private String refCode = null;
    private TableRow upperTableRow;

    /**
     * Stores the URL and code under the keys that readArguments reads back; either may be null.
     */
    public static ReferralCodeFragment newInstance(String refCodeURL, String refCode) {

        ReferralCodeFragment referralCodeFragment = new ReferralCodeFragment();

        Bundle args = new Bundle();
        args.putString("refcodeURL", refCodeURL);
        args.putString("refcode", refCode);
        referralCodeFragment.setArguments(args);

        return referralCodeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.f_referral_v2, container, false);
        // Must run before the display code at the end of this method and before any click, because
        // all of them branch on or pass along refCode and refCodeUrl.
        readArguments();

        promoCodeLayout = (LinearLayout) rootView.findViewById(R.id.llPromoCode);
        promoCodeFrame = (FrameLayout) rootView.findViewById(R.id.flPromoCode1);
        promoCode1 = (TextView) rootView.findViewById(R.id.txvPromoCode1);
        promoCode2 = (TextView) rootView.findViewById(R.id.txvPromoCode2);
        promoCode3 = (TextView) rootView.findViewById(R.id.txvPromoCode3);
        promoCode4 = (TextView) rootView.findViewById(R.id.txvPromoCode4);
        promoCode5 = (TextView) rootView.findViewById(R.id.txvPromoCode5);
        promoCode6 = (TextView) rootView.findViewById(R.id.txvPromoCode6);
        promoCodeGroupTitle = (TextView) rootView.findViewById(R.id.txvPromoCodeGroupTitle);
        promoCodeSite = (TextView) rootView.findViewById(R.id.txvPromoCodeSite);
        referralLinkTip = (TextView) rootView.findViewById(R.id.txvMyReferralLinkTip);
        referralLinkPart1 = (TextView) rootView.findViewById(R.id.tvReferralLinkPart1);
        referralLinkPart2 = (TextView) rootView.findViewById(R.id.tvReferralLinkPart2);
        smsIcon = (ImageView) rootView.findViewById(R.id.icon_send_sms);
        emailIcon = (ImageView) rootView.findViewById(R.id.icon_send_email);
        qrCodeIcon = (ImageView) rootView.findViewById(R.id.icon_show_qrCode);
        shareIcon = (ImageView) rootView.findViewById(R.id.icon_share_new);
        facebookIcon = (ImageView) rootView.findViewById(R.id.icon_facebook_app);
        viberIcon = (ImageView) rootView.findViewById(R.id.icon_viber_app);
        whatsappIcon = (ImageView) rootView.findViewById(R.id.icon_whatsapp_app);
        telegramIcon = (ImageView) rootView.findViewById(R.id.icon_telegram_app);
        copyButton = (LinearLayout) rootView.findViewById(R.id.llCopyButton);
        upperTableRow = (TableRow) rootView.findViewById(R.id.table_row_upper);
        // Runs on every layout pass of the tree. The height change is gated by lastWidth so it
        // happens once per listener, while the overlap check repeats on each pass.
        promoCodeFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Once the frame is measured, size the promo code block to a fixed aspect ratio
                if (lastWidth == 0) {
                    // A zero width means the frame has not been measured yet, so the listener
                    // waits for a later pass.
                    if (promoCodeFrame.getWidth() != 0) {
                        lastWidth = promoCodeFrame.getWidth();

                        ViewGroup.LayoutParams params = promoCodeLayout.getLayoutParams();
                        // Keeps the block at a 51:48 height-to-width ratio using integer math; for
                        // example, a 480 px wide frame gives 480 * 51 / 48 = 510 px.
                        params.height = lastWidth * 51 / 48;
                        promoCodeLayout.setLayoutParams(params);

                    }
                }


                // Hides the upper icon row whenever the checker reports it overlapping the link
                // tip. Nothing here makes the row visible again for this view.
                if(est.taxi.android.log.ViewOverlapChecker.areOverlapping(upperTableRow,referralLinkTip)){
                    upperTableRow.setVisibility(View.GONE);
                }

            }


            // Per-listener state; it stays zero until the first measured width is recorded.
            int lastWidth = 0;
        });

        Typeface fontTitle = getAct().getRegularFont();
        Typeface fontWords = getAct().getThinFont();

        promoCode1.setTypeface(fontWords);
        promoCode2.setTypeface(fontWords);
        promoCode3.setTypeface(fontWords);
        promoCode4.setTypeface(fontWords);
        promoCode5.setTypeface(fontWords);
        promoCode6.setTypeface(fontWords);

        referralLinkTip.setTypeface(fontTitle);

        promoCodeGroupTitle.setTypeface(fontTitle);
        promoCodeSite.setTypeface(fontWords);

        referralLinkPart1.setTypeface(fontTitle);
        referralLinkPart2.setTypeface(fontTitle);

        // Each icon is either greyed out with no click action or wired to share into that app,
        // depending on whether the app is installed at this moment.
        setupAppIcon(facebookIcon, FACEBOOK_APP);
        setupAppIcon(viberIcon, VIBER_APP);
        setupAppIcon(whatsappIcon, WHATSAPP_APP);
        setupAppIcon(telegramIcon, TELEGRAM_APP);

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a URL the click does nothing, and no toast is shown.
                if (refCodeUrl != null) {
                    copyToClipboard(getAct(), refCodeUrl);
                    Toast.makeText(getActivity(), "Ссылка скопирована в буфер обмена.", Toast.LENGTH_LONG).show();
                }
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReferralLink(refCodeUrl);
            }
        });

        smsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null number opens the composer with no recipient, so the user picks one.
                sendSms(null, refCodeUrl);
            }
        });

        emailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(null, "Приглашение в CityRide", "Ссылка для регистрации " + refCodeUrl);
            }
        });

        qrCodeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Part one holds the link without the code but keeps its trailing separator.
                // Dropping the last character therefore gives the bare host, e.g. "EXAMPLE.COM/"
                // becomes "EXAMPLE.COM".
                String shownLink = referralLinkPart1.getText().toString();
                shownLink = shownLink.substring(0, shownLink.length() - 1);
                getAct().showQrCode(shownLink, refCode, refCodeUrl);
            }
        });

        // The cells are filled only for a six-character code; see showPromoCode.
        if (refCode != null) {
            showPromoCode(refCode);
        }
        if (refCodeUrl != null && refCode != null) {
            String site = refCodeUrl.replace("http://", "").replace("https://", "");
            if (site.endsWith(refCode)) {
                site = site.substring(0, site.length() - 1 - refCode.length());
            }
            promoCodeSite.setText(site.toUpperCase());

            String link = refCodeUrl.replace("http://", "").replace("https://", "");
            if (link.startsWith("www.")) {
                link = link.substring(4);
            }
            if (link.endsWith(refCode)) {
                link = link.substring(0, link.length() - refCode.length());
            }
            referralLinkPart1.setText(link.toUpperCase());
            referralLinkPart2.setText(refCode);
        }

        return rootView;
    }

    /**
     * Logs the share event before showing the chooser, so the event is counted even if the user
     * then cancels.
     */
    private void shareReferralLink(String refCodeUrl) {
        App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.SHARE_REFCODE);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
        sendIntent.putExtra(Intent.EXTRA_TEXT, refCodeUrl);

        getAct().startActivity(Intent.createChooser(sendIntent, "Поделиться реферальной ссылкой"));
    }


    /**
     * Uses ACTION_SENDTO with an smsto URI so that only messaging handlers match. The text goes in
     * the "sms_body" extra, with null replaced by an empty string.
     */
    private void sendSms(String smsNumber, String smsText) {
        App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.SHARE_REFCODE);
        Uri smsToUri;
        if (smsNumber != null) {
            smsToUri = Uri.parse("smsto:" + smsNumber);
        } else {
            smsToUri = Uri.parse("smsto:");
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        if (smsText == null) {
            smsText = "";
        }
        intent.putExtra("sms_body", smsText);
        try {
            // Started from the fragment rather than the activity. A device with no SMS handler
            // lands in the catch and gets a short toast.
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getAct(), "There are no SMS clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmail(String emailAddress, String emailSubject, String emailText) {
        App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.SHARE_REFCODE);
        // The message/rfc822 type narrows the chooser to mail-capable apps. Recipients are set
        // only when an address is given, and a null subject or text becomes an empty string.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (emailAddress != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        }
        if (emailSubject == null) {
            emailSubject = "";
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        if (emailText == null) {
            emailText = "";
        }
        intent.putExtra(Intent.EXTRA_TEXT, emailText);
        try {
            getAct().startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getAct(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public String getScreenName() {
        return "FReferral";
    }





    /**
     * Leaves both fields null when the fragment was created without arguments; a missing key also
     * reads as null.
     */
    private void readArguments() {

        Bundle args = getArgs();
        if (args != null) {
            refCodeUrl = args.getString("refcodeURL");
            refCode = args.getString("refcode");
        }

    }

    /**
     * Any other length, including empty, leaves the six cells with whatever text the layout gives
     * them.
     */
    private void showPromoCode(String promoCode) {
        if (promoCode.length() == 6) {
            promoCode1.setText("" + promoCode.charAt(0));
            promoCode2.setText("" + promoCode.charAt(1));
            promoCode3.setText("" + promoCode.charAt(2));
            promoCode4.setText("" + promoCode.charAt(3));
            promoCode5.setText("" + promoCode.charAt(4));
            promoCode6.setText("" + promoCode.charAt(5));
        }
    }

    /**
     * The clip is set only when the clipboard service is available; the label is not what gets
     * pasted.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Relies on getPackageInfo throwing NameNotFoundException for a package that is not present on
     * the device.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getAct().getPackageManager();
        boolean isInstalled;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    private final static String FACEBOOK_APP = "com.facebook.orca";
    private final static String VIBER_APP = "com.viber.voip";
    private final static String TELEGRAM_APP = "org.telegram.messenger";
    private final static String WHATSAPP_APP = "com.whatsapp";


    /**
     * Checks installation again at click time, so an app removed after the icons were set up gets
     * a toast instead of an intent. The SHARE_LANDING event is logged only when the app is found.
     */
    private void shareToApp(String packName) {
        if (isAppInstalled(packName)) {
            App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.SHARE_LANDING);
            // Create the new Intent using the 'Send' action.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/*");
            // Targeting the package sends the text straight to that app, with no chooser.
            share.setPackage(packName);
            share.putExtra(Intent.EXTRA_TEXT, refCodeUrl);
            try {
                getAct().startActivity(share);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getAct(), "this app have not been installed.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getAct(), "this app have not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An installed app keeps its layout icon and gets a click handler. A missing one gets the
     * inactive drawable and has any listener cleared.
     */
    private void setupAppIcon(final ImageView appIcon, final String packageName) {
        if (!isAppInstalled(packageName)) {
            appIcon.setImageDrawable(getAppResources().getDrawable(getAppIconRes(packageName)));
            appIcon.setOnClickListener(null);
        } else {
            appIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToApp(packageName);
                }
            });
        }
    }

    /**
     * Maps the four known package names to their inactive icons; any other name falls back to the
     * empty image.
     */
    private int getAppIconRes(String packageName) {
        switch(packageName){
            case FACEBOOK_APP: return R.drawable.icon_facebook_app_inactive;
            case VIBER_APP: return R.drawable.icon_viber_app_inactive;
            case WHATSAPP_APP: return R.drawable.icon_whatsapp_app_inactive;
            case TELEGRAM_APP: return R.drawable.icon_telegram_app_inactive;
            default: return R.drawable.empty_image;
        }
    }


}
