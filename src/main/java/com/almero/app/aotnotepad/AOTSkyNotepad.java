/*
 * Runs a floating note editor as an always-on-top window service, showing either an edit page for
 * writing a note, a view page for reading one, or a collapsed mini title bar. Edited text is
 * stored through the content resolver at NoteDBColumn.NOTE_DB_CONTENT_URI: the first save inserts
 * a row, and later saves update that row through mSavedUri. OnSaveState writes the window state,
 * both page texts and the dragged size to a TextPref file, and OnRestoreState reads them back.
 * Page views are re-inflated on every rebuild, so text crosses rebuilds in the mEditingString,
 * mSavedString and mTemp fields.
 */
package com.almero.app.aotnotepad;

import android.alwaysontopservice.AlwaysOnTopService;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Extends AlwaysOnTopService, which supplies the title bar, the mini title bar, the background and
 * the window callbacks used below.
 */
public class AOTSkyNotepad extends AlwaysOnTopService {
	public static final String TAG = "AOTNotePad";
	private static final boolean DEBUG = false;
	
	/**
	 * Minimum change in pixels, on either axis, between a touch point and the last applied size
	 * before a resize move is applied.
	 */
	private static final float TOUCH_THRESHOLD = 40;
	
	/**
	 * Window states kept in mViewState and written to the save file; DESTROYED also marks "nothing
	 * restored" in mSavedViewState.
	 */
	private static final int AOT_NOTEPAD_DESTROYED = -1;
	private static final int AOT_NOTEPAD_INIT = 0;
	private static final int AOT_NOTEPAD_NEW_STATE = 1;
	private static final int AOT_NOTEPAD_EDIT_STATE = 2;
	private static final int AOT_NOTEPAD_VIEW_STATE = 3;
	
	private static final String NOTEPAD_PACKAGE = "com.almero.app.notepad";
	private static final String NOTEPAD_LAUNCHER_CLASS = "com.almero.app.notepad.NotePadLauncher";
	private static final String ACTION_NOTEPAD_APPWIDGET_UPDATE = "com.almero.app.notepad.NOTEPAD_APPWIDGET_UPDATE";
	
	/**
	 * Keys of the TextPref save file; saveData writes each key, and restoreSavedData reads only
	 * the string keys that match the saved state.
	 */
	private static final String SAVE_FILE_NAME = "SAVE_FILE_NAME";
	private static final String SAVE_VIEW_STATE_INDEX = "SAVE_VIEW_STATE_INDEX";
	
	private static final String SAVE_MINI_MODE = "SAVE_MINI_MODE";
	
	private static final String SAVE_VIEW_STRING = "SAVE_VIEW_STRING";
	private static final String SAVE_EDIT_STRING = "SAVE_EDIT_STRING";
	
	private static final String SAVE_BACKUP_STRING = "SAVE_BACKUP_STRING";
	private static final String SAVE_BACKUP_WIDTH_SIZE = "SAVE_BACKUP_WIDTH";
	private static final String SAVE_BACKUP_HEIGHT_SIZE = "SAVE_BACKUP_HEIGHT";
	
	private static final int INVALED_VALUE = -1;
	private static final int BUTTON_TOP_MARGIN = 1;
	private static final int BUTTON_RIGHT_MARGIN = 10;
	private static final int TITLE_LEFT_MARGIN = 8;
	private static final int TITLE_FONT_SIZE = 14;
	/**
	 * 5242880 bytes is 5 * 1024 * 1024; when free space on the data partition is at or below this,
	 * saving is refused with the storage-full notice.
	 */
	private static final int NOTE_DATA_STORAGE_MAX_B = 5242880;
	/**
	 * Character limit passed to the LengthInputFilter on the edit box.
	 */
	private static final int NOTE_EDIT_LEN_MAX = 10000;
	private static final int DEFAULT_FOLDER_ID = 1;
	
	/**
	 * Positions of children inside the mini title bar and the main title bar; initMiniTitle and
	 * initMainTitle cast the child at these indexes, so they must match the inherited layouts.
	 */
	private static final int MINI_MODE_CHILDREN_INDEX_TITLE_TEXT = 0;
	private static final int MINI_MODE_CHILDREN_INDEX_MAX_BUTTON = 1;
	private static final int MINI_MODE_CHILDREN_INDEX_CLOSE_BUTTON = 2;
	private static final int EXPAND_MODE_CHILDREN_INDEX_MIN_BUTTON = 3;
	
	private ImageButton actionButton = null;
	private ImageButton minButton = null;
	private ImageButton closeButton = null;
	
	private TextView mTitleTextView = null;
	private ImageButton saveBtn = null;
	private LinearLayout editButton = null;
	private Button editBtn = null;
	private Button addBtn = null;
	private LinearLayout viewButton = null;
	
	
	EditText editText = null;
	TextView viewText = null;
	private TextView viewEmpty = null;
	
	private RelativeLayout mainEdit = null;
	private RelativeLayout mainView = null;
	
	Context mContext = null;
	
	private Toast mToast = null;
	
	/**
	 * Text that the next initMainEditPage puts into the edit box; it comes from the "memo" extra
	 * in onBind or from the save file, and is set to null once used.
	 */
	private String mEditingString = null;
	/**
	 * Text that initMainViewPage puts into the view page.
	 */
	String mSavedString = null;
	
	/**
	 * Copies of the edit and view text taken when the window switches to the mini title bar, used
	 * as a fallback when the pages are re-inflated.
	 */
	String mTempEditString = null;
	String mTempViewString = null;
	
	/**
	 * Text restored in the edit state; onDestroy shows the save notice only when the auto-saved
	 * text differs from it.
	 */
	String mBackupString = null;
	
	private boolean mSavedIsMiniMode = false;
	
	/**
	 * View state read from the save file, or AOT_NOTEPAD_DESTROYED when none was read;
	 * OnRestoreState uses it once and then resets it.
	 */
	private int mSavedViewState;
	
	/**
	 * Row of the note saved from this window; null makes the next saveNote insert a new row,
	 * non-null makes it update this row.
	 */
	Uri mSavedUri = null;
    private ContentObserver mObserver = null;
	
	private boolean mIsActivityLaunching = false;
	/**
	 * Set by OnSaveState so that the next onDestroy skips its auto-save, and cleared by that
	 * onDestroy.
	 */
	private boolean mIsFinishingByCall = false;
	
	/**
	 * One of the AOT_NOTEPAD_* state constants; it selects which page is built and which title is
	 * shown.
	 */
	int mViewState;
	
	private Button mEditButtonKnob;
    private Button mViewButtonKnob;
	
	/**
	 * Width and height last applied during a knob drag; a knob press seeds them with the current
	 * layout size.
	 */
	float mPreX;
	float mPreY;
	
	/**
	 * Size declared by the edit body layout, read in onCreate; it is the lower bound for resizing
	 * and the default when the save file has no size.
	 */
	private float mInitWidth;
	private float mInitHeight;
	
	/**
	 * Current window size, which showMain*Page applies and which ACTION_UP in dispatchTouchEvent
	 * updates.
	 */
	private float mLayoutWidth;
	private float mLayoutHeight;
	
	/**
	 * Upper bound in pixels for both width and height while resizing.
	 */
	private int mMaxDragSize;
	
	/**
	 * True from a knob press until the finger lifts; while it is set, dispatchTouchEvent treats
	 * moves as resizing.
	 */
	boolean mIsDown = false;
	
	/**
	 * A non-empty "memo" extra is kept in mEditingString so that initMainEditPage opens with that
	 * text; an empty memo leaves any earlier value in place.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
    		Bundle bundle = intent.getExtras();
    		if (bundle != null) {
    			String memo = bundle.getString("memo");
    			if (memo != null) {
    				if (memo.length() > 0) {
    					mEditingString = memo;
    				}
    			}
    		}
    	}
		return super.onBind(intent);
	}
	
	/**
	 * restoreSavedData must run first because it fills mSavedIsMiniMode, mSavedViewState and the
	 * size. Without a saved state the window opens on a new note, and each saved flag is reset
	 * after use so that a later restore without a file does not reuse it.
	 */
	@Override
	public void OnRestoreState() {
		super.OnRestoreState();
		restoreSavedData();
		if (mSavedIsMiniMode == true) {
			setMiniMode(true);
			mSavedIsMiniMode = false;
		}
		int viewstate;
		if (mSavedViewState != AOT_NOTEPAD_DESTROYED) {
			viewstate = mSavedViewState;
			mSavedViewState = AOT_NOTEPAD_DESTROYED;
		} else {
			viewstate = AOT_NOTEPAD_NEW_STATE;
		}
		mViewState = viewstate;
		updateUI();
	}

	/**
	 * After the state is written, mIsFinishingByCall stops the following onDestroy from also
	 * saving the note to the database.
	 */
	@Override
	public void OnSaveState() {
		super.OnSaveState();
    	saveData();
    	mIsFinishingByCall = true;
    	mSavedIsMiniMode = false;
    }
	
	/**
	 * Ensures a folder row exists, records the initial size and screen bound, and enables the IME
	 * for the window. The edit body is inflated here only to read its declared size;
	 * initMainEditPage inflates it again.
	 */
	public void onCreate() {
		super.onCreate();
		
		mContext = this;
		loadConfig(mContext);
		mViewState = AOT_NOTEPAD_INIT;
		
		mSavedUri = null;
		
		mainEdit = (RelativeLayout)getLayoutInflater(R.layout.alwayson_notepad_edit_body);
		mInitWidth = mainEdit.getLayoutParams().width;
		mInitHeight = mainEdit.getLayoutParams().height;
		
		mLayoutWidth = mInitWidth;
		mLayoutHeight = mInitHeight;
		
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics(); 
		int width = displayMetrics.widthPixels; 
		int height = displayMetrics.heightPixels;
		
		// the window may be dragged up to 80% of the shorter screen side
		if (width > height) {
			// Integer math: on a 1280 x 720 screen the shorter side is 720, so 720 * 80 / 100 =
			// 576 pixels.
			mMaxDragSize = height * 80 /100;
		} else {
			mMaxDragSize = width * 80 /100;
		}
		setUseIME(true);
	}
	
	/**
	 * When the folder table is empty or cannot be queried, the window hides itself right after
	 * being shown and reports that the database is unavailable.
	 */
	public void onWindowShown () {
		super.onWindowShown();
		
		if (!isNotepadDBAvailable(mContext)) {
			requestHideSelf();
			popupNoti(R.string.noti_notepad_db_not_available);
		}
	}
	
	/**
	 * Rebuilds the window content, for example after rotation, through updateUI.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateUI();
	}
	
	/**
	 * In the full window, any resize still held is cancelled first, which releases the position
	 * fixing and resets both knobs. updateAlwaysOnView rebuilds the pages, after which an empty
	 * edit box gets the saved copy of its text or the hint, and the title follows mViewState.
	 */
	private void updateUI() {
		if (isMiniMode() == true) {
			initMiniTitle();
		} else {
			if (mIsDown == true) {
				mIsDown = false;
				setPositionFixing(mIsDown);
				if (mEditButtonKnob != null) {
					mEditButtonKnob.setBackgroundResource(R.drawable.cursor_knob);
				}
				if (mViewButtonKnob != null) {
					mViewButtonKnob.setBackgroundResource(R.drawable.cursor_knob);
				}
			}
			updateAlwaysOnView();
			if (editText != null) {
				if (editText.getText().length() == 0 ) {
					if (mTempEditString != null && mTempEditString.length() > 0) {
						editText.setText(mTempEditString);
					} else {
						editText.setHint(R.string.edit_mode_no_text);
					}
				}
				if (editText.isFocused() == false) {
					editText.requestFocus();
				}
				editText.invalidate();
			}
			if (mViewState == AOT_NOTEPAD_NEW_STATE) {
				setTitleText(R.string.new_title);
			} else if (mViewState == AOT_NOTEPAD_EDIT_STATE) {
				setTitleText(R.string.edit_title);
			} else {
				// This branch takes every state other than new or edit, so viewText must already
				// be built here.
				setTitleText(R.string.view_title);
				viewText.invalidate();
			}
		}
		
	}
	
	/**
	 * Closes the keyboard before hiding so that it is not left open over other apps.
	 */
	public void requestHideSelf() {
		hideSoftInput();
		super.requestHideSelf();
	}
	
	/**
	 * The observer watches the saved note URI and its descendants; finalizeObserver must be called
	 * before a new one is set, because only one is kept in mObserver.
	 */
	private void initObserver(Uri uri) {
        mObserver = new NoteContentObserver(AOTSkyNotepad.this);
        getContentResolver().registerContentObserver(uri, true, mObserver);
    }
    
    private void finalizeObserver() {
        if(mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
	
	
	/**
	 * Builds the content for the current mode. The full window inflates fresh title, edit and view
	 * views each time, so their text comes from the carry-over fields. INIT and NEW both open an
	 * empty new page, EDIT keeps the current edit text, and any other state shows the view page.
	 */
	@Override
	public View onCreateAlwaysOnView() {
		View onCreateView = null;
		if (isMiniMode() == true) {
			initMiniTitle();
			onCreateView = getMiniTitleBar();
		} else {
			initMainTitle();

			initMainEditPage();

			initMainViewPage();

			getAlwaysOnTopBG().getBackground().setAlpha(100);
			setBGColor(0x00000000);
    		if (mViewState == AOT_NOTEPAD_INIT) {
    			showMainNewPage();
    			onCreateView = mainEdit;
    		} else if (mViewState == AOT_NOTEPAD_NEW_STATE) {
    			showMainNewPage();
    			onCreateView = mainEdit;
    		} else if (mViewState == AOT_NOTEPAD_EDIT_STATE) {
    			showMainEditPage(null);
    			onCreateView = mainEdit;
    		} else {
    			showMainViewPage();
    			onCreateView = mainView;
    		}
		}

		return onCreateView;
	}
	
	/**
	 * Only mode true is handled here, and it prepares the mini title bar. Before the pages are
	 * dropped, non-empty text of the active page is copied into the matching pair of fields. For
	 * example, edit text "abc" sets mEditingString and mTempEditString to "abc", so the next
	 * rebuild restores it.
	 */
	@Override
	public void onChangeModeAlwaysOnView(boolean mode) {
		super.onChangeModeAlwaysOnView(mode);

		if (mode == true) {
			initMiniTitle();
			
			if (mViewState == AOT_NOTEPAD_NEW_STATE || mViewState == AOT_NOTEPAD_EDIT_STATE) {
				if (editText != null) {
					String text = editText.getText().toString();
					if (text.length() > 0) {
						mEditingString = text;
						mTempEditString = mEditingString;
					}
				}
				hideSoftInput();
		    } else {
				if (viewText != null) {
					String text = viewText.getText().toString();
					if (text.length() > 0) {
						mSavedString = text;
						mTempViewString = mSavedString;
					}
		        }
		    }
			LinearLayout miniTitle = (LinearLayout)getMiniTitleBar();
			if (miniTitle != null) {
				// The height is set again here because this path restores the bar height before
				// focusing the maximize button.
				miniTitle.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.SKY_App_Title_Bar_Height);
				ImageButton maxButton = (ImageButton)miniTitle.getChildAt(MINI_MODE_CHILDREN_INDEX_MAX_BUTTON);
				if (maxButton != null) {
					maxButton.requestFocus();
				}
			}
		}
	}
	
	/**
	 * Unless OnSaveState came first, a window left in the new or edit state auto-saves non-empty
	 * text. If mBackupString is "abc" and the text is "abc", the note is saved without a notice;
	 * if the text is "abcd", the notice shows and the backup is cleared. Afterwards the observer
	 * is removed and all view references are dropped.
	 */
	@Override
	public void onDestroy() {
		if( mIsFinishingByCall == false ){
        	if (mViewState == AOT_NOTEPAD_NEW_STATE || mViewState == AOT_NOTEPAD_EDIT_STATE) {
        		// Free space at or below the limit only shows the storage-full notice, and nothing
        		// is saved.
        		if (getDataStorageFileSize() <= NOTE_DATA_STORAGE_MAX_B) {
        			popupNoti(R.string.noti_data_storage_full);
    			} else {
    				if (editText != null) {
	            		String text = editText.getText().toString();
	            		if (text.length() > 0) {
	            			boolean ret = saveNote(text);
							if (ret == true) {
		            			editText.setText("");
		            			
		            			if (mBackupString != null) {
		            				if (!mBackupString.equals(text)) {
		            					popupNoti(R.string.noti_save);
		            					mBackupString = null;
		            				} 
		            			} else {
		            				popupNoti(R.string.noti_save);
		            			}
							}
	            		}
	            	}
    			}

    			// Set even when nothing was saved, so this window is no longer treated as being in
    			// the new or edit state.
    			mViewState = AOT_NOTEPAD_DESTROYED;
            }
		} else {
        	// The skip set by OnSaveState applies to one destroy only.
        	mIsFinishingByCall = false;
		}
		super.onDestroy();
		hideSoftInput();
		
		finalizeObserver();
		
		if (mSavedUri != null) {
            mSavedUri = null;
        }
		
		if (actionButton != null) {
			actionButton = null;
		}
		if (minButton != null) {
			minButton = null;
		}
		if (closeButton != null) {
			closeButton = null;
		}
		if (mTitleTextView != null) {
			mTitleTextView = null;
		}
		if (saveBtn != null) {
			saveBtn = null;
		}
		if (editButton != null) {
			editButton = null;
		}
		if (editBtn != null) {
			editBtn = null;
		}
		if (viewButton != null) {
			viewButton = null;
		}
		
		if (editText != null) {
			editText = null;
		}
		if (viewText != null) {
			viewText = null;
		}
		if (viewEmpty != null) {
			viewEmpty = null;
		}
		if (mainEdit != null) {
			mainEdit = null;
		}
		if (mainView != null) {
			mainView = null;
		}
		if (mToast != null) {
			mToast = null;
		}
		if (mContext != null) {
			mContext = null;
		}
	}
	
	/**
	 * Styles the inherited mini title bar: its title, maximize and close children are looked up by
	 * the MINI_MODE_CHILDREN_INDEX constants. The bar width is reset to mInitWidth, not to the
	 * dragged size.
	 */
	private void initMiniTitle() {
		LinearLayout miniTitle = (LinearLayout)getMiniTitleBar();
		if (miniTitle != null) {
			miniTitle.setBackgroundResource(R.drawable.aot_min_title_bg);
			miniTitle.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.SKY_App_Title_Bar_Height);
			
			setMiniTitleText(R.string.view_title); 
			
			LinearLayout titleTextLayout = (LinearLayout)miniTitle.getChildAt(MINI_MODE_CHILDREN_INDEX_TITLE_TEXT);
			ViewGroup.LayoutParams titleTextParams = titleTextLayout.getLayoutParams();
			// The height comes from the title text child, so the bar is only as tall as that
			// child's layout asks.
			miniTitle.setLayoutParams(new LinearLayout.LayoutParams((int)mInitWidth, titleTextParams.height));
						
			TextView miniTitleView = (TextView)getMiniTitleView();
			miniTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TITLE_FONT_SIZE);
			miniTitleView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) miniTitleView.getLayoutParams();
			param.setMargins(18, 0, 0, 0);
			miniTitleView.setLayoutParams(param);
			
			ImageButton maxButton = (ImageButton)miniTitle.getChildAt(MINI_MODE_CHILDREN_INDEX_MAX_BUTTON);
			maxButton.setImageDrawable(null);
			maxButton.setBackgroundResource(R.drawable.notepad_maximize_button);
			
			LinearLayout.LayoutParams maxButtonParams = (LinearLayout.LayoutParams) maxButton.getLayoutParams();
			maxButtonParams.rightMargin = BUTTON_RIGHT_MARGIN;
			maxButtonParams.topMargin = BUTTON_TOP_MARGIN;
				
			ImageButton closeButton = (ImageButton)miniTitle.getChildAt(MINI_MODE_CHILDREN_INDEX_CLOSE_BUTTON);
			closeButton.setImageDrawable(null);
			closeButton.setBackgroundResource(R.drawable.notepad_close_button);
				
			LinearLayout.LayoutParams closeButtonParams = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
			closeButtonParams.rightMargin = BUTTON_RIGHT_MARGIN;
			closeButtonParams.topMargin = BUTTON_TOP_MARGIN;
			
			getAlwaysOnTopBG().getBackground().setAlpha(100);
			setBGColor(0x00000000);
		}
	}
	
	/**
	 * Events are always passed on to super afterward, so the normal view handling still runs while
	 * resizing.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// while the resize knob is held, touch moves resize the window
		if (isMiniMode() == false) {
			if (mIsDown == true) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					float x = ev.getX();
					float y = ev.getY(); 
					// The distance is taken from the last applied size, not from the previous
					// touch point. For example, with mPreX at 300, a touch at x = 330 gives dx =
					// 30 and nothing happens, while x = 345 gives dx = 45 and a resize.
					float dx = Math.abs(x - mPreX); 
					float dy = Math.abs(y - mPreY); 
					
					if (dx >= TOUCH_THRESHOLD || dy >= TOUCH_THRESHOLD) {
						// Clamp each axis into [initial size, mMaxDragSize]. With mInitWidth 300
						// and mMaxDragSize 576, x = 100 becomes 300 and x = 900 becomes 576.
						if (x < mInitWidth) {
							x = mInitWidth;
						} else if (x >= mMaxDragSize) {
							x = mMaxDragSize;
						}
						if(y < mInitHeight) { 
							y = mInitHeight;
						} else if (y >= mMaxDragSize) {
							y = mMaxDragSize;
						}
						// Only the page that is showing is resized; every state other than view
						// resizes the edit body.
						if (mViewState == AOT_NOTEPAD_VIEW_STATE) {
							if (mainView != null) {
								mainView.setLayoutParams(new ViewGroup.LayoutParams((int)x, (int)y));
								setAlwaysOnView(mainView);
							}
						} else {
							if (mainEdit != null) {
								mainEdit.setLayoutParams(new ViewGroup.LayoutParams((int)x, (int)y));
								setAlwaysOnView(mainEdit);
							}
						}
						
						if (mEditButtonKnob != null) {
							mEditButtonKnob.setBackgroundResource(R.drawable.cursor_knob_selection);
						}
						if (mViewButtonKnob != null) {
							mViewButtonKnob.setBackgroundResource(R.drawable.cursor_knob_selection);
						}
						
						// The clamped size becomes the reference for the next threshold check and
						// for ACTION_UP.
						mPreX = x; 
						mPreY = y;
						
					}
					break;
				case MotionEvent.ACTION_UP:
					setPositionFixing(false);
					
					// Commits the last applied size; if no move passed the threshold, mPreX still
					// holds the old layout size, so the size is unchanged.
					mLayoutWidth = mPreX;
					mLayoutHeight = mPreY;
					
					if (mEditButtonKnob != null) {
						mEditButtonKnob.setBackgroundResource(R.drawable.cursor_knob);
					}
					if (mViewButtonKnob != null) {
						mViewButtonKnob.setBackgroundResource(R.drawable.cursor_knob);
					}
					if (editText != null) {
						if (editText.isFocused() == false) {
							editText.requestFocus();
						}
					}
					mIsDown = false;
					break;
				default:
					break;
				}
			}		
		}
		return super.dispatchTouchEvent(ev);
    }
	
	/**
	 * Styles the inherited title bar and creates both header views: editButton, holding the save
	 * button, for the new and edit pages, and viewButton, holding the add button, for the view
	 * page. The showMain*Page methods swap these in with setTitleBarExView.
	 */
	private void initMainTitle() {
		LinearLayout title = (LinearLayout)getTitleBar();
		
		title.setBackgroundResource(R.drawable.alwayson_notepad_title_bg);
		title.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.SKY_App_Title_Bar_Height);
		
		actionButton = (ImageButton)getActionBtn();
		actionButton.setImageDrawable(null);
		actionButton.setBackgroundResource(R.drawable.alwayson_notepad_actionbar_new_btn_bg);
		
		LinearLayout.LayoutParams actionButtonParams = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
		actionButtonParams.leftMargin = 12;
		actionButtonParams.topMargin = BUTTON_TOP_MARGIN;
		actionButton.setVisibility(View.VISIBLE);
		
		setActionBtnOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showMainNewPage();
			}
        });
		
		setTitleText(R.string.new_title);
		mTitleTextView = (TextView)getTitleView();
		mTitleTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TITLE_FONT_SIZE);
		mTitleTextView.setPadding(TITLE_LEFT_MARGIN, 0, 0, 0);
		
		editButton = (LinearLayout)getLayoutInflater(R.layout.alwayson_notepad_edit_head);
		saveBtn = (ImageButton)editButton.findViewById(R.id.btn_save);
		saveBtn.setOnTouchListener(getMoveListener());
		saveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Empty text skips saveNote because of the short-circuit, and the cursor only
				// moves to the end. A successful save clears the box and returns to the new state,
				// while mSavedUri keeps pointing at the saved row.
				if (getDataStorageFileSize() <= NOTE_DATA_STORAGE_MAX_B) {
					popupNoti(R.string.noti_data_storage_full);
					editText.setSelection(editText.length());
				} else {
					if (editText != null) {
						String text = editText.getText().toString();
						boolean ret = text.length() > 0 && saveNote(text);
						if (ret == true) {
							editText.setText("");
							mViewState = AOT_NOTEPAD_NEW_STATE;
							updateAlwaysOnView();
							showSoftInput();
							popupNoti(R.string.noti_save);
						} else {
							editText.setSelection(editText.length());
						}
					} else {
						editText.setSelection(editText.length());
					}
				}
			}
		});
		
		// Adding a note clears mSavedUri, so the next save inserts a new row instead of
		// overwriting the note just viewed.
		viewButton = (LinearLayout)getLayoutInflater(R.layout.alwayson_notepad_view_head);
		addBtn = (Button)viewButton.findViewById(R.id.btn_add);
		addBtn.setOnTouchListener(getMoveListener());
		addBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (getDataStorageFileSize() <= NOTE_DATA_STORAGE_MAX_B) {
					popupNoti(R.string.noti_data_storage_full);
				} else {
					if (mIsActivityLaunching == false) {
						mIsActivityLaunching = true;
						// Only when the top task is not from NOTEPAD_PACKAGE; mIsActivityLaunching
						// is cleared again before onClick returns.
						if (isNotepadRunning() != true) {
							mSavedUri = null;
			        		updateAlwaysOnView();
							showMainNewPage();
							showSoftInput();
						}
						mIsActivityLaunching = false;
					}
				}
			}
		});
		
		// The minimize button is taken by child position from the inherited title bar.
		minButton = (ImageButton)title.getChildAt(EXPAND_MODE_CHILDREN_INDEX_MIN_BUTTON);
		minButton.setImageDrawable(null);
		minButton.setBackgroundResource(R.drawable.notepad_minimize_button);
		
		LinearLayout.LayoutParams minButtonParams = (LinearLayout.LayoutParams) minButton.getLayoutParams();
		minButtonParams.rightMargin = BUTTON_RIGHT_MARGIN;
		minButtonParams.topMargin = BUTTON_TOP_MARGIN;
		
		closeButton = (ImageButton)getCloseBtn();
		closeButton.setImageDrawable(null);
		closeButton.setBackgroundResource(R.drawable.notepad_close_button);
		
		LinearLayout.LayoutParams closeButtonParams = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
		closeButtonParams.rightMargin = BUTTON_RIGHT_MARGIN;
		closeButtonParams.topMargin = BUTTON_TOP_MARGIN;
	}
	
	/**
	 * Inflates a fresh edit body and fills it with mEditingString when that is non-empty,
	 * otherwise with a non-empty mTempEditString. A non-null mEditingString is always consumed, so
	 * it fills the box only once.
	 */
	private void initMainEditPage() {
		mainEdit = (RelativeLayout)getLayoutInflater(R.layout.alwayson_notepad_edit_body);
		editText = (EditText)mainEdit.findViewById(R.id.mEdit);
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				editText.setCursorVisible(true);	
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        });
		if (mEditingString != null) {
			if (mEditingString.length() > 0) {
				editText.setText(mEditingString);
				if (editText.isFocused() == false) {
					editText.requestFocus();
				}
				editText.setSelection(editText.length());
			} else {
				if (mTempEditString != null && mTempEditString.length() > 0) {
					editText.setText(mTempEditString);
					if (editText.isFocused() == false) {
						editText.requestFocus();
					}
					editText.setSelection(editText.length());
				}
			}
			mEditingString = null;
		} else {
			if (mTempEditString != null && mTempEditString.length() > 0) {
				editText.setText(mTempEditString);
				if (editText.isFocused() == false) {
					editText.requestFocus();
				}
				editText.setSelection(editText.length());
			}
		}
		// setFilters replaces every filter on the view with this single length filter.
		InputFilter[] lengthfilter = new InputFilter[1];
		lengthfilter[0] = new LengthInputFilter(NOTE_EDIT_LEN_MAX);
		editText.setFilters(lengthfilter);
		
		// Pressing the knob starts a resize: it closes the keyboard, fixes the window position and
		// sets mIsDown, so that dispatchTouchEvent handles the following moves.
		mEditButtonKnob = (Button)mainEdit.findViewById(R.id.knob);
		mEditButtonKnob.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPreX = mLayoutWidth;
					mPreY = mLayoutHeight;
					hideSoftInput();
					setPositionFixing(true);
					mIsDown = true;
					mEditButtonKnob.setBackgroundResource(R.drawable.cursor_knob_selection);
					break;
				case MotionEvent.ACTION_UP:
					// Returning true for other events keeps the move stream on the knob, while
					// ACTION_UP returns false so the release still reaches default handling.
					return false;
				default:
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Inflates a fresh view body, using mSavedString when non-empty and otherwise a non-empty
	 * mTempViewString. Its knob starts a resize like the edit knob but leaves the keyboard alone.
	 */
	final void initMainViewPage() {
		mainView = (RelativeLayout)getLayoutInflater(R.layout.alwayson_notepad_view_body);
		viewText = (TextView)mainView.findViewById(R.id.mView);
			// Tapping the text switches to the edit page with null, which keeps whatever the edit
			// box already holds.
			viewText.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showMainEditPage(null);
				showSoftInput();
			}
		});
		// The key listener always returns false, so keys get default handling.
		viewText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				return false;
			}
		});

		if (mSavedString != null) {
			if (mSavedString.length() > 0) {
				viewText.setText(mSavedString);
			} else {
				if (mTempViewString != null && mTempViewString.length() > 0) {
					viewText.setText(mTempViewString);
				} 
			}
		} else {
			if (mTempViewString != null && mTempViewString.length() > 0) {
				viewText.setText(mTempViewString);
			}
		}
		viewEmpty = (TextView)mainView.findViewById(R.id.mEmpty);
		mViewButtonKnob = (Button)mainView.findViewById(R.id.knob);
		mViewButtonKnob.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPreX = mLayoutWidth;
					mPreY = mLayoutHeight;
					setPositionFixing(true);
					mIsDown = true;
					mViewButtonKnob.setBackgroundResource(R.drawable.cursor_knob_selection);
					break;
				case MotionEvent.ACTION_UP:
					break;
				default:
					break;
				}
				// Returns false for every event, so the knob does not consume the touch; the
				// resize itself runs in dispatchTouchEvent through mIsDown.
				return false;
			}
		});
	}

	/**
	 * Shows the edit body at the current window size with the new title, without clearing the edit
	 * text. initMainTitle must have run first, since mTitleTextView, actionButton and editButton
	 * are used directly.
	 */
	final void showMainNewPage() {
		// Clearing the URI makes the next save insert a new note.
		mSavedUri = null;
		setTitleText(R.string.new_title);
		mTitleTextView.setPadding(TITLE_LEFT_MARGIN, 0, 0, 0);
		actionButton.setVisibility(View.VISIBLE);
		setTitleBarExView(editButton);
		mainEdit.setLayoutParams(new ViewGroup.LayoutParams((int)mLayoutWidth, (int)mLayoutHeight));
		setAlwaysOnView(mainEdit);
		if (editText.isFocused() == false) {
			editText.requestFocus();
		}
		editText.setSelection(editText.length());
		mViewState = AOT_NOTEPAD_NEW_STATE;
	}
	
	/**
	 * Same page as a new note, but mSavedUri is kept, so saving updates the existing row; a null
	 * argument keeps the current text.
	 */
	final void showMainEditPage(CharSequence cSText) {
		setTitleText(R.string.edit_title);
		mTitleTextView.setPadding(TITLE_LEFT_MARGIN, 0, 0, 0);
		actionButton.setVisibility(View.VISIBLE);
		setTitleBarExView(editButton);
		mainEdit.setLayoutParams(new ViewGroup.LayoutParams((int)mLayoutWidth, (int)mLayoutHeight));
		setAlwaysOnView(mainEdit);
		if (editText.isFocused() == false) {
			editText.requestFocus();
		}
		if (cSText != null) {
			editText.setText(cSText);
		}
		editText.setSelection(editText.length());
		mViewState = AOT_NOTEPAD_EDIT_STATE;
	}
	
	/**
	 * Switches to the view body and its header. When the text is empty, the placeholder view
	 * replaces it.
	 */
	final void showMainViewPage() {
		setTitleText(R.string.view_title);
		mTitleTextView.setPadding(TITLE_LEFT_MARGIN, 0, 0, 0);
		if (viewText.getText().toString().length() <= 0) {
			viewText.setVisibility(View.GONE);
			viewEmpty.setVisibility(View.VISIBLE);
		} else {
			viewText.setVisibility(View.VISIBLE);
			viewEmpty.setVisibility(View.GONE);
		}
		actionButton.setVisibility(View.VISIBLE);
		setTitleBarExView(viewButton);
		mainView.setLayoutParams(new ViewGroup.LayoutParams((int)mLayoutWidth, (int)mLayoutHeight));
		setAlwaysOnView(mainView);
		mViewState = AOT_NOTEPAD_VIEW_STATE;
	}
	
	/**
	 * Both keyboard helpers do nothing until editText exists; hideSoftInput uses the edit box's
	 * window token.
	 */
	final void showSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && editText != null) {
			imm.showSoftInput(editText, 0);
		}
	}
	
	final void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && editText != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
	
	/**
	 * Returns false only when the folder table is empty or cannot be queried, and then also hides
	 * the window. Otherwise it inserts or updates the note by mSavedUri, broadcasts the widget
	 * update action and returns true.
	 */
	final boolean saveNote(String textBody) {
		boolean returnValue = false;
		
		boolean ret = false;
		ret = isNotepadDBAvailable(mContext);
		if (ret) {
			ContentValues values = new ContentValues();
			values.put("folder_index", DEFAULT_FOLDER_ID);
			values.put("note", textBody);
			values.put("modified", System.currentTimeMillis());
    		// font_size is set only on insert, so updates keep the stored size.
    		if (mSavedUri == null) {
    			values.put("font_size", getResources().getDimensionPixelSize(R.dimen.notepad_editable_text_size_default));
    			
    			Uri distUri;
    			// The old observer is dropped before the URI it watches is replaced.
    			finalizeObserver();
    			
				String[] projection = new String[] {
					"_id"
				};
				Cursor mCursor = null;
				mCursor = mContext.getContentResolver().query(NoteDBColumn.FOLDER_DB_CONTENT_URI, projection, null, null, null);
				if (mCursor != null) {
					// a note needs at least one folder to belong to
					if (mCursor.getCount() == 0) {
						ContentValues ret_newfolder = new ContentValues();
						mContext.getContentResolver().insert(NoteDBColumn.FOLDER_DB_CONTENT_URI, ret_newfolder);
					}
					mCursor.close();
				}
				
    			distUri = mContext.getContentResolver().insert(NoteDBColumn.NOTE_DB_CONTENT_URI, values);
    			mSavedUri = distUri;
    			// Observation moves to the newly inserted row.
    			initObserver(mSavedUri);
    		} else {
    			mContext.getContentResolver().update(mSavedUri, values, null, null);
    		}
    		
			// Sent after both insert and update.
			Intent updateAppWidgetIntent = new Intent(ACTION_NOTEPAD_APPWIDGET_UPDATE);
			mContext.sendBroadcast(updateAppWidgetIntent);
			
			returnValue = true;
		} else {
			requestHideSelf();
			popupNoti(R.string.noti_notepad_db_not_available);
			returnValue = false;
		}
		return returnValue;
	}
	
	/**
	 * mIsActivityLaunching blocks repeated launches while one is under way. It is cleared once the
	 * launch attempt is over, whether or not the notepad app was already in front.
	 */
	final void showNotepad() {
		if( mIsActivityLaunching == false ){
        	mIsActivityLaunching = true;
	        if( !isNotepadRunning() ){		
				// Opens the launcher class in NOTEPAD_PACKAGE in a new task; if it cannot be
				// found, the exception is caught and nothing else happens.
				Intent nepad_launcherIntent = new Intent();
        		nepad_launcherIntent.setClassName(NOTEPAD_PACKAGE, NOTEPAD_LAUNCHER_CLASS);
        		nepad_launcherIntent.setAction(Intent.ACTION_MAIN);
        		nepad_launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        		nepad_launcherIntent.setFlags(	Intent.FLAG_ACTIVITY_NEW_TASK |
												Intent.FLAG_ACTIVITY_CLEAR_TOP |
												Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		nepad_launcherIntent.putExtra("intent_action_view", true);
        		nepad_launcherIntent.putExtra("folder_index", DEFAULT_FOLDER_ID);
        		try {
        			startActivity(nepad_launcherIntent);
        		} catch( ActivityNotFoundException e ) {
        		}
        	}
	        mIsActivityLaunching = false;
        }
	}
    
    /**
     * Looks only at the top task, so this is true just when an activity of NOTEPAD_PACKAGE is in
     * front, not when it is merely running behind.
     */
    private boolean isNotepadRunning() {
        ActivityManager am = (ActivityManager)getSystemService(AlwaysOnTopService.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
        return NOTEPAD_PACKAGE.equals( topTask.topActivity.getPackageName() );
    }
    
    /**
     * A single Toast is created on first use with a themed context; later calls set its text and
     * show it again.
     */
    final void popupNoti(int msgid_notice) {
        if (mToast == null) {
        	ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, 16974597);
        	mToast = Toast.makeText(wrapper, msgid_notice, Toast.LENGTH_SHORT);
        }
        if (mToast != null) {
        	mToast.setText(msgid_notice);
        	mToast.show();
        }
    }

	/**
	 * Makes sure at least one folder row exists, inserting an empty one when the folder table has
	 * none; a null cursor skips the check.
	 */
	private void loadConfig(Context context) {
		String[] projection = new String[] {
			"_id"
		};
		Cursor mCursor = null;
		mCursor = context.getContentResolver().query(NoteDBColumn.FOLDER_DB_CONTENT_URI, projection, null, null, null);
		if (mCursor != null) {
			if (mCursor.getCount() == 0) {
				defaultFolderCreate(context);
			}
			mCursor.close();
		}
	}

	private void defaultFolderCreate(Context context) {
		ContentValues ret_newfolder = new ContentValues();
		context.getContentResolver().insert(NoteDBColumn.FOLDER_DB_CONTENT_URI, ret_newfolder);
		
	}
	
	/**
	 * Reads the TextPref save file when it exists. mSavedViewState is set to DESTROYED first so
	 * that a missing file or missing key counts as nothing restored. Size defaults to the initial
	 * size. The state picks which strings are read: new reads the edit text, edit also reads the
	 * backup, and any other stored state reads the view text.
	 */
	private void restoreSavedData() {
		this.mSavedViewState = AOT_NOTEPAD_DESTROYED;
		
		boolean existNotePad;
		existNotePad = false;
		
		String savefilepath;
		// The same path expression is used in saveData, so both methods work on one file.
		savefilepath = this.getFilesDir().getAbsolutePath() + SAVE_FILE_NAME;
		
		existNotePad = TextPref.isExist(savefilepath);
		
		if (existNotePad == true) {
			TextPref noteSave = new TextPref(savefilepath);
			noteSave.Ready();
			
			this.mSavedIsMiniMode = noteSave.ReadBoolean(SAVE_MINI_MODE, false);
			
			this.mLayoutWidth = noteSave.ReadFloat(SAVE_BACKUP_WIDTH_SIZE, mInitWidth);
			this.mLayoutHeight = noteSave.ReadFloat(SAVE_BACKUP_HEIGHT_SIZE, mInitHeight);
			
			this.mSavedViewState = noteSave.ReadInt(SAVE_VIEW_STATE_INDEX, AOT_NOTEPAD_DESTROYED);
			if (this.mSavedViewState == AOT_NOTEPAD_DESTROYED) {
				noteSave.EndReady();
			} else {
				if (this.mSavedViewState == AOT_NOTEPAD_NEW_STATE) {
					this.mEditingString = noteSave.ReadString(SAVE_EDIT_STRING, null);
					this.mBackupString = null;
		    	} else if (this.mSavedViewState == AOT_NOTEPAD_EDIT_STATE) {
					this.mEditingString = noteSave.ReadString(SAVE_EDIT_STRING, null);
					this.mBackupString = noteSave.ReadString(SAVE_BACKUP_STRING, null);
		    	} else {
					this.mSavedString = noteSave.ReadString(SAVE_VIEW_STRING, null);
					this.mBackupString = null;
		    	}
				noteSave.EndReady();
			}
		}
		
	}
	
	/**
	 * In mini mode with either page missing, nothing is written. Otherwise mini mode, state, both
	 * page texts, the backup and the size are all written, and restoreSavedData later reads back
	 * only what the state needs.
	 */
	private void saveData() {
    	if (isMiniMode() == true) {
			if (viewText == null || editText == null) {
				return;
			}
		}
		String savefilepath;
		savefilepath = this.getFilesDir().getAbsolutePath() + SAVE_FILE_NAME;
		TextPref noteSave = new TextPref(savefilepath);
		noteSave.Ready();
		noteSave.WriteBoolean(SAVE_MINI_MODE, this.isMiniMode());
		
		noteSave.WriteInt(SAVE_VIEW_STATE_INDEX, mViewState);
		noteSave.WriteString(SAVE_VIEW_STRING, viewText.getText().toString());
		noteSave.WriteString(SAVE_EDIT_STRING, editText.getText().toString());
		noteSave.WriteString(SAVE_BACKUP_STRING, mBackupString);
		
		noteSave.WriteFloat(SAVE_BACKUP_WIDTH_SIZE, mLayoutWidth);
		noteSave.WriteFloat(SAVE_BACKUP_HEIGHT_SIZE, mLayoutHeight);
		
		noteSave.CommitWrite();
		noteSave.EndReady();
	}
	
	/**
	 * Returns free bytes on the data partition as available blocks times block size, computed as
	 * long. For example, 2,000,000 blocks of 4096 bytes is 8,192,000,000, which would overflow an
	 * int.
	 */
	final long getDataStorageFileSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		
		return availableBlocks*blockSize;
	}

	private void setBGColor(int color) {
		this.getAlwaysOnTopBG().setBackgroundColor(color);
	}
	
	/**
	 * True only when the folder query returns a cursor with at least one row; a null cursor or an
	 * empty table gives false.
	 */
	private boolean isNotepadDBAvailable(Context context) {
		boolean ret = false;
		Cursor mCursor = null;
		String[] projection = new String[] {
			"_id"
		};
		mCursor = context.getContentResolver().query(NoteDBColumn.FOLDER_DB_CONTENT_URI, projection, null, null, null);
		if (mCursor != null) {
			if (mCursor.getCount() == 0) {
				ret = false;
			} else {
				ret = true;
			}
			mCursor.close();
		}
		return ret;
	}
}
