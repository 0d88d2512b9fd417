/*
 * Builds a QR code bitmap from the referral URL passed in the arguments and shows it above the
 * link and code texts. newInstance stores three strings under fixed keys, and onCreateView reads
 * them back from getArgs. The static encode method turns a ZXing bit matrix into a black-and-white
 * bitmap, or returns null if encoding fails. Encoding runs synchronously while the view is
 * created.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import est.taxi.android.R;
import est.taxi.android.log.Logger;

/**
 * The referral link as a QR code, with the shown link and the referral code under it.
 */
public class QrCodeFragment extends BaseSearchFragment {

    /**
     * Requested width and height in pixels; QRCodeWriter scales the code's modules, quiet zone
     * included, to fill this square.
     */
    private static final int QR_SIZE = 512;

    /**
     * The keys written here must match the ones onCreateView reads; any of the three values may be
     * null.
     */
    public static QrCodeFragment newInstance(String shownLink, String refCode, String refCodeUrl) {
        QrCodeFragment f = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putString("shownLink", shownLink);
        args.putString("refCode", refCode);
        args.putString("refCodeUrl", refCodeUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_qr_code);
        Bundle args = getArgs();
        ((TextView) v.findViewById(R.id.tvLink)).setText(args.getString("shownLink"));
        ((TextView) v.findViewById(R.id.tvCode)).setText(args.getString("refCode"));
        String url = args.getString("refCodeUrl");
        // With no URL, or a failed encode, the ImageView keeps whatever the layout gives it and
        // the texts are still shown.
        if (url != null) {
            Bitmap qr = encode(url);
            if (qr != null) {
                ((ImageView) v.findViewById(R.id.ivQrCode)).setImageBitmap(qr);
            }
        }
        return v;
    }

    /**
     * Returns a width×height ARGB_8888 bitmap in which each set matrix cell becomes a black pixel
     * and each clear cell a white one, or null when the writer throws.
     */
    static Bitmap encode(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[m.getWidth() * m.getHeight()];
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    // The pixel array is row-major, so with width 512 the cell (x=3, y=2) goes to
                    // index 2*512+3 = 1027.
                    pixels[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // The failure is only logged; the caller must handle the null result.
            Logger.error("QrCodeFragment", "encode: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getScreenName() {
        return "FQrCode";
    }
}
