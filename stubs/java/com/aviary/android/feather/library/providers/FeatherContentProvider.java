/*
 * Stand-in for the photo-editor SDK's content provider: the editor sessions and their recorded
 * actions, held in memory. content://AUTHORITY/sessions/<id> and content://AUTHORITY/actions/<id>.
 */
package com.aviary.android.feather.library.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatherContentProvider extends ContentProvider {
	public static final String AUTHORITY =
			"com.aviary.android.feather.library.providers.FeatherContentProvider";

	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, List<String>> actions = new HashMap<String, List<String>>();

	public static class SessionsDbColumns {
		public static final String SESSION = "session";
		public static final String FILE_NAME = "file_name";

		public static Uri getContentUri(String session) {
			return Uri.parse("content://" + AUTHORITY + "/sessions/" + session);
		}

		public static class Session {
			public String session;
			public String file_name;

			/** The session at the cursor's first row, or null when there is none. */
			public static Session Create(Cursor cursor) {
				if (!cursor.moveToFirst()) {
					return null;
				}
				Session s = new Session();
				s.session = cursor.getString(cursor.getColumnIndexOrThrow(SESSION));
				s.file_name = cursor.getString(cursor.getColumnIndexOrThrow(FILE_NAME));
				return s;
			}
		}
	}

	public static class ActionsDbColumns {
		public static final String ACTIONS = "actions";

		public static Uri getContentUri(String session) {
			return Uri.parse("content://" + AUTHORITY + "/actions/" + session);
		}

		public static class Action {
			private String actions;

			public String getActions() {
				return actions;
			}

			/** The action at the cursor's current row. */
			public static Action Create(Cursor cursor) {
				Action a = new Action();
				a.actions = cursor.getString(cursor.getColumnIndexOrThrow(ACTIONS));
				return a;
			}
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String id = uri.getLastPathSegment();
		if (isSessions(uri)) {
			MatrixCursor c = new MatrixCursor(new String[] { SessionsDbColumns.SESSION,
					SessionsDbColumns.FILE_NAME });
			if (sessions.containsKey(id)) {
				c.addRow(new Object[] { id, sessions.get(id) });
			}
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { ActionsDbColumns.ACTIONS });
		if (actions.containsKey(id)) {
			for (String action : actions.get(id)) {
				c.addRow(new Object[] { action });
			}
		}
		return c;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String id = uri.getLastPathSegment();
		if (isSessions(uri)) {
			sessions.put(id, values.getAsString(SessionsDbColumns.FILE_NAME));
		} else {
			List<String> list = actions.get(id);
			if (list == null) {
				list = new ArrayList<String>();
				actions.put(id, list);
			}
			list.add(values.getAsString(ActionsDbColumns.ACTIONS));
		}
		return uri;
	}

	/** Deleting a session deletes its actions too. */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		String id = uri.getLastPathSegment();
		int count = actions.remove(id) == null ? 0 : 1;
		if (isSessions(uri)) {
			count = sessions.remove(id) == null ? 0 : 1;
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static boolean isSessions(Uri uri) {
		return "sessions".equals(uri.getPathSegments().get(0));
	}
}
