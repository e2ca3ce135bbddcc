/*
 * Hosts fragments in v_content under a caption bar whose left button either opens a side menu or
 * acts as a back button, and it can flash a message indicator. A global layout listener tracks
 * soft keyboard visibility in static fields, so the static hideKeyboard can act without an
 * activity reference. On a fresh start it first requests any missing permissions from _PERMS and
 * calls onNewInstance only once they are granted. Subclasses must set permissions before this
 * onCreate runs, and call disableSideMenu after it, since onCreate enables the menu.
 */
package cs.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cs.uilibrary.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements OnBackStackChangedListener {
	/**
	 * Static so hideKeyboard can reach them; the last created activity overwrites them and
	 * onDestroy clears _main.
	 */
	private static InputMethodManager _imm;
	private static View _main;
	private static boolean _isKeyboardShowing;

	private ImageView _back;
	private LinearLayout _sideMenu;
	private TextView _caption;
	private View _msg;
	/**
	 * Only changed through showBackButton, which ignores calls while the side menu is enabled.
	 */
	private boolean _canBack;
	private int hIcon = R.drawable.custom_hamburger;
	private String[] _PERMS = new String[0];

	private Handler _h;
	/**
	 * Toggles the indicator every 300 ms and reposts itself until stopMsgNotification removes it.
	 */
	private Runnable MSG_FLASHER = new Runnable() {

		@Override
		public void run() {
			// GONE also counts as not visible, so the first run after stopMsgNotification shows
			// the indicator.
			if (_msg.getVisibility() != View.VISIBLE) {
				_msg.setVisibility(View.VISIBLE);
			} else {
				_msg.setVisibility(View.INVISIBLE);
			}
			_h.postDelayed(this, 300);
		}
	};

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.main);
		_h = new Handler(getMainLooper());
		(_msg = findViewById(R.id.iv_msg)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMessages();
			}
		});

		_caption = findViewById(R.id.lbl_caption);
		_back = findViewById(R.id.iv_back);
		enableSideMenu();
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a side menu both branches go back, so the button acts only when the back
				// stack is non-empty or _canBack is set. With a menu it opens it at 75% of screen
				// width, e.g. 810 px on a 1080 px wide display.
				if (_sideMenu == null) {
					if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						onBackPressed();
					} else if (_canBack) {
						onBackPressed();
					}
				} else {
					if (_sideMenu.getVisibility() != View.VISIBLE) {
						LayoutParams lp = _sideMenu.getLayoutParams();
						lp.width = (int) (0.75f * getResources().getDisplayMetrics().widthPixels);
						_sideMenu.setLayoutParams(lp);
						_sideMenu.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		_main = findViewById(android.R.id.content);
		_imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				View rootView = MainActivity.this.findViewById(android.R.id.content);
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();

				// The keyboard height is the part of the root view below the visible frame: with a
				// 2000 px root and a frame bottom of 1200, 800 exceeds 300 (15%), so the keyboard
				// counts as showing.
				int keypadHeight = screenHeight - r.bottom;

				if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
					// keyboard is opened
					if (!_isKeyboardShowing) {
						_isKeyboardShowing = true;
					}
				} else {
					// keyboard is closed
					if (_isKeyboardShowing) {
						_isKeyboardShowing = false;
					}
				}
			}
		});

		// Permissions and onNewInstance are skipped when the activity is recreated from saved
		// state.
		if (state == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				List<String> requiredPermissions = new ArrayList<>();
				for (String pr : _PERMS) {
					if (checkSelfPermission(pr) != PackageManager.PERMISSION_GRANTED) {
						requiredPermissions.add(pr);
					}
				}

				if (!requiredPermissions.isEmpty()) {
					requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]), 1000);
					// Returns early so onNewInstance waits for onRequestPermissionsResult.
					return;
				}
			}
			onNewInstance();
		}
	}

	/**
	 * Hook for a fresh start once all required permissions are held.
	 */
	protected void onNewInstance() {

	}

	@Override
	public void setTitle(CharSequence title) {
		_caption.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		_caption.setText(titleId);
	}

	/**
	 * Does nothing unless the layout listener has seen the keyboard open and the activity that
	 * set the view is not destroyed. Falls back to the content root when nothing in v_content has
	 * focus.
	 */
	public static void hideKeyboard() {
		if (_isKeyboardShowing && _imm != null && _main != null) {
			// Uses the focused view inside v_content for the window token; it falls back to the
			// content root when nothing there has focus.
			View view = _main.findViewById(R.id.v_content).findFocus();
			if (view == null) view = _main;
			_imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	protected void setMenuIcon(int icon) {
		hIcon = icon;
		_back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		_back.setImageResource(hIcon);
	}

	@Override
	public void onBackPressed() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			// only the first visible back handler gets to decide
			for (Fragment fragment : fragments) {
				// A handler returning false consumes the back press; returning true lets the stack
				// pop or doExit run.
				if (fragment != null && fragment.isVisible() && fragment instanceof BackHandler) {
					if (!((BackHandler) fragment).onBackPressed()) return;
					break;
				}
			}
		}

		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			doExit();
		}
	}

	protected void stopMsgNotification() {
		_h.removeCallbacks(MSG_FLASHER);
		_msg.setVisibility(View.GONE);
	}

	protected void startMsgNotification() {
		// Stops first so only one flasher is ever posted on the handler.
		stopMsgNotification();
		MSG_FLASHER.run();
	}

	protected void showMessages() {
		stopMsgNotification();
	}

	protected void doExit() {
	}

	public void showFragment(Fragment f) {
		// Each call adds a back stack entry named after the fragment class, so the back button can
		// pop it.
		getSupportFragmentManager().beginTransaction().replace(R.id.v_content, f).addToBackStack(f.getClass().getName()).commit();
	}

	public void setFragment(Fragment f) {
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// Pops synchronously so the replace below starts from an empty stack; passing null
			// just clears the stack.
			getSupportFragmentManager().popBackStackImmediate();
		}
		if (f != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.v_content, f).commit();
		}
	}

	@Override
	protected void onStop() {
		stopMsgNotification();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The static view must not keep a destroyed activity alive.
		if (_main == findViewById(android.R.id.content)) _main = null;
		super.onDestroy();
	}

	protected void onFinish() { }

	@Override
	public void onBackStackChanged() { }

	public void hideMenuButton() {
		_back.setVisibility(View.INVISIBLE);
	}

	public void showMenuMenuButton() {
		_back.setVisibility(View.VISIBLE);
	}

	private boolean isViewContains(View view, int rx, int ry) {
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		int x = l[0];
		int y = l[1];
		int w = view.getWidth();
		int h = view.getHeight();

		// Edges count as inside, e.g. a 100 px wide view at x 50 contains both 50 and 150.
		if (rx < x || rx > x + w || ry < y || ry > y + h) {
			return false;
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the menu is open, a press on the menu button is not dispatched, so its click
		// listener cannot fire; the following up event then closes the menu.
		if (_sideMenu != null && ev.getAction() == MotionEvent.ACTION_DOWN && _sideMenu.getVisibility() == View.VISIBLE) {
			if (isViewContains(_back, (int) ev.getX(), (int) ev.getY())) {
				return false; // do not propagate touch event if menu button pressed
			}
		}
		boolean touchConsumed = super.dispatchTouchEvent(ev);
		// Runs after normal dispatch, so a tapped menu item's click handler runs before any
		// release closes the menu.
		if (_sideMenu != null && ev.getAction() == MotionEvent.ACTION_UP && _sideMenu.getVisibility() == View.VISIBLE) {
			_sideMenu.setVisibility(View.GONE);
		}
		return touchConsumed;
	}

	public void clearSideMenu() {
		if (_sideMenu == null) return;
		_sideMenu.removeAllViews();
	}

	public void addSideMenuItem(int level, int item, OnClickListener handler) {
		addSideMenuItem(level, item, getString(item), handler);
	}

	public void addSideMenuItems(int level, OnClickListener handler, int... items) {
		if (_sideMenu == null) return;
		for (int i = 0; i < items.length; i++) {
			addSideMenuItem(level, items[i], handler);
		}
	}

	/**
	 * Adds a row whose view id is idx, so one listener can tell items apart. Level 0 is bold, and
	 * each level indents 12 px, e.g. level 2 gives 30 px left padding. A 2 px separator follows
	 * each row.
	 */
	public void addSideMenuItem(int level, int idx, String item, OnClickListener handler) {
		if (_sideMenu == null) return;
		TextView tv = new TextView(this);
		tv.setTextSize(16);
		tv.setId(idx);
		tv.setOnClickListener(handler);
		if (level == 0) {
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		}
		tv.setText(item);
		tv.setTextColor(0xFF654141);
		tv.setPadding(6 + level * 12, 10, 4, 10);
		_sideMenu.addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		View sep = new View(this);
		sep.setBackgroundColor(0xFFD5D5D5);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
		lp.leftMargin = 8;
		lp.rightMargin = 8;
		_sideMenu.addView(sep, lp);
	}

	/**
	 * Keeps the button icon in step with the back stack while there is no side menu.
	 */
	private OnBackStackChangedListener NO_MENU = new OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				_back.setImageResource(R.drawable.ic_menu_back);
			} else {
				if (_canBack) {
					_back.setImageResource(R.drawable.ic_menu_back);
				} else {
					_back.setImageResource(hIcon);
				}
			}
		}
	};

	protected void disableSideMenu() {
		// Turns the left button into a back button and ties its icon to back stack changes.
		_sideMenu = null;
		getSupportFragmentManager().addOnBackStackChangedListener(NO_MENU);
	}

	protected void enableSideMenu() {
		_sideMenu = findViewById(R.id.v_side_menu);
		getSupportFragmentManager().removeOnBackStackChangedListener(NO_MENU);
	}

	protected void setRequiredPermissions(String[] perms) {
		// Null becomes an empty array, so the loop in onCreate requests nothing.
		_PERMS = perms == null ? new String[0] : perms;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any denial finishes the activity; an empty result array falls through to onNewInstance.
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED) {
				finish();
				return;
			}
		}
		onNewInstance();
	}

	public void showBackButton(boolean backMode) {
		// Ignored while the side menu is enabled, so the menu icon is never replaced.
		if (_sideMenu != null) return;

		_canBack = backMode;
		if (_canBack) {
			_back.setImageResource(R.drawable.ic_menu_back);
		} else {
			_back.setImageResource(hIcon);
		}
	}
}
