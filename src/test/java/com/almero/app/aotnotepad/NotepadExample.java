/*
 * Runs the floating notepad once as a demonstration inside a Robolectric test. It sets up the
 * provider and free space itself, passes the memo system property as the intent extra, and binds
 * the service. It then prints the title and editor text, closes and destroys the service, and
 * prints every row of the note table.
 */
package com.almero.app.aotnotepad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.almero.app.notepad.NotePadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: does the host's part, binds the floating notepad with -Dmemo, prints the window, closes
 * it and prints the notes that the notepad database then holds.
 * mvn -q test -Dtest=NotepadExample -Dmemo="Buy milk"
 */
@RunWith(RobolectricTestRunner.class)
public class NotepadExample {
	@Test
	public void run() {
		// the notepad app is installed, and the data partition has 100 MB free
		Robolectric.setupContentProvider(NotePadProvider.class, NoteDBColumn.AUTHORITY);
		// 25600 blocks of 4096 bytes each make the 100 MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 25600, 25600);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AOTSkyNotepad.class);
		// Without -Dmemo the extra is an empty string, which leaves the editor empty.
		intent.putExtra("memo", System.getProperty("memo", ""));
		ServiceController<AOTSkyNotepad> controller = Robolectric.buildService(AOTSkyNotepad.class, intent).create().bind();
		AOTSkyNotepad notepad = controller.get();
		// Lets queued main-looper work finish before the window's text is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("window: [" + ((TextView) notepad.getTitleView()).getText() + "] " + notepad.editText.getText());

		notepad.getCloseBtn().performClick();
		// The destroy stores any text still in the editor, so a non-empty memo shows up as a note
		// below.
		controller.destroy();
		Cursor notes = notepad.getContentResolver().query(NoteDBColumn.NOTE_DB_CONTENT_URI, null, null, null, null);
		while (notes.moveToNext()) {
			// With a null projection the columns come in table order: _id, folder_index, then
			// note.
			System.out.println("note " + notes.getLong(0) + " (folder " + notes.getInt(1) + "): " + notes.getString(2));
		}
		notes.close();
	}
}
