/*
 * Shows a card-binding web form in a WebView and checks each navigation for an orderId query
 * parameter. Once one appears, it asks the auth client to finish the binding and closes the
 * screen; otherwise it loads the URL itself. newInstance stores the form URL and previous screen
 * as arguments, onCreateView reads them and configures the WebView, and onResume performs the
 * first load. A progress bar shows from creation until the page reports 100 percent or finishes.
 */
package est.taxi.android.ui.fragments;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.auth.Inner.model.APIError;
import est.auth.callback.SimpleErrorCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.utils.webview.LoadingWebViewClient;

public class FAddCard extends BaseSearchFragment {
    // берётся из аргументов фрагмента
	private String formUrl;

	private ProgressBar progressBar;
    private WebView webView;

	private PreviousScreen previousScreen;

    public enum PreviousScreen { DRIVER_CARD, DRIVER_CARD_EDIT, ACCOUNTS };

    /**
     * The bundle keys here must match those read in readArguments.
     */
    public static FAddCard newInstance(
            String formUrl, PreviousScreen previousScreen) {

        FAddCard fragment = new FAddCard();

        Bundle bundle = new Bundle();
        bundle.putString("form_url", formUrl);
        bundle.putSerializable("previous_screen", previousScreen);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        Bundle args = getArgs();

        // Without arguments formUrl stays null, and onResume then shows a message and closes the
        // screen.
        if (args != null) {
            formUrl = args.getString("form_url");
            previousScreen = (PreviousScreen) args.get("previous_screen");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_add_card, container, false);

        readArguments();

        FrameLayout sideBar = (FrameLayout) view
                .findViewById(R.id.sideMenuActionBarButton);
        sideBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getAct().removeFragment(FAddCard.this);
            }
        });

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webView);
        
        
        
        // устанавливаем до загрузки страницы
        webView.setBackgroundColor(getResources().getColor(R.color.color_transparent));
        // очищаем кеш
		webView.clearCache(true);
        
		
		/**
		 * Веб клиент который обрабатывает редирект
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // On API 16 to 19 the superclass handler is called first. Returning true in both
            // branches stops the WebView from navigating on its own, leaving handleRedirect to
            // load the page or finish the binding.
            webView.setWebViewClient(new LoadingWebViewClient(getAct(), webView) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    super.shouldOverrideUrlLoading(view, url);
                    handleRedirect(view, url);
                    return true;
                }
            });
		} else {
            // This override replaces ProgressWebViewClient's plain reload, while its
            // onPageFinished still hides the progress bar.
            webView.setWebViewClient(new ProgressWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    handleRedirect(view, url);
                    return true;
                }
            });
		}

        WebSettings setSettings = webView.getSettings();
		setSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // включаем java script
        setSettings.setJavaScriptEnabled(true);

        setSettings.setLoadWithOverviewMode(true);
        setSettings.setDomStorageEnabled(true);
        setSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Together with clearCache above, every load fetches the form afresh.
        setSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // включаем аппаратное ускорение
        if (Build.VERSION.SDK_INT >= 19)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		/**
		 * Для того чтобы при инициализации экрана сразу же показалась
		 * крутилка.
		 */
        progressBar.setVisibility(View.VISIBLE);

        /**
		 * Используетя для обработки изменения показателя процента загрузки страницы при редиректе.
		 * Если страница загрузилась на все 100%, а ProgressBar все еще виден, прячем его.
		 */
		webView.setWebChromeClient(new WebChromeClient(){
		   @Override
		   public void onProgressChanged(WebView view, int progress) {
			   // The bar becomes GONE here, while onPageFinished only makes it INVISIBLE, so
			   // whichever fires first decides whether it keeps its layout space.
			   if(progress == 100 && progressBar.getVisibility() == View.VISIBLE){
                   progressBar.setVisibility(View.GONE);
			   }
		   }
		});

        return view;
    }

	@Override
	public void onResume() {
		super.onResume();
        if (formUrl == null) {
            Toast.makeText(getContext(), "url == null", Toast.LENGTH_LONG).show();
            getAct().removeFragment(this);
        } else if (webView.getUrl() == null) {
            webView.loadUrl(formUrl);
        }
	}

    private void handleRedirect(WebView view, String url) {
        Uri parsedUri = Uri.parse(url);
        System.out.println("ADD CARD TRY REDIRECT TO " + url);
        String orderId = parsedUri.getQueryParameter("orderId");
        // A redirect whose query has orderId=7 triggers the binding call, while a missing or empty
        // orderId just continues navigation.
        if (orderId != null && !orderId.equals("")) {
            // Сначала следует получить order_id, потом уже сохранить карту.
            System.out.println("ADD CARD REDIRECTING TO " + url);
            App.instance.getAuthClient().finishCardBinding(orderId, new SimpleErrorCallback() {

                // Both callbacks close the screen, and the success toast is raised from onStart.
                @Override
                public void onStart() {
                    Toast.makeText(getAct(), "Карта успешно добавлена", Toast.LENGTH_SHORT).show();
                    closeScreen();
                }

                @Override
                public void onError(APIError error) {
                    showError(error);
                    closeScreen();
                }
            });

        } else {
            System.out.println("ADD CARD HAVE NO ORDER_ID");
            // Loading here is what actually follows links, since shouldOverrideUrlLoading returned
            // true.
            view.loadUrl(url);
        }
    }

    /**
     * Shared by both binding callbacks.
     */
    private void closeScreen() {
        getAct().removeFragment(FAddCard.this);
    }

	/**
	 * Consumes the back press after removing this fragment, so nothing else handles it.
	 */
	@Override
	public boolean onBackPressed() {
		getAct().removeFragment(FAddCard.this);
		return true;
	}

	@Override
	public String getScreenName() {
		return "FAddCard";
	}

	@Override
	public boolean isSideMenuEnabled() {
		return false;
	}

	@Override
	public boolean isBackAllowed() {
		return false;
	}

    class ProgressWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
