/*
 * Stores and reads played songs, some marked as discoveries and the rest as plain history.
 * addSongToHistory skips a repeat of a station's latest title and artist; otherwise it inserts a
 * timestamped row and notifies listeners. clearHistory and updateItem change rows in place, and
 * cursorToItem turns each query row back into a Song.
 */
package com.valmevo.radiobelgium.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.valmevo.radiobelgium.models.Song;

import java.util.Date;
import java.util.List;

public class SongDAO extends AbstractDAO<Song> {

	/**
	 * Opens the writable database through the shared helper, so every SongDAO works on the same
	 * connection.
	 */
	public SongDAO(Context context) {
		this(DatabaseHelper.getInstance(context).getWritableDatabase());
	}

	public SongDAO(SQLiteDatabase database) {
		super(
			database,
			DatabaseContract.Song.TABLE_NAME,
			DatabaseContract.Song.allColumns,
			DatabaseContract.Song.COLUMN_NAME_SONG_ID
		);
	}

	/**
	 * Only rows with is_discovery 1 are returned, newest first; the row order comes from SQL, not
	 * from sorting in Java.
	 */
	public List<Song> getAllDiscoveries() {
		return getItems(
			DatabaseContract.Song.COLUMN_NAME_IS_DISCOVERY + " = 1",
			null,
			DatabaseContract.Song.COLUMN_NAME_DATE + " DESC"
		);
	}

	public List<Song> getAllSongs() {
		return getItems(
			null,
			null,
			DatabaseContract.Song.COLUMN_NAME_DATE + " DESC"
		);
	}

	/**
	 * The numeric id is turned into text and bound to the song_id match; this returns null when no
	 * row has that id.
	 */
	public Song getSong(long identifier) {
		return getItem(Long.toString(identifier));
	}

	/**
	 * The lock is held only on this SongDAO instance, so the read-then-insert is not interleaved
	 * by callers that share it. TextUtils.equals treats two nulls as equal, so repeated null
	 * artists also count as a duplicate.
	 */
	public synchronized Song addSongToHistory(String stationId, String title, String artist) {
		Cursor cursor = mDatabase.query(
			DatabaseContract.Song.TABLE_NAME,
			DatabaseContract.Song.allColumns,
			DatabaseContract.Song.COLUMN_NAME_STATION_ID + " = ?",
			new String[] { stationId },
			null,
			null,
			DatabaseContract.Song.COLUMN_NAME_DATE + " DESC"
		);
		// With date DESC only the first row matters: it is the station's most recent song, and it
		// is the only one compared.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			Song latestSong = cursorToItem(cursor);
			if (TextUtils.equals(latestSong.getTitle(), title) && TextUtils.equals(latestSong.getArtist(), artist)) {
				cursor.close();
				return latestSong;
			}
		}
		cursor.close();

		ContentValues song = new ContentValues();
		song.put(DatabaseContract.Song.COLUMN_NAME_TITLE, title);
		song.put(DatabaseContract.Song.COLUMN_NAME_ARTIST, artist);
		song.put(DatabaseContract.Song.COLUMN_NAME_STATION_ID, stationId);
		song.put(DatabaseContract.Song.COLUMN_NAME_DATE, System.currentTimeMillis());
		song.put(DatabaseContract.Song.COLUMN_NAME_IS_DISCOVERY, 0);
		// song_id is an INTEGER PRIMARY KEY, so the returned row id is the new song_id. On failure
		// insert returns -1, and getSong(-1) then yields null.
		long songId = mDatabase.insert(
			DatabaseContract.Song.TABLE_NAME,
			null,
			song
		);
		notifyListeners();

		return getSong(songId);
	}

	/**
	 * Only history rows (is_discovery 0) are deleted; discoveries stay.
	 */
	public void clearHistory() {
		mDatabase.delete(
			DatabaseContract.Song.TABLE_NAME,
			DatabaseContract.Song.COLUMN_NAME_IS_DISCOVERY + " = 0",
			null
		);
		notifyListeners();
	}

	/**
	 * CONFLICT_REPLACE removes any row with the same song_id and writes this one, so the call both
	 * updates and inserts. Passing notify false lets a caller write several songs and notify once.
	 */
	@Override
	public void updateItem(Song song, boolean notify) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(DatabaseContract.Song.COLUMN_NAME_SONG_ID, song.getIdentifier());
		contentValues.put(DatabaseContract.Song.COLUMN_NAME_TITLE, song.getTitle());
		contentValues.put(DatabaseContract.Song.COLUMN_NAME_ARTIST, song.getArtist());
		contentValues.put(DatabaseContract.Song.COLUMN_NAME_STATION_ID, song.getStationIdentifier());
		contentValues.put(DatabaseContract.Song.COLUMN_NAME_DATE, song.getDate().getTime());
		// The boolean is stored as 1 or 0, which matches the == 1 check in cursorToItem.
		contentValues.put(DatabaseContract.Song.COLUMN_NAME_IS_DISCOVERY, song.isDiscovery());

		mDatabase.insertWithOnConflict(
			DatabaseContract.Song.TABLE_NAME,
			null,
			contentValues,
			SQLiteDatabase.CONFLICT_REPLACE
		);
		if (notify) {
			notifyListeners();
		}
	}

	@Override
	Song cursorToItem(Cursor cursor) {
		// Indexes follow DatabaseContract.Song.allColumns, so 0 is song_id and 5 is is_discovery.
		Song song = new Song(cursor.getInt(0));
		song.setTitle(cursor.getString(1));
		song.setArtist(cursor.getString(2));
		song.setStationIdentifier(cursor.getString(3));
		song.setDate(new Date(cursor.getLong(4)));
		song.setDiscovery(cursor.getInt(5) == 1);

		return song;
	}
}
