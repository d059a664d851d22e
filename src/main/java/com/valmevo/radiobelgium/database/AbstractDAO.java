package com.valmevo.radiobelgium.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmevo.radiobelgium.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for table-backed data access: queries go to one table, and each subclass turns a cursor row
 * into T.
 */
public abstract class AbstractDAO<T> {
	public interface DataChangeListener {
		void dataChanged();
	}

	/**
	 * Static, so it is shared by every DAO subclass and instance: a change through any DAO
	 * notifies all listeners.
	 */
	private static List<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

	String mTableName;
	String[] mAllColumns;
	String mIdentifierColumn;
	SQLiteDatabase mDatabase;

	public AbstractDAO(SQLiteDatabase database, String tableName, String[] allColumns, String identifierColumn) {
		mDatabase = database;
		mTableName = tableName;
		mAllColumns = allColumns;
		mIdentifierColumn = identifierColumn;
	}

	/**
	 * Returns an empty list, never null, when nothing matches, and closes the cursor after reading
	 * every row.
	 */
	List<T> getItems(String selection, String[] selectionArgs, String orderBy) {
		List<T> result = new ArrayList<T>();

		Cursor cursor = mDatabase.query(
			mTableName,
			mAllColumns,
			selection,
			selectionArgs,
			null,
			null,
			orderBy
		);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			T item = cursorToItem(cursor);
			result.add(item);
			cursor.moveToNext();
		}

		cursor.close();

		return result;
	}

	T getItem(String identifier) {
		List<T> items = getItems(
			mIdentifierColumn + " = ?",
			new String[] { identifier },
			null
		);

		// Returns null when no row has this identifier. If several match, the first in query order
		// wins.
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * Update the properties of an existing or non-existing object with the object's identifier
	 * @param object Object that should be updated
	 */
	public abstract void updateItem(T object, boolean notify);

	abstract T cursorToItem(Cursor cursor);

	public void addListener(DataChangeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(DataChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	void notifyListeners() {
		// TODO stopping listener now won't stop this:
		// if you do addListener, notifyListeners, removeListener, the listeners will still get notified because it's running at the notifyListeners fired moment.

		ArrayList<DataChangeListener> currentListeners;
		synchronized (listeners) {
			// Copy under the lock so the loop below runs without holding it, and add or remove
			// calls during delivery cannot disturb the iteration.
			currentListeners = new ArrayList<DataChangeListener>(listeners);
		}

		for (final DataChangeListener listener : currentListeners) {
			Utils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.dataChanged();
				}
			});
		}
	}



}
