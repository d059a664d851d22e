/*
 * Creates and migrates the app's SQLite database through a single shared helper. On first creation
 * it builds the station table, fills it from the bundled stations JSON and then builds the song
 * table. On upgrade from version 1 it adds the three logo columns and fills them in. Other classes
 * reach the database only through getInstance, so every DAO shares the same connection.
 */
package com.valmevo.radiobelgium.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "radio";
	/**
	 * Raising this makes the platform call onUpgrade with the old number; onUpgrade only has a
	 * branch for 1, so each new version needs its own step there.
	 */
	private static final int DATABASE_VERSION = 2;
	private static DatabaseHelper sInstance;
	private Context context;

	/**
	 * Constructor should be private to prevent direct instantiation.
	 * Make call to static method "getInstance()" instead.
	 */
	private DatabaseHelper(Context context) {
		// A null cursor factory means the platform's default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Synchronized so two threads calling this for the first time cannot create two helpers; once
	 * an instance exists, later context arguments are ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		// Use the application context to avoid leaking activities
		if (sInstance == null) {
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
			"CREATE TABLE " + DatabaseContract.Station.TABLE_NAME + " ( " +
				DatabaseContract.Station.COLUMN_NAME_ORDER + " INTEGER NOT NULL, " +
				DatabaseContract.Station.COLUMN_NAME_STATION_ID + " TEXT PRIMARY KEY NOT NULL, " +
				DatabaseContract.Station.COLUMN_NAME_NAME + " TEXT NOT NULL, " +
				DatabaseContract.Station.COLUMN_NAME_LOW_STREAMING_URL + " TEXT, " +
				DatabaseContract.Station.COLUMN_NAME_MEDIUM_STREAMING_URL + " TEXT, " +
				DatabaseContract.Station.COLUMN_NAME_HIGH_STREAMING_URL + " TEXT, " +
				DatabaseContract.Station.COLUMN_NAME_SMALL_LOGO_URL + " TEXT NOT NULL, " +
				DatabaseContract.Station.COLUMN_NAME_LARGE_LOGO_URL + " TEXT NOT NULL, " +
				DatabaseContract.Station.COLUMN_NAME_CAST_LOGO_URL + " TEXT NOT NULL " +
				")"
		);
		// The DAO is handed the db passed to onCreate rather than opening its own through
		// getWritableDatabase, because SQLiteOpenHelper rejects reopening the database while
		// onCreate is still running.
		InputStream inputStream = context.getResources().openRawResource(R.raw.stations);
		try {
			JSONArray jsonArray = new JSONArray(Utils.convertStreamToString(inputStream));
			StationDAO stationDAO = new StationDAO(db);
			stationDAO.populateFromJSON(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// station_id points at the station table's primary key, which is its station_id text
		// column.
		db.execSQL(
			"CREATE TABLE " + DatabaseContract.Song.TABLE_NAME + " ( " +
				DatabaseContract.Song.COLUMN_NAME_SONG_ID + " INTEGER PRIMARY KEY, " +
				DatabaseContract.Song.COLUMN_NAME_TITLE + " TEXT NOT NULL, " +
				DatabaseContract.Song.COLUMN_NAME_ARTIST + " TEXT, " +
				DatabaseContract.Song.COLUMN_NAME_STATION_ID + " TEXT REFERENCES " + DatabaseContract.Station.TABLE_NAME + ", " +
				DatabaseContract.Song.COLUMN_NAME_DATE + " INTEGER NOT NULL, " +
				DatabaseContract.Song.COLUMN_NAME_IS_DISCOVERY + " INTEGER NOT NULL " +
				")"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 to 2 is the only migration step; any other oldVersion falls through and
		// changes nothing.
		if (oldVersion == 1) {
			// SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given, hence
			// DEFAULT ''. The UPDATE then sets all three columns to the id plus .png, so station
			// abc gets abc.png.
			final String[] queries = {
				"ALTER TABLE " + DatabaseContract.Station.TABLE_NAME + " ADD COLUMN " + DatabaseContract.Station.COLUMN_NAME_SMALL_LOGO_URL + " TEXT NOT NULL DEFAULT '';",
				"ALTER TABLE " + DatabaseContract.Station.TABLE_NAME + " ADD COLUMN " + DatabaseContract.Station.COLUMN_NAME_LARGE_LOGO_URL + " TEXT NOT NULL DEFAULT '';",
				"ALTER TABLE " + DatabaseContract.Station.TABLE_NAME + " ADD COLUMN " + DatabaseContract.Station.COLUMN_NAME_CAST_LOGO_URL + " TEXT NOT NULL DEFAULT '';",
				// Derive the logo file names from the station identifier
				"UPDATE " + DatabaseContract.Station.TABLE_NAME + " SET " + DatabaseContract.Station.COLUMN_NAME_SMALL_LOGO_URL + " = " + DatabaseContract.Station.COLUMN_NAME_STATION_ID + " || '.png',"
				+ DatabaseContract.Station.COLUMN_NAME_LARGE_LOGO_URL + " = " + DatabaseContract.Station.COLUMN_NAME_STATION_ID + " || '.png',"
				+ DatabaseContract.Station.COLUMN_NAME_CAST_LOGO_URL + " = " + DatabaseContract.Station.COLUMN_NAME_STATION_ID + " || '.png';"
			};
			for (String query : queries) {
				db.execSQL(query);
			}
		}
	}

	/**
	 * Each line must look like title;artist;dd/MM/yyyy HH:mm;stationId;isDiscovery, and the date
	 * is stored as epoch milliseconds. A read or parse error stops at that line, leaving earlier
	 * rows inserted. A line with fewer than five fields throws an exception that is not caught.
	 */
	private void loadMockData(SQLiteDatabase db, InputStream inputStream) {
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split(";");

				ContentValues contentValues = new ContentValues();
				contentValues.put(DatabaseContract.Song.COLUMN_NAME_TITLE, parts[0]);
				contentValues.put(DatabaseContract.Song.COLUMN_NAME_ARTIST, parts[1]);
				contentValues.put(DatabaseContract.Song.COLUMN_NAME_DATE, dateFormater.parse(parts[2]).getTime());
				contentValues.put(DatabaseContract.Song.COLUMN_NAME_STATION_ID, parts[3]);
				contentValues.put(DatabaseContract.Song.COLUMN_NAME_IS_DISCOVERY, parts[4]);

				db.insert(DatabaseContract.Song.TABLE_NAME, null, contentValues);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
