/*
 * Stand-in for the device's always-on-top window framework, which is not to be had here: a plain
 * host that lets AOTSkyNotepad run. It shows a small overlay window of real Android views (a title
 * bar over a content area, or the mini title bar alone) through the WindowManager, with only the
 * members that AOTSkyNotepad calls or overrides. The device calls OnSaveState before it closes the
 * window for a phone call and OnRestoreState once the window is shown again; here the host's part
 * (the example, the tests) calls them.
 */
package android.alwaysontopservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AlwaysOnTopService extends Service {
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	private RootLayout mRoot;
	private LinearLayout mTitleBar;
	private LinearLayout mContent;
	private LinearLayout mMiniTitleBar;
	private ImageButton mActionBtn;
	private ImageButton mCloseBtn;
	private TextView mTitleView;
	private TextView mMiniTitleView;
	private FrameLayout mTitleBarExSlot;

	private boolean mMiniMode = false;
	private boolean mUseIME = false;
	private boolean mPositionFixing = false;
	private boolean mShown = false;
	private float mMoveX;
	private float mMoveY;

	/** The view shown in the content area: the page, or the mini title bar in mini mode. */
	public abstract View onCreateAlwaysOnView();

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mRoot = new RootLayout(this);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mRoot.setBackgroundColor(0xFFE0E0E0);

		OnClickListener close = new OnClickListener() {
			public void onClick(View view) {
				requestHideSelf();
			}
		};
		mTitleBar = new LinearLayout(this);
		mTitleBar.setGravity(Gravity.CENTER_VERTICAL);
		mActionBtn = new ImageButton(this);
		mTitleView = new TextView(this);
		mTitleBarExSlot = new FrameLayout(this);
		mCloseBtn = new ImageButton(this);
		mCloseBtn.setOnClickListener(close);
		mTitleBar.addView(mActionBtn);
		mTitleBar.addView(mTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		mTitleBar.addView(mTitleBarExSlot);
		mTitleBar.addView(modeButton(true));
		mTitleBar.addView(mCloseBtn);
		mRoot.addView(mTitleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mContent = new LinearLayout(this);
		mRoot.addView(mContent);

		mMiniTitleBar = new LinearLayout(this);
		mMiniTitleBar.setGravity(Gravity.CENTER_VERTICAL);
		mMiniTitleBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout miniTitle = new LinearLayout(this);
		mMiniTitleView = new TextView(this);
		miniTitle.addView(mMiniTitleView);
		mMiniTitleBar.addView(miniTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		mMiniTitleBar.addView(modeButton(false));
		ImageButton miniClose = new ImageButton(this);
		miniClose.setOnClickListener(close);
		mMiniTitleBar.addView(miniClose);
	}

	private ImageButton modeButton(final boolean mode) {
		ImageButton button = new ImageButton(this);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setMiniMode(mode);
			}
		});
		return button;
	}

	/** Shows the window. */
	@Override
	public IBinder onBind(Intent intent) {
		updateAlwaysOnView();
		if (mShown == false) {
			mWindowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					mUseIME ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
			mWindowManager.addView(mRoot, mWindowParams);
			mShown = true;
		}
		onWindowShown();
		return new Binder();
	}

	@Override
	public void onDestroy() {
		removeWindow();
		super.onDestroy();
	}

	public void requestHideSelf() {
		removeWindow();
		stopSelf();
	}

	private void removeWindow() {
		if (mShown == true) {
			mWindowManager.removeViewImmediate(mRoot);
			mShown = false;
		}
	}

	public void OnSaveState() {
	}

	public void OnRestoreState() {
	}

	public void onWindowShown() {
	}

	public void onChangeModeAlwaysOnView(boolean mode) {
	}

	/** Builds the content again from onCreateAlwaysOnView. */
	public void updateAlwaysOnView() {
		setAlwaysOnView(onCreateAlwaysOnView());
	}

	/** Puts the view alone into the content area; its layout params apply anew. */
	public void setAlwaysOnView(View view) {
		mTitleBar.setVisibility(mMiniMode ? View.GONE : View.VISIBLE);
		mContent.removeAllViews();
		putInto(mContent, view);
	}

	public void setTitleBarExView(View view) {
		mTitleBarExSlot.removeAllViews();
		putInto(mTitleBarExSlot, view);
	}

	private static void putInto(ViewGroup group, View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		group.addView(view);
	}

	public void setMiniMode(boolean mode) {
		mMiniMode = mode;
		onChangeModeAlwaysOnView(mode);
		updateAlwaysOnView();
	}

	public boolean isMiniMode() {
		return mMiniMode;
	}

	public void setUseIME(boolean use) {
		mUseIME = use;
	}

	/** While fixed, the move listener leaves the window where it is. */
	public void setPositionFixing(boolean fixing) {
		mPositionFixing = fixing;
	}

	/** Every touch on the window comes here first; this hands it on to the window's views. */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return mRoot.dispatchToViews(ev);
	}

	/** Moves the window by the drag; returns false, so that clicks still fire. */
	public OnTouchListener getMoveListener() {
		return new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mPositionFixing == false && mShown == true) {
					mWindowParams.x += (int) (event.getRawX() - mMoveX);
					mWindowParams.y += (int) (event.getRawY() - mMoveY);
					mWindowManager.updateViewLayout(mRoot, mWindowParams);
				}
				mMoveX = event.getRawX();
				mMoveY = event.getRawY();
				return false;
			}
		};
	}

	/** Inflates a layout with the content area for its layout params, unattached. */
	public View getLayoutInflater(int layoutId) {
		return LayoutInflater.from(this).inflate(layoutId, mContent, false);
	}

	public void setActionBtnOnClickListener(OnClickListener listener) {
		mActionBtn.setOnClickListener(listener);
	}

	public void setTitleText(int resId) {
		mTitleView.setText(resId);
	}

	public void setMiniTitleText(int resId) {
		mMiniTitleView.setText(resId);
	}

	public View getAlwaysOnTopBG() {
		return mRoot;
	}

	public View getTitleBar() {
		return mTitleBar;
	}

	public View getActionBtn() {
		return mActionBtn;
	}

	public View getTitleView() {
		return mTitleView;
	}

	public View getCloseBtn() {
		return mCloseBtn;
	}

	public View getMiniTitleBar() {
		return mMiniTitleBar;
	}

	public View getMiniTitleView() {
		return mMiniTitleView;
	}

	private class RootLayout extends LinearLayout {
		RootLayout(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return AlwaysOnTopService.this.dispatchTouchEvent(ev);
		}

		boolean dispatchToViews(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}
	}
}
