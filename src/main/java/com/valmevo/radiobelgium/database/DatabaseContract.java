/*
 * Names the station and song tables and their columns in one place, so the create and upgrade SQL
 * and both data-access classes build their queries from the same strings. The allColumns arrays
 * also fix the column order that each cursorToItem reads by position.
 */
package com.valmevo.radiobelgium.database;

import android.provider.BaseColumns;

public final class DatabaseContract {
	public static abstract class Station implements BaseColumns {
		public static final String TABLE_NAME = "station";
		/**
		 * The value carries its own double quotes because order is an SQL keyword, so it can be
		 * used unchanged in CREATE TABLE, SELECT, UPDATE and ORDER BY.
		 */
		public static final String COLUMN_NAME_ORDER = "\"order\"";
		public static final String COLUMN_NAME_STATION_ID = "station_id";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_LOW_STREAMING_URL = "low_streaming_url";
		public static final String COLUMN_NAME_MEDIUM_STREAMING_URL = "medium_streaming_url";
		public static final String COLUMN_NAME_HIGH_STREAMING_URL = "high_streaming_url";
		public static final String COLUMN_NAME_SMALL_LOGO_URL = "small_logo_url";
		public static final String COLUMN_NAME_LARGE_LOGO_URL = "large_logo_url";
		public static final String COLUMN_NAME_CAST_LOGO_URL = "cast_logo_url";

		/**
		 * StationDAO.cursorToItem reads columns 0 to 8 by index in this exact order, so reordering
		 * or inserting an entry here means changing that method too.
		 */
		public static final String[] allColumns = new String[] {
			COLUMN_NAME_ORDER,
			COLUMN_NAME_STATION_ID,
			COLUMN_NAME_NAME,
			COLUMN_NAME_LOW_STREAMING_URL,
			COLUMN_NAME_MEDIUM_STREAMING_URL,
			COLUMN_NAME_HIGH_STREAMING_URL,
			COLUMN_NAME_SMALL_LOGO_URL,
			COLUMN_NAME_LARGE_LOGO_URL,
			COLUMN_NAME_CAST_LOGO_URL
		};
	}

	public static abstract class Song implements BaseColumns {
		public static final String TABLE_NAME = "song";
		public static final String COLUMN_NAME_SONG_ID = "song_id";
		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_ARTIST = "artist";
		public static final String COLUMN_NAME_STATION_ID = "station_id";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_IS_DISCOVERY = "is_discovery";

		/**
		 * SongDAO.cursorToItem reads indexes 0 to 5 in this order, so the two must change
		 * together; the BaseColumns _ID is not listed because song_id serves as the key.
		 */
		public static final String[] allColumns = new String[] {
			COLUMN_NAME_SONG_ID,
			COLUMN_NAME_TITLE,
			COLUMN_NAME_ARTIST,
			COLUMN_NAME_STATION_ID,
			COLUMN_NAME_DATE,
			COLUMN_NAME_IS_DISCOVERY
		};
	}
}
