/*
 * Runs on the main looper and rereads one note row whenever that row changes, writing the result
 * back into the AOTSkyNotepad fields it shares with the service. The row is fixed when the
 * observer is built, so the service needs a new observer for each newly inserted note.
 */
package com.almero.app.aotnotepad;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Follows the note that the service saved last, from the row it was inserted as, until the next
 * insert. A changed note becomes the text of the view page; a deleted one clears mSavedUri, so
 * that the next save inserts a new note.
 */
class NoteContentObserver extends ContentObserver {
	private final AOTSkyNotepad mService;
	private final Uri mUri;

	NoteContentObserver(AOTSkyNotepad service) {
		super(new Handler(Looper.getMainLooper()));
		mService = service;
		// Captured once here, so clearing or replacing mService.mSavedUri later does not change
		// which row this observer reads.
		mUri = service.mSavedUri;
	}

	@Override
	public void onChange(boolean selfChange) {
		String[] projection = new String[] {
			"note"
		};
		Cursor mCursor = mService.getContentResolver().query(mUri, projection, null, null, null);
		// A missing cursor or an empty result both count as the row being gone.
		if (mCursor == null || mCursor.moveToFirst() == false) {
			mService.mSavedUri = null;
		} else {
			mService.mSavedString = mCursor.getString(0);
			// The view page may not exist yet; the text is still kept in mSavedString for when it
			// is built.
			if (mService.viewText != null) {
				mService.viewText.setText(mService.mSavedString);
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
	}
}
