/*
 * Base for fragments with their own action bar view. Once the view exists, it finds the bar, hooks
 * the text selection mode of every EditText, and pads the bar below the status bar. If the current
 * activity is not fullscreen, it also clears the fullscreen flags and resets the status bar. When
 * a non-floating selection bar opens or closes, the padding is reapplied and subclasses are told
 * the bar's height through onActionModeShown and onActionModeHidden.
 */
package est.taxi.android.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.utils.AppUtils;

import java.lang.reflect.Field;

/**
 * Base fragment with a custom action bar view.
 */
public abstract class BaseActionBarFragment extends BaseFragment {

    private View actionBarView;
    /**
     * Callback that is attached to all EditText inputs placed on this fragment.
     * It reports when the text selection action mode (Cut, Paste, Copy, etc...) is shown or hidden.
     */
    private ActionMode.Callback actionModeCallback = null;


    @Override
    public void vibrateKeyPress() {
        super.vibrateKeyPress();
    }

    private void showSystemUi() {
        // show the status bar again by clearing the fullscreen flag
        getAct().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= 14) {
            getAct().getContentView().setSystemUiVisibility(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionBarView = view.findViewById(R.id.action_bar);

        // adjustActionBarPadding needs actionBarView to be set just above. Without an action_bar
        // view in the layout, it does nothing.
        attachKeyListeners(view);
        adjustActionBarPadding();

        if (!App.instance.getCurrentActivity().isFullscreen()) {
            showSystemUi();
            getAct().getStatusBarManager().resetStatusBar();
        }
    }

    protected View getActionBarView() {
        return actionBarView;
    }

    /**
     * Attaches the selection action mode callback to every EditText of the view.
     */
    private void attachKeyListeners(View v) {
        if (v instanceof ViewGroup) {
            for (TextView tv : collectEditTexts((ViewGroup) v)) {
                attachActionModeCallback(tv);
            }
        }
    }

    private void attachActionModeCallback(TextView tv) {
        if (tv != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (actionModeCallback == null) {
                actionModeCallback = new ActionMode.Callback() {

                    boolean floatingMode = false;
                    int contentHeight = 0;

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Floating modes are recognized by their internal class name. For them,
                        // the reflective read, the padding update and the hooks are all skipped,
                        // both on create and on destroy.
                        floatingMode = mode.getClass().getName().equals("com.android.internal.view.FloatingActionMode");

                        if (!floatingMode) {
                            // The bar height is read by reflection from the action mode's private
                            // context view. The single shared callback keeps it after the first
                            // successful read; if a field is missing, it stays 0 and the read is
                            // retried on the next action mode.
                            if (contentHeight == 0) {
                                try {
                                    Field contextViewField = mode.getClass().getDeclaredField("mContextView");
                                    contextViewField.setAccessible(true);
                                    ViewGroup contextView = (ViewGroup) contextViewField.get(mode);

                                    Field contentHeightField = AppUtils.findField(contextView.getClass(), "mContentHeight");
                                    contentHeightField.setAccessible(true);
                                    contentHeight = contentHeightField.getInt(contextView);
                                } catch (NoSuchFieldException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                            defaultSelectionEnabled = false;
                            adjustActionBarPadding();
                            onActionModeShown(contentHeight);
                        }
                        // Returning true lets the action mode start. The prepare and item-click
                        // methods return false, leaving the menu and item handling to the
                        // defaults.
                        return true;
                    }


                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        if (!floatingMode) {
                            defaultSelectionEnabled = true;
                            adjustActionBarPadding();
                            onActionModeHidden(contentHeight);
                        }
                    }
                };
            }
            tv.setCustomSelectionActionModeCallback(actionModeCallback);
        }
    }

    /**
     * Static, so one flag is shared by every instance of this base class rather than kept per
     * fragment.
     */
    private static boolean defaultSelectionEnabled = true;

    protected void adjustActionBarPadding() {
        View actionBarView = getActionBarView();
        // set top padding so the bar is placed below the transparent status bar
        if (actionBarView != null) {
            int top = getAct().getStatusBarManager().getStatusBarHeight();
            ViewGroup.LayoutParams params = actionBarView.getLayoutParams();

            // The original layout height is saved in a view tag on the first call, so the status
            // bar height is added only once. A base of 56 and a status bar of 24 give 80 on every
            // call, never 104.
            Object baseHeight = actionBarView.getTag(R.id.action_bar);
            if (baseHeight == null) {
                baseHeight = params.height;
                actionBarView.setTag(R.id.action_bar, baseHeight);
            }
            // Negative heights are the MATCH_PARENT and WRAP_CONTENT constants and are kept
            // unchanged; only the top padding applies then.
            if ((Integer) baseHeight >= 0) {
                params.height = (Integer) baseHeight + top;
            }
            actionBarView.setLayoutParams(params);
            actionBarView.setPadding(0, top, 0, 0);
        }
    }

    /**
     * Empty hook for subclasses. contentHeight is 0 if the reflective read failed.
     */
    public void onActionModeShown(int contentHeight) {
    }

    public void onActionModeHidden(int contentHeight) {
    }

}
