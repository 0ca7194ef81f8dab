/*
 * Holds the authority and table URIs through which the service reaches the notepad's content
 * provider.
 */
package com.almero.app.aotnotepad;

import android.net.Uri;

/**
 * The folder and note tables of the notepad app's database. A row's URI is its table's URI with
 * the row's _id appended.
 */
final class NoteDBColumn {
	/**
	 * Must match the authority the provider is registered under, or the resolver finds no provider
	 * for these URIs.
	 */
	static final String AUTHORITY = "com.almero.app.notepad";
	static final Uri FOLDER_DB_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/folder");
	static final Uri NOTE_DB_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/note");
}
