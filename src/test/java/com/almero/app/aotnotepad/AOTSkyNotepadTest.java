/*
 * Tests AOTSkyNotepad under Robolectric against a NotePadProvider registered for each test. Each
 * test binds the service through a ServiceController, then drives its window with view clicks and
 * synthetic touch events sent to the window's root. After that it idles the main looper, so that
 * posted work and content-observer callbacks run. It then checks the title, visibility, toasts,
 * broadcasts, launched activities and rows of the note table. The helpers find the title-bar
 * buttons by their child position and measure the page through the layout params of the knob's
 * parent.
 */
package com.almero.app.aotnotepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.almero.app.notepad.NotePadProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AOTSkyNotepadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	/**
	 * Replaced by every bind, so destroy() always acts on the service bound last.
	 */
	private ServiceController<AOTSkyNotepad> controller;
	private AOTSkyNotepad notepad;

	@Before
	public void installHosts() {
		Robolectric.setupContentProvider(NotePadProvider.class, NoteDBColumn.AUTHORITY);
		// 25600 blocks of ShadowStatFs's 4096 bytes come to 100 MB, well above the amount the
		// notepad needs to save.
		freeBlocks(25600);
	}

	private static void freeBlocks(int blocks) {
		// Total, free and available block counts are all set to the same number.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
	}

	private static void idle() {
		// Runs everything queued on the main looper, including NoteContentObserver callbacks,
		// whose Handler uses that looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A null memo puts no extra on the intent at all, which is not the same as an empty string.
	 * Each call builds a fresh service instance.
	 */
	private AOTSkyNotepad bind(String memo) {
		Intent intent = new Intent(app, AOTSkyNotepad.class);
		if (memo != null) {
			intent.putExtra("memo", memo);
		}
		controller = Robolectric.buildService(AOTSkyNotepad.class, intent).create().bind();
		idle();
		notepad = controller.get();
		return notepad;
	}

	private List<String> rows(Uri table, String column) {
		List<String> rows = new ArrayList<>();
		// Ordered by _id, so the list follows insert order.
		Cursor cursor = resolver.query(table, new String[] {column}, null, null, "_id");
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0));
		}
		cursor.close();
		return rows;
	}

	private List<String> notes() {
		return rows(NoteDBColumn.NOTE_DB_CONTENT_URI, "note");
	}

	private String title() {
		return ((TextView) notepad.getTitleView()).getText().toString();
	}

	private View window(int id) {
		return notepad.getAlwaysOnTopBG().findViewById(id);
	}

	/**
	 * The title bar holds the action button, title, extra slot, mini-mode button and close button
	 * in that order, so index 3 is the button that turns mini mode on.
	 */
	private View minButton() {
		return ((ViewGroup) notepad.getTitleBar()).getChildAt(3);
	}

	/**
	 * Index 1 of the mini title bar is the button that turns mini mode off.
	 */
	private View maxButton() {
		return ((ViewGroup) notepad.getMiniTitleBar()).getChildAt(1);
	}

	private void save(String text) {
		notepad.editText.setText(text);
		window(R.id.btn_save).performClick();
		// The idle lets the save's toast, broadcast and observer work finish before the test
		// checks them.
		idle();
	}

	private void touch(int action, float x, float y) {
		// Both down time and event time are 0. With no offset the raw coordinates equal x and y,
		// which the window's move listener uses for its deltas.
		notepad.getAlwaysOnTopBG().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Puts a finger on the view, through the window's root, and returns where. */
	private int[] press(View view) {
		// Flushes queued work before the view's location is read.
		idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Nudged 2 px inward, so the point falls inside the view rather than on its top-left
		// corner.
		at[0] += 2;
		at[1] += 2;
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		return at;
	}

	/** Moves the finger to a point of the window and lifts it there. */
	private void release(float x, float y) {
		// The MOVE comes before the UP so that drag and resize handlers see the final point before
		// the finger lifts.
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private void drag(View view, float dx, float dy) {
		int[] at = press(view);
		release(at[0] + dx, at[1] + dy);
	}

	private void resizeTo(float x, float y) {
		press(window(R.id.knob));
		release(x, y);
	}

	private String pageSize() {
		// The knob's parent carries the page size, read as width x height in pixels.
		ViewGroup.LayoutParams params = ((View) window(R.id.knob).getParent()).getLayoutParams();
		return params.width + "x" + params.height;
	}

	private int knobDrawable(View knob) {
		return shadowOf(knob.getBackground()).getCreatedFromResId();
	}

	private void topTask(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		// Replaces the whole fake task list, so only this package's activity appears in front.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void openEditPage() {
		// The view page comes first; tapping its text is the way into the edit page.
		notepad.showMainViewPage();
		notepad.viewText.performClick();
	}

	/**
	 * Before the first bind there is no folder. Binding twice leaves exactly one, so a default
	 * folder is only made when none exists.
	 */
	@Test
	public void openShowsTheNewNoteWindowAndCreatesOneDefaultFolder() {
		assertEquals(0, rows(NoteDBColumn.FOLDER_DB_CONTENT_URI, "_id").size());
		bind(null);
		assertTrue(notepad.getAlwaysOnTopBG().isAttachedToWindow());
		assertEquals(app.getString(R.string.new_title), title());
		for (View button : new View[] {notepad.getActionBtn(), window(R.id.btn_save), minButton(), notepad.getCloseBtn()}) {
			assertTrue(button.isShown());
		}
		assertTrue(notepad.editText.isShown());
		assertEquals("", notepad.editText.getText().toString());
		bind(null);
		assertEquals(1, rows(NoteDBColumn.FOLDER_DB_CONTENT_URI, "_id").size());
	}

	@Test
	public void memoExtraFillsTheEditorUnlessEmpty() {
		assertEquals("Buy milk", bind("Buy milk").editText.getText().toString());
		// An empty memo extra leaves the editor empty.
		assertEquals("", bind("").editText.getText().toString());
	}

	/**
	 * A save clears the editor, shows the save toast, broadcasts the widget update and inserts a
	 * row. That row gets folder_index 1, the _id of the first folder, together with a positive
	 * modified time and the default text size in pixels.
	 */
	@Test
	public void saveStoresEachNoteUnlessStorageIsShort() {
		bind(null);
		save("first");
		assertEquals("", notepad.editText.getText().toString());
		assertEquals(app.getString(R.string.noti_save), ShadowToast.getTextOfLatestToast());
		assertEquals(NoteDBColumn.AUTHORITY + ".NOTEPAD_APPWIDGET_UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
		Cursor row = resolver.query(NoteDBColumn.NOTE_DB_CONTENT_URI, new String[] {"folder_index", "modified", "font_size"}, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getInt(0));
		assertTrue(row.getLong(1) > 0);
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.notepad_editable_text_size_default), row.getInt(2));
		row.close();
		save("second");
		assertEquals(List.of("first", "second"), notes());

		// 1280 × 4096 = 5,242,880 bytes. The save is refused at this amount, so the notepad needs
		// more free space than this.
		freeBlocks(1280); // 5 MB exactly
		save("third");
		assertEquals(app.getString(R.string.noti_data_storage_full), ShadowToast.getTextOfLatestToast());
		// A refused save keeps the text in the editor and inserts no row.
		assertEquals("third", notepad.editText.getText().toString());
		assertEquals(List.of("first", "second"), notes());
	}

	/**
	 * Saving from the edit page returns the title to the new-note page, so the next save inserts a
	 * new row instead of updating one. The action button also opens an empty new note.
	 */
	@Test
	public void newButtonOpensAnEmptyNoteThatSavesAsANewRow() {
		bind(null);
		openEditPage();
		assertEquals(app.getString(R.string.edit_title), title());
		save("a");
		assertEquals(app.getString(R.string.new_title), title());
		save("b");
		assertEquals(List.of("a", "b"), notes());
		notepad.getActionBtn().performClick();
		assertEquals(app.getString(R.string.new_title), title());
		assertEquals("", notepad.editText.getText().toString());
		save("c");
		assertEquals(List.of("a", "b", "c"), notes());
	}

	/**
	 * Closing with an empty editor and then destroying stores nothing and shows no toast. Typed
	 * text left at close is stored when the service is destroyed, with the save toast.
	 */
	@Test
	public void closeHidesTheWindowAndTheEndStoresTypedText() {
		bind(null);
		notepad.getCloseBtn().performClick();
		assertFalse(notepad.getAlwaysOnTopBG().isAttachedToWindow());
		controller.destroy();
		assertEquals(List.of(), notes());
		assertNull(ShadowToast.getTextOfLatestToast());

		bind(null);
		notepad.editText.setText("closing note");
		notepad.getCloseBtn().performClick();
		controller.destroy();
		assertEquals(List.of("closing note"), notes());
		assertEquals(app.getString(R.string.noti_save), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Mini mode hides the title bar and the editor and shows the mini title bar; leaving it keeps
	 * the unsaved text.
	 */
	@Test
	public void minimizeLeavesTheMiniTitleBarAndMaximizeBringsTheTextBack() {
		bind(null);
		notepad.editText.setText("draft");
		minButton().performClick();
		idle();
		assertTrue(notepad.getMiniTitleBar().isShown());
		assertFalse(notepad.getTitleBar().isShown());
		assertFalse(notepad.editText.isShown());
		maxButton().performClick();
		idle();
		assertFalse(notepad.getMiniTitleBar().isShown());
		assertTrue(notepad.editText.isShown());
		assertEquals("draft", notepad.editText.getText().toString());
	}

	@Test
	public void knobResizesWithinItsBoundsAndTheSizeStays() {
		bind(null);
		// A tap on the knob with no move must not change the size.
		int[] tap = press(window(R.id.knob));
		touch(MotionEvent.ACTION_UP, tap[0], tap[1]);
		notepad.getActionBtn().performClick();
		// 160x120 is both the starting size and the smallest size, as the drag to 10,10 below
		// shows.
		assertEquals("160x120", pageSize());

		View knob = window(R.id.knob);
		press(knob);
		// While the knob is held it shows the selection drawable, and it switches back once the
		// finger is lifted.
		assertEquals(R.drawable.cursor_knob_selection, knobDrawable(knob));
		release(1000, 1000);
		assertEquals("256x256", pageSize()); // 80% of the 320 px short side
		// The knob is looked up again here, since the resize may rebuild the page.
		assertEquals(R.drawable.cursor_knob, knobDrawable(window(R.id.knob)));
		resizeTo(10, 10);
		assertEquals("160x120", pageSize());
		resizeTo(190, 150);
		assertEquals("160x120", pageSize()); // under the 40 px threshold
		resizeTo(230, 200);
		notepad.getActionBtn().performClick();
		// A size set by dragging survives opening a new note with the action button.
		assertEquals("230x200", pageSize());
	}

	/**
	 * Restoring with no state file yet lands on the new-note page. OnSaveState records the edit
	 * page, its text, the page size and mini mode. A later instance restores all of these, while
	 * nothing is stored as a note row at destroy.
	 */
	@Test
	public void saveStateAndRestoreBringBackPageTextSizeAndMiniMode() {
		bind(null);
		notepad.showMainViewPage();
		notepad.OnRestoreState(); // no state file yet
		assertEquals(app.getString(R.string.new_title), title());

		openEditPage();
		notepad.editText.setText("draft");
		resizeTo(230, 200);
		minButton().performClick();
		notepad.OnSaveState();
		controller.destroy();
		assertEquals(List.of(), notes());

		bind(null);
		notepad.OnRestoreState();
		idle();
		assertTrue(notepad.getMiniTitleBar().isShown());
		// After leaving mini mode the edit page comes back, not the new-note page.
		maxButton().performClick();
		assertEquals(app.getString(R.string.edit_title), title());
		assertEquals("draft", notepad.editText.getText().toString());
		assertEquals("230x200", pageSize());
	}

	/**
	 * With no saved note the view page shows the mEmpty placeholder, not viewText. Tapping
	 * viewText opens the editor. With the launcher in front, the add button opens a new note on
	 * each of two visits; with the notepad app in front, the window stays on the view page.
	 */
	@Test
	public void viewPageShowsThePlaceholderOpensTheEditorAndAddOpensANewNote() {
		bind(null);
		notepad.showMainViewPage();
		assertEquals(app.getString(R.string.view_title), title());
		assertTrue(window(R.id.mEmpty).isShown());
		assertFalse(notepad.viewText.isShown());

		notepad.viewText.performClick();
		assertEquals(app.getString(R.string.edit_title), title());
		assertTrue(notepad.editText.isShown());

		topTask("com.android.launcher");
		for (int visit = 0; visit < 2; visit++) {
			notepad.showMainViewPage();
			window(R.id.btn_add).performClick();
			assertEquals(app.getString(R.string.new_title), title());
		}
		topTask(NoteDBColumn.AUTHORITY);
		notepad.showMainViewPage();
		window(R.id.btn_add).performClick();
		assertEquals(app.getString(R.string.view_title), title());
	}

	/**
	 * The first save inserts row _id 1, and the service watches that row. An update through the
	 * resolver reaches the view page. After a delete, the next save inserts a new row instead of
	 * writing to the deleted one.
	 */
	@Test
	public void observerFollowsTheSavedNoteUntilItIsDeleted() {
		bind(null);
		save("one");
		Uri row = ContentUris.withAppendedId(NoteDBColumn.NOTE_DB_CONTENT_URI, 1);
		ContentValues values = new ContentValues();
		values.put("note", "changed in the notepad");
		resolver.update(row, values, null, null);
		// The provider's notifyChange is delivered through the main looper, so the idle is needed
		// before the view shows the new text.
		idle();
		notepad.showMainViewPage();
		assertEquals("changed in the notepad", notepad.viewText.getText().toString());
		assertTrue(notepad.viewText.isShown());
		assertFalse(window(R.id.mEmpty).isShown());

		resolver.delete(row, null, null);
		idle();
		notepad.viewText.performClick();
		save("two");
		assertEquals(List.of("two"), notes());
	}

	/**
	 * One character over is cut off by the editor's input filter.
	 */
	@Test
	public void editorTakesAtMostTenThousandCharacters() {
		bind(null);
		notepad.editText.setText("x".repeat(10001));
		assertEquals(10000, notepad.editText.length());
	}

	/**
	 * Deleting every folder, before the bind or while the window is shown, makes the service hide
	 * its window and show the database notice; a save in that state stores nothing.
	 */
	@Test
	public void unreachableDatabaseHidesTheWindowWithItsNotice() {
		// Created but not bound yet, so the folder made during creation can be removed before the
		// window would be shown.
		controller = Robolectric.buildService(AOTSkyNotepad.class).create();
		resolver.delete(NoteDBColumn.FOLDER_DB_CONTENT_URI, null, null);
		notepad = controller.bind().get();
		assertFalse(notepad.getAlwaysOnTopBG().isAttachedToWindow());
		assertEquals(app.getString(R.string.noti_notepad_db_not_available), ShadowToast.getTextOfLatestToast());

		bind(null);
		resolver.delete(NoteDBColumn.FOLDER_DB_CONTENT_URI, null, null);
		// Clears the earlier toast, so that the notice checked below must come from the save.
		ShadowToast.reset();
		save("lost");
		assertFalse(notepad.getAlwaysOnTopBG().isAttachedToWindow());
		assertEquals(app.getString(R.string.noti_notepad_db_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), notes());
	}

	/**
	 * With the notepad app in front nothing is launched. Otherwise NotePadLauncher is started for
	 * folder 1 with intent_action_view set.
	 */
	@Test
	public void showNotepadLaunchesTheNotepadAppUnlessItIsInFront() {
		bind(null);
		topTask(NoteDBColumn.AUTHORITY);
		notepad.showNotepad();
		assertNull(shadowOf(app).getNextStartedActivity());
		topTask("com.android.launcher");
		notepad.showNotepad();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals("com.almero.app.notepad.NotePadLauncher", launch.getComponent().getClassName());
		assertEquals(1, launch.getIntExtra("folder_index", 0));
		assertTrue(launch.getBooleanExtra("intent_action_view", false));
	}

	/**
	 * A configuration change during a resize resets the old knob's drawable and builds new views
	 * while keeping the edit page. It also ends the resize, so the later release leaves the size
	 * at 160x120.
	 */
	@Test
	public void configurationChangeRebuildsTheWindowAndEndsAResize() {
		bind(null);
		openEditPage();
		View knob = window(R.id.knob);
		press(knob);
		notepad.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
		assertEquals(R.drawable.cursor_knob, knobDrawable(knob));
		assertTrue(window(R.id.knob) != knob);
		assertEquals(app.getString(R.string.edit_title), title());
		release(1000, 1000);
		assertEquals("160x120", pageSize());
	}

	/**
	 * The move listener changes the window's layout params object in place, so the earlier
	 * reference sees each new position. While the knob is held, dragging save leaves the window
	 * fixed. The later drag of add moves it by -10,5, from 30,20 to 20,25.
	 */
	@Test
	public void draggingSaveOrAddMovesTheWindowUnlessAResizeHoldsIt() {
		bind(null);
		WindowManager.LayoutParams position = (WindowManager.LayoutParams) notepad.getAlwaysOnTopBG().getLayoutParams();
		drag(window(R.id.btn_save), 30, 20);
		assertEquals(30, position.x);
		assertEquals(20, position.y);
		press(window(R.id.knob));
		drag(window(R.id.btn_save), 30, 20);
		assertEquals(30, position.x);
		topTask(NoteDBColumn.AUTHORITY);
		notepad.showMainViewPage();
		drag(window(R.id.btn_add), -10, 5);
		assertEquals(20, position.x);
		assertEquals(25, position.y);
	}
}
