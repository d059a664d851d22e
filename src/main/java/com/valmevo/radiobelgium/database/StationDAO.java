/*
 * Reads stations in their saved display order, searches them by name, and keeps the table in step
 * with a JSON station list. populateFromJSON updates known stations, appends new ones after the
 * current maximum order and deletes those missing from the list, all inside one transaction that
 * either commits fully or rolls back. saveOrder writes a new order from a list's positions.
 * Listeners inherited from AbstractDAO are told after a sync completes.
 */
package com.valmevo.radiobelgium.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.valmevo.radiobelgium.models.Station;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationDAO extends AbstractDAO<Station> {
	public StationDAO(Context context) {
		this(DatabaseHelper.getInstance(context).getWritableDatabase());
	}

	public StationDAO(SQLiteDatabase database) {
		super(
			database,
			DatabaseContract.Station.TABLE_NAME,
			DatabaseContract.Station.allColumns,
			DatabaseContract.Station.COLUMN_NAME_STATION_ID
		);
	}

	/**
	 * Sorted ascending by the order column, which saveOrder and the JSON import maintain.
	 */
	public List<Station> getAllStations() {
		return getItems(
			null,
			null,
			DatabaseContract.Station.COLUMN_NAME_ORDER
		);
	}

	/**
	 * NFD splits accented letters into a base letter plus a combining mark, dropped on both sides, and
	 * lowercasing makes the match case-insensitive. An empty term matches every station through
	 * contains.
	 */
	public List<Station> searchStations(String searchTerm) {
		String term = Normalizer.normalize(searchTerm, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();

		List<Station> stations = new ArrayList<Station>();
		for (Station station : getAllStations()) {
			String stationName = Normalizer.normalize(station.getName(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
			// A station matches if the folded name contains the term, or if the edit distance
			// divided by the term length is below 0.3. For term studio brusel (13 chars) against
			// studio brussel the distance is 1, and 1/13 is about 0.08, so it matches. The whole
			// name is compared, so a short term against a long name matches mostly through
			// contains.
			if (stationName.contains(term) || (float) calculateLevenshteinDistance(term, stationName) / (float) term.length() < 0.3) {
				stations.add(station);
			}
		}

		return stations;
	}

	public Station getStation(String identifier) {
		return getItem(identifier);
	}

	public void populateFromJSON(JSONArray stations) throws JSONException, IllegalArgumentException {
		// A list with fewer than 100 entries returns without changing the table or notifying
		// anyone.
		if (stations.length() < 100) {
			// Something is wrong
			return;
		}

		final String insertIdsSQL;
		{
			// The order subquery runs for each insert. With rows ordered 0 to 4 a new station gets
			// 5, and on an empty table MAX is NULL, so COALESCE gives 0. INSERT OR IGNORE skips
			// ids already present, so existing stations keep their order.
			insertIdsSQL = "INSERT OR IGNORE INTO " + DatabaseContract.Station.TABLE_NAME + " ( "
				+ DatabaseContract.Station.COLUMN_NAME_ORDER + ", "
				+ DatabaseContract.Station.COLUMN_NAME_STATION_ID + ", "
				+ DatabaseContract.Station.COLUMN_NAME_NAME + ", "
				+ DatabaseContract.Station.COLUMN_NAME_LOW_STREAMING_URL + ", "
				+ DatabaseContract.Station.COLUMN_NAME_MEDIUM_STREAMING_URL + ", "
				+ DatabaseContract.Station.COLUMN_NAME_HIGH_STREAMING_URL + ", "
				+ DatabaseContract.Station.COLUMN_NAME_SMALL_LOGO_URL + ", "
				+ DatabaseContract.Station.COLUMN_NAME_LARGE_LOGO_URL + ", "
				+ DatabaseContract.Station.COLUMN_NAME_CAST_LOGO_URL
				+ " ) VALUES ("
				// Keep existing order, put new entries at the end
				+ "(SELECT COALESCE(MAX(" + DatabaseContract.Station.COLUMN_NAME_ORDER + ") + 1, 0) "
				+ "FROM " + DatabaseContract.Station.TABLE_NAME + ")"
				+ ", "
				+ "?, ?, ?, ?, ?, ?, ?, ?"
				+ ")";
		}

		// Compiled once and rebound for each station in the loop below.
		SQLiteStatement statement = mDatabase.compileStatement(insertIdsSQL);
		List<String> ids = new ArrayList<String>();

		mDatabase.beginTransaction();
		try {
			for (int i = 0; i < stations.length(); i++) {
				JSONObject stationJSON = stations.getJSONObject(i);
				String stationId = stationJSON.getString("identifier");
				String stationName = stationJSON.getString("name");
				// optString returns an empty string for a missing key, so the streaming URLs bound
				// later are never null.
				String stationLowStreamingUrl = stationJSON.optString("low_streaming_url");
				String stationMediumStreamingUrl = stationJSON.optString("medium_streaming_url");
				String stationHighStreamingUrl = stationJSON.optString("high_streaming_url");

				JSONArray stationLogos = stationJSON.getJSONArray("logos");
				String stationSmallLogoUrl = null;
				String stationLargeLogoUrl = null;
				String stationCastLogoUrl = null;
				for (int j = 0; j < stationLogos.length(); j++) {
					JSONObject logo = stationLogos.getJSONObject(j);
					String variant = logo.getString("variant");
					String url = logo.getString("url");
					if (variant.equals("small")) {
						stationSmallLogoUrl = url;
					} else if (variant.equals("large")) {
						stationLargeLogoUrl = url;
					} else if (variant.equals("cast")) {
						stationCastLogoUrl = url;
					}
				}

				// All three variants must be present with a URL that has a last path segment;
				// otherwise the exception skips setTransactionSuccessful and the whole import
				// rolls back. Unknown variants are ignored, and for a repeated variant the last
				// one wins.
				for (String url : new String[] { stationSmallLogoUrl, stationLargeLogoUrl, stationCastLogoUrl }) {
					if (TextUtils.isEmpty(url)) {
						throw new IllegalArgumentException("A logo URL is blank for " + stationId);
					} else {
						String filename = Uri.parse(url).getLastPathSegment();
						if (filename == null) {
							throw new IllegalArgumentException("A logo URL does not end in a filename for " + stationId);
						}
					}
				}

				{
					ContentValues values = new ContentValues();
					values.put(DatabaseContract.Station.COLUMN_NAME_NAME, stationName);
					values.put(DatabaseContract.Station.COLUMN_NAME_LOW_STREAMING_URL, stationLowStreamingUrl);
					values.put(DatabaseContract.Station.COLUMN_NAME_MEDIUM_STREAMING_URL, stationMediumStreamingUrl);
					values.put(DatabaseContract.Station.COLUMN_NAME_HIGH_STREAMING_URL, stationHighStreamingUrl);
					values.put(DatabaseContract.Station.COLUMN_NAME_SMALL_LOGO_URL, stationSmallLogoUrl);
					values.put(DatabaseContract.Station.COLUMN_NAME_LARGE_LOGO_URL, stationLargeLogoUrl);
					values.put(DatabaseContract.Station.COLUMN_NAME_CAST_LOGO_URL, stationCastLogoUrl);

					// Refreshes the fields of a station that already exists and leaves its order
					// alone; for a new id it matches nothing, and the insert below adds the row
					// instead.
					mDatabase.update(
						DatabaseContract.Station.TABLE_NAME,
						values,
						DatabaseContract.Station.COLUMN_NAME_STATION_ID + " = ?",
						new String[] { stationId }
					);
				}

				statement.bindString(1, stationId);
				statement.bindString(2, stationName);
				statement.bindString(3, stationLowStreamingUrl);
				statement.bindString(4, stationMediumStreamingUrl);
				statement.bindString(5, stationHighStreamingUrl);
				statement.bindString(6, stationSmallLogoUrl);
				statement.bindString(7, stationLargeLogoUrl);
				statement.bindString(8, stationCastLogoUrl);
				statement.executeInsert();

				// The ids are pasted into the NOT IN text rather than bound, so each one is quoted
				// and escaped here.
				ids.add(DatabaseUtils.sqlEscapeString(stationId));
			}

			// Deletes every station whose id did not appear in this JSON list.
			mDatabase.delete(
				DatabaseContract.Station.TABLE_NAME,
				DatabaseContract.Station.COLUMN_NAME_STATION_ID + " NOT IN (" + TextUtils.join(",", ids) + ")",
				null
			);
			mDatabase.setTransactionSuccessful();
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached and otherwise
			// rolls back; the statement is closed either way.
			mDatabase.endTransaction();
			statement.close();
		}

		// Reached only after a commit, since any exception above leaves the method first.
		notifyListeners();
	}

	@Override
	public void updateItem(Station object, boolean notify) {
		throw new RuntimeException("Not implemented yet");
	}

	/**
	 * Each station's list index becomes its order, 0 to n-1, and is also set on the Station
	 * object. Stations not in the list keep their old value, and ids not in the table update
	 * nothing.
	 */
	public void saveOrder(List<Station> stations) {
		SQLiteStatement statement = mDatabase.compileStatement(
			"UPDATE " + DatabaseContract.Station.TABLE_NAME
				+ " SET " + DatabaseContract.Station.COLUMN_NAME_ORDER + " = ?"
				+ " WHERE " + DatabaseContract.Station.COLUMN_NAME_STATION_ID + " = ?"
		);

		mDatabase.beginTransaction();
		for (int i = 0; i < stations.size(); i++) {
			Station station = stations.get(i);
			station.setOrder(i);

			// Bindings are cleared before each row so no values from the previous station carry
			// over.
			statement.clearBindings();
			statement.bindLong(1, station.getOrder());
			statement.bindString(2, station.getIdentifier());
			statement.execute();
		}
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
		statement.close();
	}

	@Override
	Station cursorToItem(Cursor cursor) {
		// Indexes follow DatabaseContract.Station.allColumns: 0 is order, 1 is station_id, and so
		// on up to 8.
		return new Station(
			cursor.getInt(0),
			cursor.getString(1),
			cursor.getString(2),
			cursor.getString(3),
			cursor.getString(4),
			cursor.getString(5),
			cursor.getString(6),
			cursor.getString(7),
			cursor.getString(8)
		);
	}

	/**
	 * Computes the edit distance row by row with two arrays of lhs length plus one; for example,
	 * kitten and sitting give 3.
	 */
	private static int calculateLevenshteinDistance(CharSequence lhs, CharSequence rhs) {
		int len0 = lhs.length() + 1;
		int len1 = rhs.length() + 1;

		// the array of distances
		int[] cost = new int[len0];
		int[] newCost = new int[len0];

		// initial cost of skipping prefix in lhs
		for (int i = 0; i < len0; i++) cost[i] = i;

		// transformation cost for each letter in rhs
		for (int j = 1; j < len1; j++) {
			// initial cost of skipping prefix in rhs
			newCost[0] = j;

			// transformation cost for each letter in lhs
			for (int i = 1; i < len0; i++) {
				// matching current letters in both strings
				int match = (lhs.charAt(i - 1) == rhs.charAt(j - 1)) ? 0 : 1;

				// computing cost for each transformation
				int cost_replace = cost[i - 1] + match;
				int cost_insert = cost[i] + 1;
				int cost_delete = newCost[i - 1] + 1;

				// keep minimum cost
				newCost[i] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
			}

			// swap cost/newcost arrays
			int[] swap = cost;
			// After the swap, cost holds the finished row for this rhs character. If rhs is empty
			// the loop never runs, and the result is simply lhs.length().
			cost = newCost;
			newCost = swap;
		}

		// the distance is the cost for transforming all letters in both strings
		return cost[len0 - 1];
	}
}
