/*
 * Buffers analytics records in a local SQLite database and turns them into upload payloads.
 * saveRecord appends a JSON record to the "user" or "event" table while the two tables together
 * hold fewer rows than a configured limit. loadRecords reads the rows after the last id it handed
 * out, patches them, deletes them, and remembers the new last id in static fields and in
 * LocalStorage so reading resumes after a restart. buildPayload merges the user records, adds a
 * batch of events and gzips the combined JSON. A separate "data" table, seeded with a single row,
 * stores one JSON string read and written by id.
 */
package app.send;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppProfile;
import app.core.SdkConfig;
import app.util.HttpUtil;
import app.util.LocalStorage;
import app.util.StringUtils;
import app.util.TimeSync;

import logging.Logger;

public class EventCache {
	/**
	 * Only loadRecords takes this lock; saves, counts and deletes run without it.
	 */
	private final Object lock = new Object();
	private DatabaseHelper helper;
	/**
	 * Static, so every instance shares them. Each holds the __id of the last row handed out from
	 * its table; a null or empty value makes loadRecords start from the first row. Each change is
	 * also written to LocalStorage.
	 */
	private static volatile String userLastId, eventLastId;

	private static EventCache instance;
	/**
	 * Exact decimal sum, so "0.1" and "0.2" give "0.3"; a non-numeric argument throws
	 * NumberFormatException, which mergeProps catches.
	 */
	private String addDecimal(String a, String b) {
		return String.valueOf(new BigDecimal(a).add(new BigDecimal(b)));
	}
	private boolean hasRoom(){
		return helper.hasSpace();
	}
	/**
	 * Created on the first call; later calls ignore their context and return the same object.
	 */
	public static EventCache getInstance(Context context) {
		if (instance == null) {
			instance = new EventCache(context);
		}
		return instance;
	}
	EventCache(Context context) {
		helper = new DatabaseHelper(context, "easpro_data_five");

		// Persisted ids are read only when no earlier instance in this process has set the
		// statics, so values already in memory win.
		if (eventLastId == null){
			eventLastId = LocalStorage.getInstance().getString("yifan_even_lastId");
		}
		if (userLastId == null){
			userLastId = LocalStorage.getInstance().getString("yifan_user_lastId");
		}

	}
	private boolean isNumber(String text) {//这个方法是校验用户传过来的参数是否为数值。
		Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
		try{
			// Text passes only if BigDecimal parses it and its printed form matches the pattern;
			// "1E3" parses but prints as "1E+3", so it is rejected.
			if(!pattern.matcher(new BigDecimal(text).toString()).matches()){
				return false;
			}

		}catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Combines the props of two user records of the same app and data type, applying the newer
	 * record's props on top of the older ones.
	 */
	private JSONObject mergeProps(String dataType, JSONObject oldUserData, JSONObject userData) {
		JSONObject userDataProps = oldUserData.optJSONObject("props");
		JSONObject newUserProps = userData.optJSONObject("props");
		if (userDataProps == null ) {
			userDataProps = new JSONObject();
		}

		if (newUserProps == null ){
			newUserProps = new JSONObject();
		}

		Iterator<String> iterator = newUserProps.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				Object v = newUserProps.opt(key);

				// user_setonce keeps an existing key and adds only new ones; user_set overwrites;
				// user_add sums numeric values and skips non-numeric ones; any other type keeps
				// the old props and drops the new ones.
				if (!("user_setonce").equals(dataType) || userDataProps.has(key)) {
					if ("user_add".equals(dataType)) {
						if (isNumber(v.toString())) {
							if (userDataProps.has(key)) {
								// For example an old value 5 plus a new value 2.5 stores the
								// string "7.5".
								v = addDecimal(normalizeDigits(String.valueOf(userDataProps.get(key))), normalizeDigits(v.toString()));
							} else{
								// 就这样，还是要加一个判断 是否是数字的逻辑
								if (isNumber(v.toString())) {
									v = normalizeDigits(v.toString());
								}
							}
						} else {
							continue;
						}
					} else if (!("user_set").equals(dataType)) {
						continue;
					}
				}
				userDataProps.put(key, v);
			} catch (JSONException | NumberFormatException e) {
				// An old value that is not a number is kept as it is.
			}

		}
		try {
			userData.put("props", userDataProps);
		} catch (JSONException e) {
			e.printStackTrace();
		}
      // The newer record is returned carrying the combined props, so its other fields replace the
      // older record's.
      return userData;
	}
	/**
	 * Characters with codes 1632 to 1641 are replaced by their offset from 1632 written as a
	 * decimal digit, so code 1635 becomes "3"; every other character is copied unchanged.
	 */
	private String normalizeDigits(String numberStr){
		//这边是处理数值问题
		int arabicIndicZero=1632;
		int beforeArabicIndicDigits=1631;
		int afterArabicIndicDigits=1642;
		StringBuffer buff=new StringBuffer();
		for(int i=0;i<numberStr.length();i++){
			int c= numberStr.charAt(i);
			if(c>beforeArabicIndicDigits && c<afterArabicIndicDigits){
				c=c-arabicIndicZero;
				buff.append(c);
			}else{
				buff.append((char)c);
			}
		}
		return buff.toString();
	}
	/**
	 * creattime is stamped from TimeSync server time in saveRecord, so the cutoff must be on that
	 * clock.
	 */
	public void deleteOlderThan(long time) {
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			database.delete("event","creattime" + " <= " + time,null);
			database.delete("user","creattime" + " <= " + time,null);
		} catch (SQLiteException e) {
			Logger.error("Could not clean timed-out records. Re-initializing database." + e.getMessage());
			// Any SQLite error deletes the whole database file, and all unsent rows with it. New
			// rows start again from id 1, so the last ids are cleared too.
			helper.resetDatabase();
			eventLastId = userLastId = "";
			LocalStorage.getInstance().remove("yifan_even_lastId");
			LocalStorage.getInstance().remove("yifan_user_lastId");
		}
	}
	/**
	 * Removes the file "easpro_data", which is not the file the helper opens.
	 */
	public void clearV3Data(Context context) {
		File db = context.getDatabasePath("easpro_data");
		if (db.exists()) {
			db.delete();
		}
	}

	/**
	 * Returns the rows of one table after the stored last id, in ascending id order, and deletes
	 * them from the table before returning.
	 */
	public JSONArray loadRecords(String name,int limit) {
		Cursor c = null;
		JSONArray jsonArray = new JSONArray();
		synchronized (lock) {
			String id = null;
			// A limit of -1 drops the LIMIT clause and reads every remaining row.
			String limitMsg = limit == -1 ? "" : " LIMIT " + limit;
			String sql = null;
			try {
				SQLiteDatabase database = helper.getReadableDatabase();
				boolean hasEventLastId = StringUtils.isNotEmpty(EventCache.eventLastId) ;
				boolean hasUserLastId = StringUtils.isNotEmpty(EventCache.userLastId);

				if (hasEventLastId && (name.equals("event"))) {
					sql = "SELECT * FROM "+ name +" WHERE "+  "__id"  +" > " + EventCache.eventLastId + " ORDER BY " + "__id" +" ASC " + limitMsg;
				}else if (hasUserLastId && (name.equals("user"))) {
					sql = "SELECT * FROM "+ name +" WHERE "+  "__id"  +" > " + EventCache.userLastId + " ORDER BY " + "__id" +" ASC " + limitMsg;
				} else {
					sql = "SELECT * FROM " + name + " ORDER BY " + "__id" + " ASC " + limitMsg;
				}
				c = database.rawQuery(sql, null);
				if (c != null) {
					while (c.moveToNext()) {
						JSONObject json = null;
						// Rows come in ascending id order, so the last row's id is the highest one
						// read.
						if (c.isLast()) {
							id = c.getString(c.getColumnIndex("__id"));
						}
						try {
							json = new JSONObject(c.getString(c.getColumnIndex("__data"))) ;
							String fid = json.optString("__fid");
							// Records saved without a fid, or with the text "null", get the
							// current app's fid.
							if(StringUtils.isEmpty(fid) || fid.equals("null")){
								json.put("__fid", AppProfile.get(SdkConfig.getInstance().appId).fid);
							}
							try {
								if ("user".equals(name)){
									JSONObject userProps = json.optJSONObject("props");
									if (userProps.has("__reg")){
										String region = userProps.getString("__reg");
										if (StringUtils.isEmpty(region) || region.equals("null")){
											userProps.put("__reg",
													StringUtils.isNotEmpty(SdkConfig.getInstance().region)  ? SdkConfig.getInstance().region : JSONObject.NULL);
											json.put("props",userProps);

										}
									} else{
										Logger.info("this is user not has geo");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Logger.info("chanager geo is exection:" + e.getLocalizedMessage());
							}
							try{
								// Status 1 records are re-timed from their saved uptime. With
								// server time 1,000,000 ms, current uptime 50,000 and saved uptime
								// 20,000, the event becomes 970,000 ms, 970 s, and status 3.
								if (1 == json.optInt("__data_status") && TimeSync.getInstance().synced) {
									long elapsedRealtime = json.optLong("elapsed_real_time");
									long nowElapsedRealtime = SystemClock.elapsedRealtime();
									if (elapsedRealtime > 0 && elapsedRealtime < nowElapsedRealtime) {
										// 按服务器时间补正事件时间
										long time =SystemClock.elapsedRealtime() - elapsedRealtime;
										long reissueTime =TimeSync.getInstance().getServerTime() - time;
										json.put("__event_time",reissueTime / 1000);
										json.put("__event_ms",reissueTime);
										json.put("__data_status", 3);
									}
									if (json.has("__first_start_time") && json.optLong("__first_start_time") <= 0) {
										json.put("__first_start_time", AppProfile.get(json.optString("__appid")).firstStartTime);
									}
									if ("event".equals(name)) {
										AppProfile appProfile = AppProfile.get(json.optString("__appid"));
										json.put("__activite_days", appProfile.activeDays);
										Logger.error("TESTACTIV--当前修改了活跃天数" +appProfile.activeDays);
									}
								}
								// Dropped from the record after the correction, so the device
								// uptime is not part of the returned JSON.
								json.remove("elapsed_real_time");
							}catch(Exception e){
								e.printStackTrace();
								Logger.error("parse json error:" + e.getMessage());
							}
						} catch (Exception e){
							e.printStackTrace();
							Logger.error("parse json error:" + e.getMessage());
						}
						// A row whose __data fails to parse is skipped, yet it is still deleted
						// below because its id was already taken.
						if (json == null){
							continue;
						}
						jsonArray.put(json);
					}
				}

			} catch (Exception e) {
				Logger.error("getData Exception error:" + e.getMessage());
			} finally {
				if (c != null) {
					c.close();
				}
				// The delete and the id update both use the highest id read. The id is stored even
				// if the delete fails, so the __id > filter keeps those rows from being read
				// again.
				if (id != null) {
					try {
						helper.getWritableDatabase().delete(name,"__id <= " + id, null);
					} catch (SQLiteException e) {
						Logger.error("cleanData error:" + e.getMessage());
					} catch (Exception e) {
						Logger.error("cleanData error:" + e.getMessage());
					} finally {
						if (name.equals("event")){
							Logger.info("Even事件 最后一条数据的编号："+id);
							EventCache.eventLastId = id;
							LocalStorage.getInstance().putString("yifan_even_lastId",id);
						}
						if (name.equals("user")){
							Logger.info("USER事件 最后一条数据的编号："+id);
							EventCache.userLastId = id;
							LocalStorage.getInstance().putString("yifan_user_lastId",id);
						}
					}
				}
			}
			return jsonArray;
		}
	}

	/**
	 * Returns -1 when the query fails, which differs from an empty table's 0.
	 */
	public int getEventCount() {
		int count = -1;
		Cursor c = null;
		try {
			String sql = "SELECT COUNT(*) FROM " + "event";
			c = helper.getWritableDatabase().rawQuery(sql, null);
			c.moveToFirst();
			count = c.getInt(0);
		} catch (Exception e) {
			Logger.error("getEventCount error:" + e.getMessage());
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception ignore) {
				}
			}
		}
		return count;
	}

	/**
	 * Returns null when both lists are empty. The rows in the payload are already removed from the
	 * database by loadRecords.
	 */
	public String buildPayload() {
		JSONArray userRecords = getMergedUserRecords();
		JSONArray eventRecords = loadRecords("event", SdkConfig.eventBatchSize);
		JSONObject datas = new JSONObject();
		boolean userEmpty = userRecords == null || userRecords.length() == 0; // 用户事件是否为空
		boolean eventEmpty = eventRecords == null || eventRecords.length() == 0;//普通事件是否为空
		if (userEmpty && eventEmpty) {
			return null;
		} else {
			try {
				datas.putOpt("u", userRecords);
				datas.putOpt("e", eventRecords);
			} catch (JSONException e) {
				Logger.error("put error:" + e.getMessage());
			}
			String str = datas.toString();
			Logger.info("get data:" + str);
			try {
				// If compression fails, the plain JSON string is returned instead.
				return HttpUtil.gzipCompress(str);
			} catch (IOException e) {
				Logger.error("encode error:" + e.getMessage());
				return str;
			}
		}
	}
	/**
	 * Reads all user rows and folds records that share an app id and data type into one, in id
	 * order.
	 */
	public JSONArray getMergedUserRecords() {
		JSONArray userRecords = loadRecords("user", -1);
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		for (int i = 0; i < userRecords.length(); ++i) {
			JSONObject curUserData = userRecords.optJSONObject(i);
			String dataType = curUserData.optString("__data_type");
			String mergeKey = curUserData.optString("__appid") + dataType;
			if (map.containsKey(mergeKey)) {
				curUserData = mergeProps(dataType, map.get(mergeKey), curUserData);

			}

			map.put(mergeKey, curUserData);
		}

		// HashMap iteration order, so the merged records do not keep their original order.
		return new JSONArray(map.values());
	}

	public boolean databaseExists(Context context) {
		return context.getDatabasePath("easpro_data").exists();
	}

	/**
	 * 根据数据表的id去查询json，若没找到，则返回null
	 */
	public String getJsonById(int id) {
		// Queries the single-table "data" store seeded in onCreate and onUpgrade; id 1 is the
		// seeded row.
		SQLiteDatabase database = helper.getWritableDatabase();
		try (Cursor cursor = database.rawQuery("select json from data where id = ?", new String[]{id + ""})) {
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex("json"));
			} else {
				database.close();
				return null;
			}
		}
	}

	public void saveRecord(String name, JSONObject data) {
		// When full, the record is dropped and nothing is inserted.
		if (!hasRoom()){
			Logger.info("The data has reached the limit, oldest data will be deleted");
			return;
		}
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("__data" , data.toString());
			values.put("creattime",TimeSync.getInstance().getServerTime());
			database.insert(name, null, values);
			Logger.info("save data:" + name + ":" + data);
		} catch (Exception e) {
			Logger.error("saveData error:" + e.getMessage());
		}
	}

	/**
	 * 更新已经有的数据表的某一行信息
	 */
	public void updateJson(int id, String json) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("update data set json=? where id=?", new String[]{json, id + ""});
		database.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Row cap for both tables together; a configured value of 0 selects the default.
		 */
		private final int maxRecords;
		private final File databaseFile;

		public DatabaseHelper(Context context, String name) {
			// Schema version 2; opening a version 1 file runs onUpgrade, which adds the data
			// table.
			super(context, name, null, 2);
			this.databaseFile = context.getDatabasePath(name);
			this.maxRecords = (SdkConfig.configMaxRecords == 0 ? SdkConfig.defaultMaxRecords : SdkConfig.configMaxRecords);
		}

		int countEvents() {
			int count = 0;
			Cursor cursor = null;
			try {
				cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM " + "event", null);
				if (cursor.moveToNext()) {
					count = cursor.getInt(cursor.getColumnIndex("count(*)"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return count;
		}

		int countUsers() {
			int count = 0;
			Cursor cursor = null;
			try {
				cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM " + "user", null);
				if (cursor.moveToNext()) {
					count = cursor.getInt(cursor.getColumnIndex("count(*)"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return count;
		}

		/**
		 * Closes the helper before deleting the file; the next getWritableDatabase call recreates
		 * the tables through onCreate.
		 */
		void resetDatabase() {
			close();
			databaseFile.delete();
		}

		boolean hasSpace() {
			// A missing file counts as having room without opening the database.
			if (!databaseFile.exists()) {
				return true;
			}

			return (countEvents() + countUsers()) < maxRecords;
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL("CREATE TABLE " + "user" + " (__id INTEGER PRIMARY KEY AUTOINCREMENT,creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')");
			database.execSQL("CREATE TABLE " + "event" + " (__id INTEGER PRIMARY KEY AUTOINCREMENT,creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')");
			// Seeds row 1 with an empty string, so updateJson(1, ...) has a row to update.
			database.execSQL("create table data(id integer primary key,json text)");
			database.execSQL("insert into data values(?,?)", new String[]{"1", ""});
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Adds the same data table and seed row that onCreate creates, for databases made at
			// version 1.
			if (newVersion == 2) {
				Logger.info("DBCachUtil onCreate 开始创建data表格 插入一条数据");
				database.execSQL("create table data(id integer primary key,json text)");
				database.execSQL("insert into data values(?,?)", new String[]{"1", ""});
			}
		}
	}
}
