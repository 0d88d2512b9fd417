/*
 * Base for screens with a search bar. It hides the status bar as soon as the view is created and
 * offers setupSearchBar, which subclasses call with their root view. The bar forces capital
 * letters, enlarges its text while non-empty, swaps hints and icons on focus, and forwards every
 * text change to the caller's watcher. The left button acts as back, and the right one clears the
 * field.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.utils.fonts.FontStorage;

public abstract class BaseSearchFragment extends BaseFragment {


    private View actionBarFrame;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideStatusBar();
    }

    /**
     * The view must contain the etSearch, searchFrame, actionbarRightButton, searchDivider,
     * sideMenuActionBarButton and actionbarRightButtonFrame ids; only actionBarFrame may be
     * missing. listener may be null, but both hints are upper-cased and so must not be.
     */
    public void setupSearchBar(View view, final String initHint, final String focusedHint, final TextWatcher listener) {
        final Typeface lightTypeface = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);

        actionBarFrame = view.findViewById(R.id.actionBarFrame);

        final EditText etSearch = (EditText) view.findViewById(R.id.etSearch);
        final FrameLayout searchFrame = (FrameLayout) view.findViewById(R.id.searchFrame);
        final ImageView rightButton = (ImageView) view.findViewById(R.id.actionbarRightButton);
        final View searchDivider = view.findViewById(R.id.searchDivider);

        FrameLayout leftButtonFrame = (FrameLayout) view.findViewById(R.id.sideMenuActionBarButton);
        leftButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAct().onBackPressed();
            }
        });

        final FrameLayout rightButtonFrame = (FrameLayout) view.findViewById(R.id.actionbarRightButtonFrame);
        rightButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The right button always clears the text, whether it currently shows the search
                // icon or the cross.
                etSearch.setText("");
            }
        });

        etSearch.setTypeface(lightTypeface);

        // Фильтруем ввод, все символы будут заглавными
        etSearch.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // Hints are upper-cased here because the AllCaps filter only affects entered text.
        etSearch.setHint(initHint.toUpperCase());
        final EditText finalEdit = etSearch;
        etSearch.addTextChangedListener(new TextWatcher() {
            // The original bottom padding is captured once, when the watcher is created, so
            // toggling always returns to it. A padding of 20 becomes 10 while text is present and
            // 20 again when the field is cleared, never 5.
            int bottomPadding = finalEdit.getPaddingBottom();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0) {
                    finalEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    finalEdit.setPadding(finalEdit.getPaddingLeft(), finalEdit.getPaddingTop(), finalEdit.getPaddingRight(), bottomPadding);
                }
                else {
                    finalEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    finalEdit.setPadding(finalEdit.getPaddingLeft(), finalEdit.getPaddingTop(), finalEdit.getPaddingRight(), bottomPadding/2);
                }
                // The caller's watcher runs after the resize, and all three callbacks are
                // forwarded the same way.
                if(listener != null)
                    listener.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(listener != null)
                    listener.afterTextChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(listener != null)
                    listener.beforeTextChanged(s, start, count, after);
            }
        });

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    focusAndShow(etSearch);
                    etSearch.setHint(focusedHint.toUpperCase());
                    rightButton.setBackgroundResource(R.drawable.icon_cross);
                    searchDivider.setBackgroundResource(R.color.color_registration_button_pressed);
                }
                else {
                    etSearch.setHint(initHint.toUpperCase());
                    rightButton.setBackgroundResource(R.drawable.icon_search);
                    searchDivider.setBackgroundResource(R.color.color_side_menu_stat_panel_divider);
                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is consumed. It drops focus, which brings back the idle hint and icons
                // through the focus listener, and hides the keyboard. Other actions return false
                // for default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        etSearch.clearFocus();
                        hideKeyboard();
                        return true;
                }
                return false;
            }
        });

        // Taps on the field and on its surrounding frame both go through focusAndShow.
        View.OnClickListener focusOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusAndShow(etSearch);
            }
        };

        searchFrame.setOnClickListener(focusOnClickListener);
        etSearch.setOnClickListener(focusOnClickListener);


        // The top padding equals the status bar height reported by the activity's status bar
        // manager. This step is skipped when the layout has no actionBarFrame.
        if(actionBarFrame != null) {
            // set top padding so the bar is placed below the transparent status bar
            int top = getAct().getStatusBarManager().getStatusBarHeight();
            actionBarFrame.setPadding(0, top, 0, 0);
        }
    }



    private void hideStatusBar() {
        // Hide the status bar
        Window window = getAct().getWindow();
        // Sets the window fullscreen flag and, on API 16 and above, the content view's fullscreen
        // system UI flag. BaseActionBarFragment clears these again when its activity is not
        // fullscreen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 16) {
            getAct().getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

}
