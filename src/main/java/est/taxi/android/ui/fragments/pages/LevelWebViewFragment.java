/*
 * Loads a page into a WebView, using the link from the promo content of the app's current
 * activity; when that content or its link is null, the view stays blank.
 */
package est.taxi.android.ui.fragments.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.models.promo.DriverPromoContent;
import est.taxi.android.ui.fragments.BaseFragment;

/**
 * A referral level shown as the promo page of that level.
 */
public class LevelWebViewFragment extends BaseFragment {

    public static LevelWebViewFragment newInstance(int level) {
        LevelWebViewFragment f = new LevelWebViewFragment();
        Bundle args = new Bundle();
        args.putInt("level", level);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_level_web_view, container, false);
        WebView webView = (WebView) v.findViewById(R.id.webView);
        // With a plain WebViewClient set, links tapped inside the page open in this WebView
        // instead of being handed to a browser app.
        webView.setWebViewClient(new WebViewClient());
        DriverPromoContent promo = App.instance.getCurrentActivity().getPromoContent();
        if (promo != null && promo.getLink() != null) {
            webView.loadUrl(promo.getLink());
        }
        return v;
    }

    @Override
    public String getScreenName() {
        return "FLevelWebView";
    }
}
