/*
 * Exposes two SQLite tables, reminder and time_limit, through content URIs, each with a collection
 * path and a numeric-id path. A static UriMatcher turns an incoming URI into one of four codes.
 * Each of query, insert, delete and update switches on that code to pick the table, adds an _id
 * condition for id paths, and throws IllegalArgumentException for any other URI. onCreate builds
 * the database helper that every other method opens. After each write the resolver is notified on
 * the given URI when a context is present, and query registers its cursor on its URI so readers
 * can reload.
 */
package sk.quavebex.smartiptv.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import sk.quavebex.smartiptv.database.DatabaseHelper;

public class QuavebexContentProvider extends ContentProvider {

	private static final String AUTHORITY = "sk.quavebex.smartiptv.contentprovider";
	private static final String BASE_PATH_REMINDER = "reminder";
	private static final String BASE_PATH_LIMIT = "limit";
	private static final int REMINDERS = 10;
	private static final int REMINDER_ID = 20;

	private static final int LIMITS = 30;
	private static final int LIMIT_ID = 40;

	public static final Uri CONTENT_URI_REMINDER = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_REMINDER);
	public static final Uri CONTENT_URI_LIMIT = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_LIMIT);

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_REMINDER, REMINDERS);
		// The "#" wildcard matches only a numeric segment, so reminder/abc gives NO_MATCH and an
		// exception. This is what keeps the "_id=" + last segment clauses below numeric.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_REMINDER + "/#", REMINDER_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_LIMIT, LIMITS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_LIMIT + "/#", LIMIT_ID);
	}

	private DatabaseHelper database;

	@Override
	public boolean onCreate() {
		database = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
			case REMINDERS:
				queryBuilder.setTables("reminder");
				break;
			case REMINDER_ID:
				queryBuilder.setTables("reminder");
				// SQLiteQueryBuilder ANDs this appended clause with the caller's selection, so
				// both restrict the rows.
				queryBuilder.appendWhere("_id="
						+ uri.getLastPathSegment());
				break;

			case LIMITS:
				queryBuilder.setTables("time_limit");
				break;
			case LIMIT_ID:
				queryBuilder.setTables("time_limit");
				queryBuilder.appendWhere("_id="
						+ uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The same writable database handle serves reads and writes.
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Registering the URI lets the cursor react to the notifyChange calls that insert, delete
		// and update make.
		if(getContext() != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase db = database.getWritableDatabase();
		long newId;
		switch (uriType) {
			case REMINDERS:
				// SQLiteDatabase.insert returns the new row id, or -1 when the row cannot be
				// inserted.
				newId = db.insert("reminder", null, contentValues);
				break;

			case LIMITS:
				newId = db.insert("time_limit", null, contentValues);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if(getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);

		// Only REMINDERS and LIMITS get here, because the first switch already threw for other
		// codes. The result is a relative path such as reminder/7, with no scheme or authority.
		switch (uriType) {
			case REMINDERS:
				return Uri.parse(BASE_PATH_REMINDER + "/" + newId);

			case LIMITS:
				return Uri.parse(BASE_PATH_LIMIT + "/" + newId);

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted;
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase db = database.getWritableDatabase();
		switch (uriType) {
			case REMINDERS:
				// A null selection deletes every row in the table.
				rowsDeleted = db.delete("reminder", selection, selectionArgs);
				break;
			case REMINDER_ID:
				String id = uri.getLastPathSegment();
				// With no extra selection the row is matched by id alone and selectionArgs are
				// dropped. With id 5 and selection "done=?" the clause becomes "_id=5 and
				// (done=?)", and the parentheses keep an OR inside the selection from escaping the
				// id check.
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = db.delete("reminder",
							"_id=" + id,
							null);
				} else {
					rowsDeleted = db.delete("reminder",
							"_id=" + id
									+ " and (" + selection + ")",
							selectionArgs);
				}
				break;
			case LIMITS:
				rowsDeleted = db.delete("time_limit", selection, selectionArgs);
				break;

			case LIMIT_ID:
				// id is declared in the REMINDER_ID case and only assigned here, which Java allows
				// because the whole switch is one scope. Wrapping the cases in braces would break
				// this.
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = db.delete("time_limit",
							"_id=" + id,
							null);
				} else {
					rowsDeleted = db.delete("time_limit",
							"_id=" + id
									+ " and (" + selection + ")",
							selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if(getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int rowsUpdated;
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase db = database.getWritableDatabase();
		switch (uriType) {
			case REMINDERS:
				// A null selection updates every row in the table.
				rowsUpdated = db.update("reminder", values, selection,
						selectionArgs);
				break;
			case REMINDER_ID:
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("reminder", values,
							"_id=" + id,
							null);
				} else {
					rowsUpdated = db.update("reminder", values,
							"_id=" + id
									+ " and ("
									+ selection + ")",
							selectionArgs);
				}
				break;
			case LIMITS:
				rowsUpdated = db.update("time_limit", values, selection,
						selectionArgs);
				break;
			case LIMIT_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("time_limit", values,
							"_id=" + id,
							null);
				} else {
					rowsUpdated = db.update("time_limit", values,
							"_id=" + id
									+ " and ("
									+ selection + ")",
							selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if(getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);

		return rowsUpdated;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
