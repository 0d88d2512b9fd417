/*
 * The two page callbacks share the progress field. onPageStarted creates a cancelable,
 * indeterminate dialog only when none is open, and onPageFinished dismisses and clears it, so one
 * dialog spans several starts before a finish.
 */
package est.taxi.android.utils.webview;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Opens links inside its WebView and shows a progress dialog while a page loads
public class LoadingWebViewClient extends WebViewClient {
    private final Context context;
    private ProgressDialog progress;

    public LoadingWebViewClient(Context context, WebView webView) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        // Returning true tells the WebView that this client handled the link, after loadUrl has
        // sent it to the same view.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A null context shows no dialog.
        if (progress == null && context != null) {
            progress = ProgressDialog.show(context, null, null, true, true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
