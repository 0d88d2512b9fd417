/*
 * Base for the app's screens: it gives fragments the current activity, app config, toast helpers,
 * the loader and the soft keyboard, plus empty hooks for subclasses. In onViewCreated it binds the
 * keyboard form from buildForm and attaches one shared pre-IME listener to every PreImeEditText in
 * the view tree. With that listener, back first hides a shown keyboard and only then navigates
 * back. Arguments given to setArguments are kept in a field that getArgs prefers over the
 * framework's copy.
 */
package est.taxi.android.ui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.auth.Inner.model.APIError;
import est.gui.controls.PreImeEditText;
import est.gui.focus.FocusHost;
import est.gui.overlay.KeyboardListener;
import est.gui.overlay.FormBuilder;
import est.gui.overlay.SoftKeyboard;
import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.socket_requests.PsgrTakeOrder;
import est.taxi.android.utils.ErrorReporter;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public abstract class BaseFragment extends Fragment implements FocusHost {
	
	public abstract String getScreenName();
	
	private Bundle savedArguments;
	
	/**
	 * Returns the copy kept by setArguments when one exists; otherwise it falls back to the
	 * framework's arguments.
	 */
	public Bundle getArgs() {
		if (savedArguments != null) {
			return savedArguments;
		} else {
			return getArguments();
		}
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		savedArguments = args;
	}
	
	public Act getAct() {
		return App.instance.getCurrentActivity();
	}
	
	public PsgrTakeOrder getTakeOrder() {
		return App.instance.config.getTakeOrder();
	}
	
	/**
	 * The task holds the fragment weakly, so logging never keeps it alive; if it is collected
	 * before the thread runs, nothing is logged.
	 */
	public void startScreenLog() {
		final Thread thread = new Thread(new FragmentLogTask(this));
		thread.start();
	}
	
	/**
	 * Name under which the screen is logged.
	 */
	protected String getLogName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * A subclass can return null from buildForm to skip binding; the pre-IME listeners are
	 * attached either way.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		KeyboardListener br = buildForm(new FormBuilder(getAct().getKeyboard()));
		if (br != null) {
			if (getAct() != null && getAct().getKeyboard() != null) {
				getAct().getKeyboard().bind(br);
			}
		}
		attachKeyListeners(view);
	}
	
	protected KeyboardListener buildForm(FormBuilder formBuilder) {
		return formBuilder.build();
	}
	
	public boolean isBackAllowed() {
		return true;
	}
	
	public boolean onBackPressed() {
		return false;
	}
	
	public boolean isSideMenuEnabled() {
		return true;
	}
	
	/**
	 * A root that isn't a ViewGroup gets no listeners. The single listener instance is created
	 * lazily and shared by every PreImeEditText found.
	 */
	private void attachKeyListeners(View view) {
		if (view instanceof ViewGroup) {
			final ViewGroup grp = (ViewGroup) view;
			final HashSet<EditText> list = collectEditTexts(grp);
			
			for (EditText editText: list) {
				if (editText instanceof PreImeEditText) {
					if (keyListener == null) {
						keyListener = new PreImeBackListener();
					}
					((PreImeEditText)editText).addPreImeListener(keyListener);
				}
			}
		}
	}
	
	/**
	 * Depth-first walk that doesn't look inside EditText children; the set drops duplicates.
	 */
	protected HashSet<EditText> collectEditTexts(ViewGroup grp) {
		HashSet<EditText> list = new HashSet<>();
		for (int i=0; i<grp.getChildCount(); i++) {
			final View v = grp.getChildAt(i);
			if (v instanceof EditText) {
				list.add((EditText) v);
			} else if (v instanceof ViewGroup) {
				list.addAll(collectEditTexts((ViewGroup)v));
			}
		}
		return list;
	}
	
	private PreImeBackListener keyListener;

	@Override
	public void onResume() {
		super.onResume();
		if (shouldRefreshOnResume()) {
			getAct().getKeyboard().refresh();
		}
	}
	
	/**
	 * The loader is hidden on pause so a progress indicator doesn't outlive the visible screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hideLoader();
	}
	
	public void showLoader() {
		Act act = getAct();
		if (act != null) {
			act.showProgress();
		}
	}
	
	
	public void hideLoader() {
		Act act = getAct();
		if (act != null) {
			act.hideProgress();
		}
	}
	
	protected void showKeyboard(View v) {
		getAct().getKeyboard().showKeyboard(v);
	}
	
	@Override
	public void clearFocus() {
		View v = null;
		if (getAct() != null) {
			v = getAct().getCurrentFocus();
		}
		if (v != null) v.clearFocus();
	}
	
	@Override
	public void hideKeyboard() {
		getAct().getKeyboard().hideKeyboard();
	}
	
	protected void focusAndShow(EditText editText) {
		if (editText != null) {
			editText.requestFocus();
			editText.requestFocusFromTouch();
			showKeyboard(editText);
		}
	}

	String getStringRes(int resId){
		return App.instance.getString(resId);
	}
	
	/**
	 * The menu and back buttons are wired only if the layout contains them: menu opens the side
	 * menu through the activity, and back delegates to the activity's back handling.
	 */
	public View inflateWithMenu(LayoutInflater inflater, ViewGroup container, int resourceId) {
		View result = inflater.inflate(resourceId, container, false);
		menuButton = result.findViewById(R.id.ivMenuButton);
		if (menuButton != null) {
			menuButton.post(new Runnable() {
				@Override
				public void run() {
					int [] l = new int[2];
					menuButton.getLocationInWindow(l);
				}
			});
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getAct().openSideMenuIfEnabled();
				}
			});
		}
		backButton = result.findViewById(R.id.ivBackButton);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getAct().onBackPressed();
				}
			});
		}
		return result;
	}
	
	Resources getAppResources(){
		return App.instance.getResources();
	}
	
	private View menuButton, backButton;
	
	public boolean isToolbarVisible() {
		return true;
	}
	
	protected boolean shouldRefreshOnResume() {
		return true;
	}
	
	public boolean isDrawerEnabled() {
		return true;
	}
	
	/**
	 * Safe to call with no app instance or no vibrator; it then does nothing.
	 */
	protected void vibrateKeyPress() {
		if (App.instance != null) {
			if (App.instance.getVibrator() != null) {
				App.instance.getVibrator().vibrateDefault();
			}
		}
	}
	
	public void onEvent(ArgsBuilder action) {
		//sub impl
	}
	
	public void onRestoreData(Bundle data) {
		// sub impl
	}
	
	public void onKeyEvent(int keyCode, KeyEvent event) {
		// sub impl
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// sub impl
	}
	
	/**
	 * Hides the keyboard if it is shown; otherwise it forwards to the current activity's back
	 * handling.
	 */
	private static final class PreImeBackListener implements PreImeEditText.OnPreImeListener {
		@Override
		public void onPreIme(PreImeEditText editText) {
			SoftKeyboard helper = App.instance.getCurrentActivity().getKeyboard();
			if (helper.isKeyboardShown()) {
				helper.hideKeyboard();
			} else {
				App.instance.getCurrentActivity().onBackPressed();
			}
		}
	}
	
	public int getBackgroundColor() {
		return R.color.color_settings_fragment_background;
	}


	protected void showMessage(String str) {
		App.instance.getErrorToaster().showMessage(str);
	}
	
	protected void showMessage(String str, boolean persistent) {
		App.instance.getErrorToaster().showMessage(str, persistent);
	}
	
	protected void showError(APIError error) {
		App.instance.getErrorToaster().showError(error);
	}
	
	/**
	 * The error toaster takes the fallback text first, then the API error.
	 */
	protected void showError(APIError error, String def) {
		App.instance.getErrorToaster().showError(def, error);
	}
	
	/**
	 * Exceptions from logging are swallowed so the background thread never crashes the app.
	 */
	private static final class FragmentLogTask implements Runnable {
		private final WeakReference<BaseFragment> fragmentRef;
				
		public FragmentLogTask(BaseFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}
		
		
		@Override
		public void run() {
			final BaseFragment fragment = this.fragmentRef.get();
			if (fragment != null) {
				try {
					ErrorReporter.logScreen(fragment.getAct(), fragment.getLogName());
				} catch (Exception e) {
				}
			}
		}
	}
	
}
