/*
 * Runs the app's side drawer: a header with avatar and status text, three counter panels, and a
 * list of navigation entries. The constructor looks up views and shows the logged-out header, then
 * setupViews must run once to install backgrounds, touch and click handlers, fonts, the list
 * entries and the auth status listener, after which isInitialized returns true. Taps on the
 * panels, the top area or enabled list entries become SlidingMenuItem values passed to every
 * registered MenuItemListener. Auth status values reach scheduleStatus through AuthStateHandler,
 * and scheduleStatus rewrites the header on the UI thread. Most helpers resolve the activity
 * through App.instance.getCurrentActivity() rather than the constructor argument.
 */
package est.taxi.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import est.auth.callback.IndexCallback;
import est.gui.controls.CirclePointer;
import est.gui.controls.RoundImageButton;
import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.models.SideMenuEntry;
import est.taxi.android.ui.components.NavigationAdapter;
import est.taxi.android.ui.AvatarImageLoader.LoadCallback;
import est.taxi.android.utils.fonts.FontStorage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SlidingMenuManager {

	// MEMBERSHIP

	private final Act activity;

	/**
	 * Shows a square-cropped, circle-masked bitmap built by createCircleAvatar from a drawable
	 * resource.
	 */
	private final ImageView avatarView;

    /**
     * Holds the user's loaded avatar on top of avatarView. applyHeader hides it, and only a
     * successful load in updateHeaderView shows it again.
     */
    private RoundImageButton avatarButton;
	
	/**
	 * Animates while the menu is marked open. setOpen starts and stops it.
	 */
	private CirclePointer pointer;

	private final LinearLayout topArea;

	private final LinearLayout billPanel;

	private final LinearLayout clientsPanel;

	private final LinearLayout driversPanel;

	/**
	 * Divider that is hidden whenever the bill or clients panel is pressed or selected.
	 */
	private final View firstDivider;

	/**
	 * Divider that is hidden whenever the clients or drivers panel is pressed or selected.
	 */
	private final View secondDivider;

	private final TextView billLabel;

	private final TextView clientsLabel;

	private final TextView driversLabel;

	private final TextView driverNameView;

	private final TextView billCountView;

	private final TextView clientsCountView;

	private final TextView driversCountView;

	private final ListView menuList;

	/**
	 * Capacity is the enum size minus the four header items (TOP_AREA, BILL, CLIENTS, DRIVERS),
	 * which have negative codes and never enter this list: 12 - 4 = 8.
	 */
	private final List<SideMenuEntry> menuItems = new ArrayList<SideMenuEntry>(SlidingMenuItem.values().length - 4);

	/**
	 * Keeps one SideMenuEntry per item, so inserting the same item twice places the same object in
	 * menuItems twice.
	 */
	private final Map<SlidingMenuItem, SideMenuEntry> menuItemCache = new EnumMap<>(SlidingMenuItem.class);

	private NavigationAdapter adapter;

	private boolean initialized;

	private List<MenuItemListener> listeners;

    /**
     * Eight density-independent pixels rounded to whole pixels. At density 2.0 that is (int)(16 +
     * 0.5) = 16, and at 1.5 it is (int)(12.5) = 12.
     */
    private int topPadding;

    private SharedPreferences preferences;

    /**
     * Set synchronously by selectItem, before its visual changes run on the UI thread.
     */
    private SlidingMenuItem selectedItem;

	/**
	 * Mirrored by the pointer animation only when changed through setOpen.
	 */
	public boolean open = false;

    /**
     * Read by status 5 in scheduleStatus to choose between the email prompt and the full header.
     */
    public static boolean emailVerified;

	// CONSTRUCTION

	public SlidingMenuManager(Act activity) {
		// Fails fast, because every view lookup below dereferences the activity.
		if (activity == null)
			throw new IllegalArgumentException("activity is null");
		this.activity = activity;

		this.avatarView = (ImageView) this.activity.findViewById(R.id.ivAvatar);
		this.avatarButton = (RoundImageButton) this.activity.findViewById(R.id.ribAvatar);
		this.pointer = (CirclePointer) this.activity.findViewById(R.id.circlePointer);
		this.topArea = (LinearLayout) this.activity.findViewById(R.id.sideMenuTopArea);
		this.billPanel = (LinearLayout) this.activity.findViewById(R.id.sideMenu_panelNum1);
		this.clientsPanel = (LinearLayout) this.activity.findViewById(R.id.sideMenu_panelNum2);
		this.driversPanel = (LinearLayout) this.activity.findViewById(R.id.sideMenu_panelNum3);
		this.firstDivider = this.activity.findViewById(R.id.sideMenu_divider_1);
		this.secondDivider = this.activity.findViewById(R.id.sideMenu_divider_2);
		this.billLabel = (TextView) this.activity.findViewById(R.id.sideMenu_textView_panelText1);
		this.clientsLabel = (TextView) this.activity.findViewById(R.id.sideMenu_textView_panelText2);
		this.driversLabel = (TextView) this.activity.findViewById(R.id.sideMenu_textView_panelText3);
		this.driverNameView = (TextView) this.activity.findViewById(R.id.sideMenu_textView_driverName);
		this.billCountView = (TextView) this.activity.findViewById(R.id.sideMenu_textView_panelNum1);
		this.clientsCountView = (TextView) this.activity.findViewById(R.id.sideMenu_textView_panelNum2);
		this.driversCountView = (TextView) this.activity.findViewById(R.id.sideMenu_textView_panelNum3);
		this.menuList = (ListView) this.activity.findViewById(R.id.left_drawer);

		this.topPadding = (int) (8 * activity.getResources().getDisplayMetrics().density + 0.5f);
        // Fonts come from the current activity held by App, not from the argument.
        Typeface fontLight = getActivity().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
		this.driverNameView.setText("ВОЙТИ");
		this.driverNameView.setTextColor(activity.getResources().getColor(R.color.color_pure_white));
		this.driverNameView.setTypeface(fontLight);
		this.driverNameView.setPadding(0, topPadding, 0, 0);
		// Starts with the same logged-out header that status 0 shows in scheduleStatus.
		this.avatarView.setImageBitmap(createCircleAvatar(R.drawable.sidemenu_avatar_enter));
		this.avatarView.setVisibility(View.VISIBLE);
		this.pointer.setActivity(activity);

        // wasTopAreaClicked reads these preferences, which are private to the activity current at
        // construction time.
        this.preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        // Status 0 starts the pointer so the drawer draws attention before the user has signed in.
        openOnFirstLaunch();
	}

	// CONTROL MENU

	public void setOpen(boolean open) {
		// Keeps the flag and the pointer animation in step. applyHeader passes its isClickable
		// argument here, so prompt headers animate and the full user header does not.
		this.open = open;
		if(open) {
			pointer.start();
		} else {
			pointer.stop();
		}
	}

	public void openOnFirstLaunch() {
		if (App.instance.getAuthClient().getStatus() == 0)
			setOpen(true);
	}

	public void setupViews() {
		topArea.setBackgroundResource(R.drawable.selector_item_navigation);
		billPanel.setBackgroundResource(R.drawable.selector_side_menu_item_1);
		clientsPanel.setBackgroundResource(R.drawable.selector_side_menu_item_2);
		driversPanel.setBackgroundResource(R.drawable.selector_side_menu_item_3);

		// Pressing the bill panel hides the divider next to it. On move and up, the divider
		// returns only once the panel is neither pressed nor selected and the clients panel, which
		// shares that divider, is not selected. Returning false leaves the event unconsumed, so
		// the view's own press handling and the click listener below still run.
		billPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        firstDivider.setVisibility(View.INVISIBLE);
                        billPanel.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!v.isPressed() && !v.isSelected() && !clientsPanel.isSelected()) {
                            firstDivider.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!v.isPressed() && !v.isSelected() && !clientsPanel.isSelected()) {
                            firstDivider.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A cancelled gesture restores the divider unless the neighbouring clients
                    // panel still owns it through selection.
                    case MotionEvent.ACTION_CANCEL:
                        if (!clientsPanel.isSelected()) {
                            firstDivider.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                return false;
			}
		});

		// The clients panel sits between both dividers, so it hides both. On release each divider
		// comes back only if the panel on the other side of it is not selected.
		clientsPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						firstDivider.setVisibility(View.INVISIBLE);
						secondDivider.setVisibility(View.INVISIBLE);
						clientsPanel.setPressed(true);
						break;
					case MotionEvent.ACTION_MOVE:
						if (!v.isPressed() && !v.isSelected()) {
							if (!billPanel.isSelected()) {
                                firstDivider.setVisibility(View.VISIBLE);
                            }
							if (!driversPanel.isSelected()) {
                                secondDivider.setVisibility(View.VISIBLE);
                            }
						}
						break;
					case MotionEvent.ACTION_UP:
						if (!v.isPressed() && !v.isSelected()) {
                            if (!billPanel.isSelected()) {
                                firstDivider.setVisibility(View.VISIBLE);
                            }
                            if (!driversPanel.isSelected()) {
                                secondDivider.setVisibility(View.VISIBLE);
                            }
                        }
						break;
					case MotionEvent.ACTION_CANCEL:
						if (!billPanel.isSelected()) {
							firstDivider.setVisibility(View.VISIBLE);
						}
						if (!driversPanel.isSelected()) {
							secondDivider.setVisibility(View.VISIBLE);
						}
						break;
				}
				return false;
			}
		});

		// Mirror of the bill panel logic for the second divider.
		driversPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        secondDivider.setVisibility(View.INVISIBLE);
                        driversPanel.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!v.isPressed() && !v.isSelected() && !clientsPanel.isSelected()) {
                            secondDivider.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!v.isPressed() && !v.isSelected() && !clientsPanel.isSelected()) {
                            secondDivider.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (!clientsPanel.isSelected()) {
                            secondDivider.setVisibility(View.VISIBLE);
                        }
                        break;
                }
				return false;
			}
		});

		// Panel and top-area clicks go straight to listeners. Visual selection changes only when
		// some caller invokes selectItem.
		billPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListeners(SlidingMenuItem.BILL);
			}
		});

		clientsPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListeners(SlidingMenuItem.CLIENTS);
			}
		});

		driversPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListeners(SlidingMenuItem.DRIVERS);
			}
		});

		topArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListeners(SlidingMenuItem.TOP_AREA);
			}
		});

		FontStorage fontStorage = getActivity().getFontStorage();
		Typeface fontRegular = fontStorage.getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
		Typeface fontItalic = fontStorage.getTypeface(FontStorage.Fonts.PFSquareSansProItalic);
		Typeface fontLight = fontStorage.getTypeface(FontStorage.Fonts.PFSquareSansProLight);
		// The list entries use the regular face. It is looked up separately and passed to the
		// adapter along with the light face.
		Typeface fontListRegular = fontStorage.getTypeface(FontStorage.Fonts.PFSquareSansProRegular);

		this.driverNameView.setTypeface(fontRegular);
		this.billLabel.setTypeface(fontItalic);
		this.clientsLabel.setTypeface(fontItalic);
		this.driversLabel.setTypeface(fontItalic);
		this.billCountView.setTypeface(fontLight);
		this.clientsCountView.setTypeface(fontLight);
		this.driversCountView.setTypeface(fontLight);

		// Call order fixes the list order. EST_DRIVER and SEND_LOGS are handled by the click
		// handler below but are only shown if a caller inserts them.
		addItem(SlidingMenuItem.CALL_TAXI);
		addItem(SlidingMenuItem.MY_ORDERS);
		addItem(SlidingMenuItem.TAXI_STATION);
		addItem(SlidingMenuItem.REFERRAL);
		addItem(SlidingMenuItem.SETTINGS);
		addItem(SlidingMenuItem.ABOUT);
		this.adapter = new NavigationAdapter(this.activity, menuItems, fontLight, fontListRegular);
		this.menuList.setAdapter(this.adapter);
		this.menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Entries turned off through setItemChecked are ignored. For an enabled entry, its
				// stored code is mapped back to the matching enum value, and an unmatched code
				// notifies no one.
				SideMenuEntry item = ((NavigationAdapter) menuList.getAdapter()).getMenuItem(position);
				if (item.isEnabled()) {
					int itemId = item.getCode();
					if (itemId == SlidingMenuItem.CALL_TAXI.getCode())
						notifyListeners(SlidingMenuItem.CALL_TAXI);
					else if (itemId == SlidingMenuItem.MY_ORDERS.getCode())
						notifyListeners(SlidingMenuItem.MY_ORDERS);
					else if (itemId == SlidingMenuItem.TAXI_STATION.getCode())
						notifyListeners(SlidingMenuItem.TAXI_STATION);
					else if (itemId == SlidingMenuItem.REFERRAL.getCode())
						notifyListeners(SlidingMenuItem.REFERRAL);
					else if (itemId == SlidingMenuItem.SETTINGS.getCode())
						notifyListeners(SlidingMenuItem.SETTINGS);
					else if (itemId == SlidingMenuItem.EST_DRIVER.getCode())
						notifyListeners(SlidingMenuItem.EST_DRIVER);
					else if (itemId == SlidingMenuItem.ABOUT.getCode())
						notifyListeners(SlidingMenuItem.ABOUT);
                    else if (itemId == SlidingMenuItem.SEND_LOGS.getCode())
                        notifyListeners(SlidingMenuItem.SEND_LOGS);
				}
			}
		});
		// Sizes the list to the rows present now, after the adapter is attached so there is
		// something to measure.
		fitListHeight(this.menuList);

		// From here on, every auth status value flows through AuthStateHandler into
		// scheduleStatus.
		App.instance.getAuthClient().setStatusListener(new AuthStateHandler());

		this.initialized = true;
	}

	// PUBLIC API

	public void setItemChecked(SlidingMenuItem item, boolean checked) {
		// Header items with negative codes are never in the list, so they are ignored here.
		// Despite the parameter name, the flag sets the entry's enabled state, which decides
		// whether taps on it are delivered.
		if (hasItem(item)) {
			SideMenuEntry entry = this.menuItems.get(indexOfItem(item));
			if(entry != null) {
				entry.setEnabled(checked);
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hops to the UI thread and then posts to a Handler created there, so the header changes run
	 * on that thread after delay milliseconds. Even a delay of 0 runs in a later pass of the
	 * message loop. Statuses 0, 1, 3, 4, 5, 6 and 7 are handled, and any other value leaves the
	 * header as it is.
	 */
	public void scheduleStatus(final int status, final int delay) {
		Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							switch (status) {
								case 0:
									// Picks the avatar drawable for status 0 from the current
									// activity's isFinishingPlaceholder state, with the same text
									// either way.
									if (App.instance.getCurrentActivity().isFinishingPlaceholder()) {
										applyHeader(R.color.color_pure_white, getActivity().getLightFont(), "ВОЙТИ", topPadding, R.drawable.sidemenu_avatar_globus, true);
									} else {
										applyHeader(R.color.color_pure_white, getActivity().getLightFont(), "ВОЙТИ", topPadding, R.drawable.sidemenu_avatar_enter, true);
									}
									break;

								case 1:
									applyHeader(R.color.color_pure_white, getActivity().getLightFont(), getActivity().getString(R.string.enter), topPadding, R.drawable.sidemenu_avatar_enter, true);
									break;

								case 4:
									// Status 4 shows the confirm-phone prompt with the current
									// number until the top-area flag in preferences is set, and
									// after that it shows the full user header.
									if (wasTopAreaClicked()) {
                                        updateHeaderView();
                                    } else {
                                        applyHeader(R.color.color_text_hint, getActivity().getThinFont(), getActivity().getString(R.string.confirm_your_phone_number, getPhoneNumber()), 0, R.drawable.sidemenu_confirm_phone, true);
                                    }
									break;

								case 3:
									applyHeader(R.color.color_text_hint, getActivity().getThinFont(), getActivity().getString(R.string.enter_your_phone_number), 0, R.drawable.sidemenu_add_phone, true);
									break;

								case 5:
                                    // Status 5 shows the email prompt only while neither the
                                    // activity's confirmation-click flag nor emailVerified is set.
                                    if (getActivity().isEmailConfirmationClicked()) {
                                        updateHeaderView();
                                    } else {
                                        if (!emailVerified) {
                                            applyHeader(R.color.color_text_hint, getActivity().getThinFont(), getActivity().getString(R.string.enter_and_confirm_your_email), 0, R.drawable.sidemenu_avatar_no_email, true);
                                        } else {
                                            updateHeaderView();
                                        }
                                    }
									break;

								// Statuses 6 and 7 always show the full user header.
								case 6:
								case 7:
									updateHeaderView();
									break;
							}
						}
					}, delay);
				}
			});
		}
	}

	private boolean wasTopAreaClicked() {
        // Defaults to false when the key has never been written.
        boolean wasTopAreaClicked = this.preferences.getBoolean("est.taxi.android.top_area_was_cklicked", false);
		return wasTopAreaClicked;
	}

	private String getUserName() {
		String name = App.instance.getAuthClient().getFullName();
		// Normalises a missing name to the empty string.
		return (name == null) ? "" : name;
	}

	private String getPhoneNumber() {
		// Tries the default phone first, then the other phone lookup, and falls back to the empty
		// string so callers can concatenate safely.
		String number = App.instance.getAuthClient().getDefaultPhone(true);
		if (number == null) {
            number = App.instance.getAuthClient().getPhone(true);
            if (number == null) {
                number = "";
            }
		}
		return number;
	}

	/*
	 * Method is called to apply state of current user authorization on SlidingMenu header
	 */
	private void applyHeader(int color, Typeface typeface, String title, int padding, int imageDrawable, boolean isClickable) {
		// The avatar button is always hidden here, so any previously loaded photo disappears until
		// updateHeaderView reloads it.
		this.driverNameView.setTextColor(getActivity().getResources().getColor(color));
		this.driverNameView.setTypeface(typeface);
		this.driverNameView.setText(title);
		this.driverNameView.setPadding(0, padding, 0, 0);
		this.avatarView.setImageBitmap(createCircleAvatar(imageDrawable));
		this.avatarButton.setVisibility(View.INVISIBLE);
		setOpen(isClickable);
	}

	private Act getActivity() {
		return App.instance.getCurrentActivity();
	}

	/**
	 * Builds the signed-in header. An upper-cased full name gets the normal top padding. An empty
	 * name is replaced by the contact line from getContactLine with zero padding, because that
	 * text spans two lines. For status 3 and above the user photo is loaded asynchronously into
	 * avatarButton, which becomes visible only when the load succeeds.
	 */
	private void updateHeaderView() {

		if (getActivity() != null) {

			String name = App.instance.getAuthClient().getFullName().toUpperCase();
			int padding = topPadding;

			if (name.equals("")) {
				name = getContactLine();
				padding = 0;
			}
			applyHeader(R.color.color_text_hint, getActivity().getLightFont(), name, padding, R.drawable.sidemenu_avatar_dark, false);

			if (App.instance.getAuthClient().getStatus() >= 3) {
                // The callback refers back to this manager to toggle the button once loading
                // finishes.
                final SlidingMenuManager manager = this;

				App.instance.getImageLoader().loadCurrentAvatar(this.avatarButton, null, new LoadCallback() {
					@Override
					public void onLoaded() {
						manager.avatarButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailed() {
						manager.avatarButton.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
	}

	private String getContactLine() {
		String phoneNumber = getPhoneNumber();
		String email = getUserName();
		// Joins the phone and the getUserName result with a line break. With no phone and no name
		// the result is just "\n".
		return phoneNumber.concat("\n").concat(email);
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public SlidingMenuItem getSelectedItem()
	{
		return selectedItem;
	}

	public boolean hasItem(SlidingMenuItem item) {
		return indexOfItem(item) != -1;
	}

	/**
	 * Header items return -1 immediately because their codes are negative. Other items are found
	 * by a linear scan that compares codes and returns the first match.
	 */
	public int indexOfItem(SlidingMenuItem item) {
		int ident = item.getCode();
		if (ident < 0)
			return -1;
		int count = menuItems.size();
		for (int i = 0; i < count; i++) {
			SideMenuEntry entry = menuItems.get(i);
			if (entry.getCode() == ident)
				return i;
		}
		return -1;
	}

	public void addItem(SlidingMenuItem item) {
		// Header items with negative codes belong to the panels, not the list, and are skipped.
		if (item.getCode() < 0)
			return;
		insertItem(item, this.menuItems.size());
	}

	/**
	 * index must lie between 0 and the current size, or ArrayList.add throws
	 * IndexOutOfBoundsException. The entry is built once per item and then reused from
	 * menuItemCache.
	 */
	public void insertItem(SlidingMenuItem item, int index) {
		if (item.getCode() < 0)
			return;
		SideMenuEntry listItem = menuItemCache.get(item);
		if (listItem == null) {
			switch (item) {
				case REFERRAL:
					listItem = new SideMenuEntry(this.activity.getString(R.string
							.menu_referral_network_title), SlidingMenuItem.REFERRAL.getCode(), R.drawable.selector_item_navigation_icon_referral_network, R.drawable.sliding_menu_referral_network, R.drawable.sliding_menu_referral_network_active, 0);
					break;
				case SETTINGS:
					listItem = new SideMenuEntry(this.activity.getString(R.string
							.menu_settings_title), SlidingMenuItem.SETTINGS.getCode(), R.drawable.selector_item_navigation_icon_settings, R.drawable.sliding_menu_settings, R.drawable.sliding_menu_settings_active, 0);
					break;
				case EST_DRIVER:
					listItem = new SideMenuEntry("EST Водитель", SlidingMenuItem.EST_DRIVER
							.getCode(), R.drawable.selector_item_navigation_icon_driver, R.drawable.sliding_menu_driver, R.drawable.sliding_menu_driver_active, 0);
					break;
				case MY_ORDERS:
					listItem = new SideMenuEntry(this.activity.getString(R.string
							.menu_my_orders), SlidingMenuItem.MY_ORDERS.getCode(), R.drawable.selector_item_navigation_icon_my_orders, R.drawable.sliding_menu_my_orders, R.drawable.sliding_menu_my_orders_active, 0);
					break;
				case CALL_TAXI:
					listItem = new SideMenuEntry(this.activity.getString(R.string
							.menu_order_a_taxi_title), SlidingMenuItem.CALL_TAXI.getCode(), R.drawable.selector_item_navigation_icon_call_taxi, R.drawable.sliding_menu_call_taxi, R.drawable.sliding_menu_call_taxi_active, 0);
					break;
				case ABOUT:
					listItem = new SideMenuEntry("О программе", SlidingMenuItem.ABOUT.getCode(), R.drawable.selector_item_navigation_icon_est, R.drawable.side_menu_est, R.drawable.side_menu_est_a, 0);
					break;
				case TAXI_STATION:
					listItem = new SideMenuEntry("Мой таксопарк", SlidingMenuItem.TAXI_STATION.getCode(), R.drawable.selector_item_navigation_icon_taxi_station, R.drawable.sliding_menu_taxi_station, R.drawable.sliding_menu_taxi_station_active, 0);
					break;
                case SEND_LOGS:
                    listItem = new SideMenuEntry("Отправить логи", SlidingMenuItem.SEND_LOGS.getCode(), R.drawable.selector_item_navigation_icon_send_log, R.drawable.ic_send_mail, R.drawable.ic_send_mail, 0);
                    break;
                default:
                    break;
			}
			this.menuItemCache.put(item, listItem);
		}
		this.menuItems.add(index, listItem);
		// Before setupViews there is no adapter yet, so early inserts only fill menuItems, and the
		// adapter picks them up when it is created.
		if (this.adapter != null)
			this.adapter.notifyDataSetChanged();
	}

	public void setItemCount(SlidingMenuItem item, int value) {
		// Counts are routed through setItemText, so list entries receive the same number back
		// after parsing.
		setItemText(item, Integer.toString(value));
	}

	/**
	 * Panel items get the text verbatim. List items need setupViews to have run and value to parse
	 * as an int, otherwise NumberFormatException is thrown, and items not in the list are ignored.
	 */
	public void setItemText(SlidingMenuItem item, String value) {
		if (item == SlidingMenuItem.BILL)
			this.billCountView.setText(value);
		else if (item == SlidingMenuItem.CLIENTS)
			this.clientsCountView.setText(value);
		else if (item == SlidingMenuItem.DRIVERS)
			this.driversCountView.setText(value);
		else {
			int pos = indexOfItem(item);
			if (pos == -1)
				return;
			SideMenuEntry listItem = this.adapter.getMenuItem(pos);
			listItem.counter = Integer.parseInt(value);
			this.adapter.notifyDataSetChanged();
		}
	}

	public void selectItem(final SlidingMenuItem item) {
		// Stored immediately, so getSelectedItem reflects the call even before the UI update runs.
		this.selectedItem = item;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (item) {
					case TOP_AREA:
						// Each panel case does nothing if that view is already selected. Otherwise
						// it selects only that view, clears the list highlight and hides the
						// dividers that touch it: bill hides the first, clients both, drivers the
						// second.
						if (!topArea.isSelected()) {
                            topArea.setSelected(true);
                            billPanel.setSelected(false);
                            clientsPanel.setSelected(false);
                            driversPanel.setSelected(false);
                            firstDivider.setVisibility(View.VISIBLE);
                            secondDivider.setVisibility(View.VISIBLE);
                            adapter.clearSelection();
                        }
						break;
                    case BILL:
						if (!billPanel.isSelected()) {
                            topArea.setSelected(false);
							firstDivider.setVisibility(View.INVISIBLE);
                            billPanel.setSelected(true);
                            clientsPanel.setSelected(false);
                            driversPanel.setSelected(false);
                            secondDivider.setVisibility(View.VISIBLE);
                            adapter.clearSelection();
                        }
						break;
                    case CLIENTS:
						if (!clientsPanel.isSelected()) {
							firstDivider.setVisibility(View.INVISIBLE);
							secondDivider.setVisibility(View.INVISIBLE);
                            topArea.setSelected(false);
                            billPanel.setSelected(false);
                            clientsPanel.setSelected(true);
                            driversPanel.setSelected(false);
                            adapter.clearSelection();
                        }
						break;
                    case DRIVERS:
						if (!driversPanel.isSelected()) {
                            topArea.setSelected(false);
							secondDivider.setVisibility(View.INVISIBLE);
                            billPanel.setSelected(false);
                            clientsPanel.setSelected(false);
                            driversPanel.setSelected(true);
                            firstDivider.setVisibility(View.VISIBLE);
                            adapter.clearSelection();
                        }
						break;
					// Any list item clears all panel selections and restores both dividers. A
					// position of -1 is passed on when the item is not in the list.
					default:
                        topArea.setSelected(false);
                        billPanel.setSelected(false);
                        clientsPanel.setSelected(false);
                        driversPanel.setSelected(false);
                        firstDivider.setVisibility(View.VISIBLE);
                        secondDivider.setVisibility(View.VISIBLE);

                        int pos = indexOfItem(item);
                        adapter.setSelectedPosition(pos);
						break;
				}
			}
		});
	}

	/**
	 * Sums each row's measured height plus one divider between each pair of rows. For example, six
	 * rows of 48 px with 1 px dividers give 288 + 1 × 5 = 293 px. A single row view is reused as
	 * the convertView for every position while measuring.
	 */
	private void fitListHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter == null) {
			return;
		}

		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int count = listAdapter.getCount();
		int totalHeight = 0;
		View view = null;

		for (int i = 0; i < count; i++) {
			view = listAdapter.getView(i, view, listView);
			// Measuring needs layout params on the row, so they are set on the first row created.
			if (i == 0)
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);
		// TODO: FIX HEIGHT AND RECOUNT IT WHEN ITEMS ARE ADDED/REMOVED
	}

	/**
	 * Crops the centered square whose side is the shorter dimension. For a 200x120 bitmap the x
	 * offset is 200/2 - 120/2 = 40, giving a 120x120 square. The square is then painted through a
	 * clamping shader as a circle of radius side/2 into an ARGB_8888 bitmap, which leaves the
	 * corners outside the circle transparent.
	 */
	private Bitmap createCircleAvatar(int drawable) {
		Bitmap initialBitmap = BitmapFactory.decodeResource(getActivity().getResources(),
				drawable);
		Bitmap bitmap;

		if (initialBitmap.getWidth() >= initialBitmap.getHeight()) {
			bitmap = Bitmap.createBitmap(
					initialBitmap,
					initialBitmap.getWidth() / 2 - initialBitmap.getHeight() / 2,
					0,
					initialBitmap.getHeight(),
					initialBitmap.getHeight()
			);
		} else {
			bitmap = Bitmap.createBitmap(
					initialBitmap,
					0,
					initialBitmap.getHeight() / 2 - initialBitmap.getWidth() / 2,
					initialBitmap.getWidth(),
					initialBitmap.getWidth()
			);
		}

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setColor(activity.getResources().getColor(R.color.color_transparent));
		paint.setAntiAlias(true);

		Paint imagePaint = new Paint();
		imagePaint.setShader(shader);
		imagePaint.setAntiAlias(true);
		Canvas canvas = new Canvas(output);

		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getWidth() / 2, paint);

		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getWidth() / 2, imagePaint);

		return output;
	}

	// LISTENERS

	public void addListener(MenuItemListener listener) {
		// The list is created lazily, and adding the same listener twice makes it fire twice.
		if (this.listeners == null)
			this.listeners = new ArrayList<>();
		this.listeners.add(listener);
	}

	public void removeListener(MenuItemListener listener) {
		if (this.listeners != null) {
			// Removes only the first matching registration.
			int idx = this.listeners.indexOf(listener);
			if (idx >= 0)
				this.listeners.remove(idx);
		}
	}

	/**
	 * Calls listeners synchronously in registration order and skips null entries. The count is
	 * taken once, before the loop starts.
	 */
	private void notifyListeners(SlidingMenuItem item) {
		if (this.listeners != null) {
			int count = this.listeners.size();
			for (int i = 0; i < count; i++) {
				MenuItemListener listener = this.listeners.get(i);

				if (listener != null)
					listener.onItemSelected(item);
			}
		}
	}

	// NESTED CLASSES

	public enum SlidingMenuItem {
		// ORDER
		TOP_AREA(0, -4),
		BILL(1, -3),
		CLIENTS(2, -2),
		DRIVERS(3, -1),
		CALL_TAXI(4, 0),
		MY_ORDERS(5, 1),
		TAXI_STATION(6, 2),
		REFERRAL(7, 3),
		SETTINGS(8, 4),
		ABOUT(9, 5),
		EST_DRIVER(10, 6),
        SEND_LOGS(11, 7);

		SlidingMenuItem(int position, int code) {
			this.position = position;
			this.code = code;
		}

		/**
		 * Equals the declaration order, 0 to 11, and is not read anywhere in this class.
		 */
		private final int position;

		/**
		 * Negative for the four header items, which keeps them out of the list. Zero and above is
		 * the value stored in each SideMenuEntry and matched by indexOfItem and the list click
		 * handler.
		 */
		private final int code;

		public int getPosition() {
			return this.position;
		}

		public int getCode() {
			return this.code;
		}
	}

	public interface MenuItemListener {

		void onItemSelected(SlidingMenuItem item);

	}

	/**
	 * Status values above 1 also mark the old auth system disabled before the header is scheduled
	 * with no delay.
	 */
	private final class AuthStateHandler implements IndexCallback {

		@Override
		public void onValue(int value) {
            if (value > 1) {
                App.instance.preferences.setOldAuthSystemDisabled(true);
            }
			scheduleStatus(value, 0);
		}

	}

}
