/*
 * Loads a URL in a WebView, with two boolean arguments that control whether the action bar frame
 * is shown and whether JavaScript is on. Both flags are read with a default of true, so arguments
 * missing a key behave as a full page with scripts enabled.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import est.taxi.android.R;

/**
 * A web page in a WebView; inside a pager it goes without its action bar.
 */
public class WebPageFragment extends BaseSearchFragment {

    public static WebPageFragment newInstance(String url, boolean withActionBar, boolean javaScript) {
        WebPageFragment f = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("actionBar", withActionBar);
        args.putBoolean("javaScript", javaScript);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_web_page);
        Bundle args = getArgs();
        // GONE rather than INVISIBLE, so the frame takes no space and the WebView can use the
        // height.
        v.findViewById(R.id.actionBarFrame).setVisibility(args.getBoolean("actionBar", true) ? View.VISIBLE : View.GONE);
        WebView webView = (WebView) v.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(args.getBoolean("javaScript", true));
        // A plain WebViewClient makes links the user follows load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = args.getString("url");
        // With a null URL the WebView is left empty.
        if (url != null) {
            webView.loadUrl(url);
        }
        return v;
    }

    @Override
    public String getScreenName() {
        return "FWebPage";
    }
}
