/*
 * Opens SQLite files under the external storage directory on demand, keeps them in a static map
 * across plugin instances, and runs batches of statements against them. execute locks that map, so
 * calls from different threads run one at a time. open must come before executeSqlBatch for a
 * name, and close forgets it. Each statement in a batch gets its own success or error entry, so
 * one failing statement doesn't stop the rest.
 */
package cn.gardatec.safety.sqlitePlugin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Base64;

import cn.gardatec.safety.XRNetwork;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native side of the page's sqlitePlugin. Databases are files in the SD card's
 * XRNetwork.DBDir/databases folder. Every call ends in cbc.success or cbc.error.
 */
public class SQLitePlugin {

	/** Open databases by name; kept here because every call makes a new plugin. */
	private static final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	public SQLitePlugin(Context context) {
	}

	public void execute(String action, JSONArray args, CallbackResult cbc) {
		synchronized (databases) {
			try {
				if ("open".equals(action)) {
					// Opening a name that is already open reuses the handle and still reports
					// success.
					String name = args.getJSONObject(0).getString("name");
					if (!databases.containsKey(name)) {
						File file = new File(Environment.getExternalStorageDirectory(), XRNetwork.DBDir + "/databases/" + name);
						file.getParentFile().mkdirs();
						databases.put(name, SQLiteDatabase.openOrCreateDatabase(file, null));
					}
					cbc.success("Database opened: " + name);
				} else if ("close".equals(action)) {
					// close reads the key "path" where open reads "name", so the lookup matches
					// only when both carry the same string. Closing an unknown name still reports
					// success.
					String name = args.getJSONObject(0).getString("path");
					SQLiteDatabase db = databases.remove(name);
					if (db != null) {
						db.close();
					}
					cbc.success("Database closed: " + name);
				} else if ("executeSqlBatch".equals(action)) {
					JSONObject batch = args.getJSONObject(0);
					String name = batch.getJSONObject("dbargs").getString("dbname");
					SQLiteDatabase db = databases.get(name);
					// A batch on a database that wasn't opened first is rejected as a whole.
					if (db == null) {
						cbc.error("Database not open: " + name);
						return;
					}
					JSONArray executes = batch.getJSONArray("executes");
					JSONArray results = new JSONArray();
					// Statements run in order with no transaction around them, so earlier ones
					// stay applied when a later one fails.
					for (int i = 0; i < executes.length(); i++) {
						results.put(executeSql(db, executes.getJSONObject(i)));
					}
					cbc.success(results);
				} else {
					cbc.error("Unknown action: " + action);
				}
			} catch (Exception e) {
				cbc.error(String.valueOf(e.getMessage()));
			}
		}
	}

	/** Runs one statement as given, its params bound, answering its result or its error. */
	private JSONObject executeSql(SQLiteDatabase db, JSONObject statement) throws JSONException {
		JSONObject answer = new JSONObject();
		try {
			String sql = statement.getString("sql");
			final JSONArray params = statement.optJSONArray("params");
			// The first word decides how the statement runs, e.g. "  select * from t" gives
			// SELECT. Any other first word, WITH included, takes the compiled-statement path
			// below.
			String verb = sql.trim().split("\\s+")[0].toUpperCase();
			JSONObject result = new JSONObject();
			JSONArray rows = new JSONArray();
			long rowsAffected = 0;
			if ("SELECT".equals(verb) || "PRAGMA".equals(verb)) {
				// A cursor factory lets params be bound by type: the SQLiteQuery exists only
				// inside newCursor, and rawQuery's own selection args are strings only.
				Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
					@Override
					public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
						bind(query, params);
						return new SQLiteCursor(driver, editTable, query);
					}
				}, sql, null, null);
				try {
					while (cursor.moveToNext()) {
						rows.put(readRow(cursor));
					}
				} finally {
					cursor.close();
				}
			} else {
				SQLiteStatement compiled = db.compileStatement(sql);
				try {
					bind(compiled, params);
					if ("INSERT".equals(verb) || "REPLACE".equals(verb)) {
						// executeInsert gives -1 when no row was inserted, which counts as 0 rows
						// affected; the id is returned either way.
						long insertId = compiled.executeInsert();
						rowsAffected = insertId == -1 ? 0 : 1;
						result.put("insertId", insertId);
					} else if ("UPDATE".equals(verb) || "DELETE".equals(verb)) {
						rowsAffected = compiled.executeUpdateDelete();
					} else {
						// Other statements, such as CREATE or BEGIN, run for their effect only and
						// report 0 rows affected.
						compiled.execute();
					}
				} finally {
					compiled.close();
				}
			}
			result.put("rows", rows);
			result.put("rowsAffected", rowsAffected);
			answer.put("type", "success");
			answer.put("result", result);
		} catch (Exception e) {
			// The error stays in this statement's entry, and the batch goes on.
			answer.put("type", "error");
			answer.put("result", new JSONObject().put("message", String.valueOf(e.getMessage())));
		}
		return answer;
	}

	/**
	 * JSON values map to SQLite types by Java class: Integer and Long become integers, other
	 * numbers doubles, booleans 1 or 0, null NULL, and anything else its toString. E.g. [5, 2.5,
	 * "x"] binds 5, 2.5 and 'x' to ?1 through ?3, since indexes start at 1.
	 */
	private static void bind(SQLiteProgram program, JSONArray params) {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length(); i++) {
			Object value = params.opt(i);
			if (value == null || value == JSONObject.NULL) {
				program.bindNull(i + 1);
			} else if (value instanceof Integer || value instanceof Long) {
				program.bindLong(i + 1, ((Number) value).longValue());
			} else if (value instanceof Number) {
				program.bindDouble(i + 1, ((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				program.bindLong(i + 1, (Boolean) value ? 1 : 0);
			} else {
				program.bindString(i + 1, value.toString());
			}
		}
	}

	/**
	 * Each column keeps its SQLite storage type, and a BLOB becomes a Base64 string without line
	 * breaks; when two columns share a name, the later value wins.
	 */
	private static JSONObject readRow(Cursor cursor) throws JSONException {
		JSONObject row = new JSONObject();
		for (int c = 0; c < cursor.getColumnCount(); c++) {
			String column = cursor.getColumnName(c);
			switch (cursor.getType(c)) {
				case Cursor.FIELD_TYPE_NULL:
					row.put(column, JSONObject.NULL);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					row.put(column, cursor.getLong(c));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					row.put(column, cursor.getDouble(c));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					row.put(column, Base64.encodeToString(cursor.getBlob(c), Base64.NO_WRAP));
					break;
				default:
					row.put(column, cursor.getString(c));
			}
		}
		return row;
	}
}
