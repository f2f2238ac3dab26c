/*
 * Keeps a process-wide key/value configuration that merges defaults parsed from an XML resource
 * with the newest stored remote payload, and serves reads through getString under a fair
 * read/write lock. init stores the application context, loads the defaults into pendingConfig,
 * overlays the latest ConfigStore record and swaps the result into configMap. It then fetches at
 * once for an Activity context, or registers an ActivityWatcher so the first started activity
 * fetches. fetchConfig posts device parameters and repeats every refreshIntervalMs. A good
 * response passes through handleResult to applyRemoteConfig, which stores a new record. That
 * record reaches configMap on a later activate or init.
 */
package remoteconfig;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import abtest.ABTestManager;
import common.DeviceInfo;
import common.HttpHelper;
import common.Logger;
import listener.ConfigActiveListener;
import listener.ConfigUpdateListener;
import model.ConfigEntry;
import model.RemoteConfigResponse;
import store.ConfigStore;
import storage.PrefsHelper;

public class RemoteConfig {
	/**
	 * Keys from the XML defaults must match in full: a letter or underscore, then 1 to 255
	 * letters, digits or underscores, so lengths run from 2 to 256. "ab" and "_x" pass; "a" and
	 * "1a" fail.
	 */
	public final static Pattern KEY_PATTERN = Pattern
			.compile("^[a-zA-Z_][a-zA-Z0-9_]{1,255}");

	/**
	 * Delay before the first scheduled refresh and between later ones: 240 × 60 × 1000 =
	 * 14,400,000 ms, which is four hours.
	 */
	public static long refreshIntervalMs = 240 * 60 * 1000;
	private ConfigActiveListener listener;
	private static Context appContext;

	/**
	 * Set by init from DeviceInfo.getMetaBoolean under the name APP_INLAND; sendRequest uses it to
	 * pick one of its two endpoints.
	 */
	public static boolean inland = false;
	/**
	 * Counts failed attempts for every request in the process; retryRequest compares the value
	 * read before the increment with 3.
	 */
	private static volatile AtomicInteger retryCount = new AtomicInteger(0);
	/**
	 * Active map that getString reads, key to ConfigEntry; it is always replaced as a whole from
	 * pendingConfig while the write lock is held.
	 */
	private static Map configMap = new HashMap();
	/**
	 * Raw key-to-string pairs taken from the XML defaults; the shown code only writes to it.
	 */
	private static Map defaultConfig = new HashMap();
	/**
	 * Staging map: XML defaults go in first, then stored remote entries overwrite shared keys,
	 * then the whole map is copied into configMap and cleared.
	 */
	private static Map pendingConfig = new HashMap();
	/**
	 * Global switch: when false, init, setFeatureFlags, setListener and runUmRemoteConfig return
	 * without effect, and getString returns null.
	 */
	public static boolean enabled = true;
	/**
	 * Resource id of the XML defaults; any value of 0 or less makes loadXmlDefaults skip parsing.
	 */
	private int xmlResId;
	private FeatureFlags flags;

	private boolean abTestEnabled = false;
	private ConfigUpdateListener abTestListener;

	private ActivityWatcher activityWatcher;
	/**
	 * Shared by init's Activity branch and ActivityWatcher.onActivityStarted; whichever runs first
	 * sets it, so the other skips ABTestManager.init and fetchConfig.
	 */
	private volatile boolean activityInitialized = false;

	/**
	 * Fair and reentrant, so activate can hold the write lock while loadXmlDefaults and
	 * loadFromDatabase take it again.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

	private RemoteConfig() {
	}

	/***
	 * 如果拉取线上参数的时候再次失败会调用此方法再次发起请求
	 * 
	 * @param requestUrl
	 * @param reqData
	 * @param interval
	 */
	private void retryRequest(final String requestUrl, final String reqData,
			final int interval) {
		Logger.debug("YFRemoteConfigrequest error " + interval);
		try {
			// Runs on the thread that delivered the HTTP callback and blocks it while sleeping.
			// With a count of 0, 1 or 2 it re-posts after interval seconds (20 for a non-200
			// status, 60 for a failure). From the fourth call on, it waits 300,000 ms and makes
			// one request that does not retry. An interrupt abandons the retry.
			if (retryCount.getAndIncrement() >= 3) {
				Thread.sleep(5 * 60 * 1000L);
				requestRemoteConfig(requestUrl, reqData);
			} else {
				Thread.sleep(interval * 1000);
				Logger.debug("YFRemoteConfig request agin num:" + retryCount.get());
				postRequest(requestUrl, reqData);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 多次重试失败后发起的最终请求，失败后不再重试
	 * 
	 * @param url
	 * @param description
	 */
	private void requestRemoteConfig(final String url, final String description) {
		try {
			// A success is applied through handleResult just as in postRequest, but a failure is
			// only logged and never reaches retryRequest, which ends the chain.
			HttpHelper.post(url, null, description, false,
					new HttpHelper.HttpCallback() {
						@Override
						public void onSuccess(HttpHelper.HttpResponse response) {
							String decompress = HttpHelper
									.decompress(response.body);
							Logger.debug("YFRemoteConfigrequest2 code:"
									+ response.statusCode + "\n reponse:"
									+ decompress);
							RemoteConfig.getInstance()
									.handleResult(1, decompress);
						}

						@Override
						public void onFailure(HttpHelper.HttpResponse response) {
							Logger.debug("YFRemoteConfig[imprint] request2 fail:"
									+ response.error
									+ " code:"
									+ response.statusCode
									+ " "
									+ response.body);
						}
					});
		} catch (Exception ex) {
		}
	}

	/**
	 * 
	 * 保存版本号，版本未变化时返回 false
	 * 
	 * **/
	private boolean saveVersion(long version) {
		// Returns true only when a non-zero version differs from the stored one and is written.
		// With 7 stored, version 7 gives false; version 8 is stored and gives true; version 0
		// gives false and writes nothing.
		SharedPreferences preferences = PrefsHelper
				.getPreferences(appContext);
		if ((version != 0L) && (preferences != null)) {
			long lastVersion = preferences.getLong(
					"cconfig_sp_last_version", 0L);
			if ((lastVersion != 0L) && (version == lastVersion)) {
				return false;
			}
			SharedPreferences.Editor editor = preferences
					.edit();
			Logger.debug("YFRemoteConfig[imprint]--save version :"
					+ version);
			editor.putLong("cconfig_sp_last_version", version);
			editor.commit();
			return true;
		}
		return false;
	}

	private String dumpConfig(Map map) {
		// Builds the text logged after each load; every value is cast to ConfigEntry, so only maps
		// holding entries fit.
		StringBuffer mapInfo = new StringBuffer();
		if (map != null) {
			for (Iterator iterator = map.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				String value = ((ConfigEntry) entry.getValue()).toString();
				mapInfo.append("\n[K] -> " + key + " ");
				mapInfo.append("[V] -> " + value + "\n");
			}
		}
		return mapInfo.toString();
	}

	public void handleResult(int code, String result) {
		// Only code 1 applies a payload; both request paths pass 1.
		if (code == 1) {
			applyRemoteConfig(result);
		}
	}

	public void handleActivation(int code, boolean result) {
		// Only code 3 is acted on, and activate does nothing for false, so configMap stays as it
		// is.
		if (code == 3) {
			activate(result);
		}
	}

	private boolean updateRequestTime(long updateTime)
	{
		// Gate for storing a payload: false for 0, for missing preferences, or for a time equal to
		// the stored non-zero one. With 1000 stored, 1000 is skipped and 1200 is written and
		// returns true.
		SharedPreferences preferences = PrefsHelper.getPreferences(appContext);
		if ((updateTime != 0L) && (preferences != null)) {
			long lastTime = preferences.getLong("cconfig_sp_last_request_time", 0L);
			if ((lastTime != 0L) && (updateTime == lastTime)) {
				Logger.debug("YFRemoteConfig[imprint] newTimeStamp.equals(oldTimeStamp)");
				return false;
			}

			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("cconfig_sp_last_request_time", updateTime);
			editor.commit();
			return true;
		}

		return false;
	}

	private void activate(Boolean active) {
		try {
			// Holding the write lock across the whole reload blocks getString until the merged map
			// has been swapped in.
			lock.writeLock().lock();
			if (active) {
				// Defaults are loaded into pendingConfig first so that the stored remote entries
				// loaded next override the keys they share.
				loadXmlDefaults(appContext, xmlResId);

				RemoteConfigResponse configResponse = ConfigStore.getInstance(appContext).queryLatest();
				loadFromDatabase(configResponse);
				Logger.debug("YFRemoteConfigactive new __ts success");
				// onActiveComplete fires only when both flags and a listener are set; any
				// exception above skips it silently.
				if (flags != null && listener != null) {
					listener.onActiveComplete();
				}
			}

		} catch (Exception ex) {
			return;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void applyRemoteConfig(String result) {
		if (TextUtils.isEmpty(result)) {
			return;
		}
		try {
			lock.writeLock().lock();
			long updateTime;
			JSONObject jsonObj = new JSONObject(result);
			// Saved for the "version" field of the next request; its result does not decide
			// whether the payload is stored.
			if (jsonObj.has("version")) {
				long version = jsonObj.getLong("version");
				saveVersion(version);
			}
			if (jsonObj.has("updateTime")) {
				updateTime = jsonObj.getLong("updateTime");
			} else {
				updateTime = 0L;
			}
			// A missing updateTime becomes 0, which updateRequestTime rejects, so such a payload
			// is not stored; a payload with an unchanged time is skipped as well.
			if (updateRequestTime(updateTime)) {
				String data = jsonObj.has("data")?jsonObj.getString("data"):"";
				// The raw data string is stored with __a set to "0"; configMap is not touched
				// here.
				saveToDatabase(data, String.valueOf(updateTime), "0");
				ConfigStore.getInstance(appContext).refresh();
				Logger.debug("YFRemoteConfig"+ "get new config success:" + flags.isEnabled());
				// With no flags set, no callback runs. runUmRemoteConfig is called while this
				// method still holds the write lock.
				if(flags!=null){
					// With flags enabled, a RemoteConfigTask runs instead of calling
					// onFetchComplete.
					if(flags.isEnabled()){
						runUmRemoteConfig();
					} else if(listener!=null){
						listener.onFetchComplete();
					}
				}
			}
		} catch (Exception ex) {
			return;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public synchronized void setAbTestEnabled(boolean enabled) {
		this.abTestEnabled = enabled;
	}

	public synchronized void setAbTestListener(ConfigUpdateListener listener) {
		// Order matters: setAbTestEnabled(true) and setFeatureFlags must come first or the
		// listener is dropped. It must also be set before init or the first started activity,
		// which hand it to ABTestManager.init.
		if (!abTestEnabled) {
			Logger.debug("YFRemoteConfigabetst  disable");
			return;
		}
		if (flags != null) {
			this.abTestListener = listener;
		}
	}

	public synchronized void setFeatureFlags(FeatureFlags flags) {
		// Ignored while disabled, and a null argument never replaces flags that are already set.
		if (!enabled) {
			Logger.debug("YFRemoteConfig"+ "remote __ts"+" disable");
			return;
		}
		if (flags != null) {
			this.flags = flags;
		}
	}

	public synchronized void setListener(ConfigActiveListener listener) {
		if (!enabled) {
			Logger.debug("YFRemoteConfig"+ "remote __ts"+" disable");
			return;
		}
		if (listener != null) {
			this.listener = listener;
		}
	}

	/**
	 * 加载 XmlDefaultKV
	 */
	private void loadXmlDefaults(Context context, int xmlResId) {
		// Expects entry elements with key and value children. Text is assigned by the name of the
		// last start tag seen, and the pair is stored when an entry element closes.
		Logger.debug("YFRemoteConfig初始化xml操作");
		if (context == null) {
			return;
		}
		if (xmlResId <= 0) {
			return;
		}

		try {
			lock.writeLock().lock();
			String key = null;
			String value = null;
			String tag = null;
			XmlResourceParser parser = context.getResources()
					.getXml(xmlResId);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					Logger.debug("YFRemoteConfigxml解析开始");
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();// 获取该元素的标签名称
					break;
				case XmlPullParser.TEXT:
					if ("key".equals(tag)) {
						key = parser.getText();
					} else if ("value".equals(tag)) {
						value = parser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("entry")) {
						if (key != null && value != null) {
							// The trimmed key is tested, but the key is stored exactly as read.
							if (KEY_PATTERN.matcher(key.trim()).matches()) {
								defaultConfig.put(key, value);
								ConfigEntry entry = new ConfigEntry();
								entry.key = key;
								entry.value = value;
								pendingConfig.put(key,
										entry);
							}
						}
					}
					break;
				}

				eventType = parser.next();
			}
			parser.close();

			Logger.debug("YFRemoteConfigxmlentyMap 当前默认配置:" + dumpConfig(pendingConfig));
			// Returning here skips the failure log below, which only parse or I/O errors reach.
			return;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			lock.writeLock().unlock();
		}
		Logger.debug("YFRemoteConfig[xmlLoad] xml load fail");
	}

	/***
	 * 读取本地缓存的线上文件
	 * 
	 * @param config
	 */
	private void loadFromDatabase(RemoteConfigResponse config) {
		// Overlays stored entries on the defaults already in pendingConfig, then swaps. With
		// defaults a=1, b=2 and a stored array holding a=5, configMap ends as a=5, b=2.
		Logger.debug("YFRemoteConfig初始化数据库操作");
		if (config != null) {
			String result = config.content;
			try {
				lock.writeLock().lock();
				if (!TextUtils.isEmpty(result)) {
					// Each element is read as a string and parsed as an object with fields k, v,
					// t, e and g. An element that is not valid JSON escapes to the outer catch
					// before the swap, so configMap keeps its old contents.
					JSONArray jsonArray = new JSONArray(result);
					for (int index = 0; index < jsonArray.length(); index++) {
						String item = jsonArray.getString(index);
						JSONObject jsonObject = new JSONObject(item);
						try {
							String key = "";
							ConfigEntry entry = new ConfigEntry();
							if (jsonObject.has("k")) {
								key = jsonObject.getString("k");
								entry.key = key;
							}
							if (jsonObject.has("v")) {
								entry.value = jsonObject.getString("v");
							}
							if (jsonObject.has("t")) {
								entry.type = jsonObject.getString("t");
							}
							if (jsonObject.has("e")) {
								entry.extra = jsonObject.getString("e");
							}
							if (jsonObject.has("g")) {
								entry.group = jsonObject.getString("g");
							}
							// Elements with no k or an empty k are dropped. An error while reading
							// one element's fields skips only that element.
							if (!TextUtils.isEmpty(key)) {
								pendingConfig.put(
										jsonObject.getString("k"), entry);
							}
						} catch (Exception ex) {
							Logger.debug("YFRemoteConfig[active] new __ts active false");
						}
					}
				}
				Logger.debug("YFRemoteConfigxml默认配置与在线参数合并后的配置:" + dumpConfig(pendingConfig));
				// Clearing before putAll removes keys that appear in neither the defaults nor the
				// stored record.
				configMap.clear();
				configMap.putAll(pendingConfig);
				pendingConfig.clear();
				Logger.debug("YFRemoteConfig[active] new __ts active success i");
			} catch (Exception ex) {
				Logger.debug("YFRemoteConfig[active] new __ts active false");
			} finally {
				lock.writeLock().unlock();
			}
		} else {
			try {
				// With no stored record, configMap receives only the XML defaults.
				Logger.debug("YFRemoteConfig远程数据为空，加载本地xml默认配置");
				lock.writeLock().lock();
				configMap.clear();
				configMap.putAll(pendingConfig);
				pendingConfig.clear();
				Logger.debug("YFRemoteConfig[active] new __ts active success ii");
			} catch (Exception e) {
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	/***
	 * 写入一条在线配置记录
	 * 
	 * @param content
	 * @param timeStamp
	 * @param active
	 */
	private void saveToDatabase(String content, String timeStamp , String active) {
		// Inserts one row into table __cc inside a transaction. endTransaction commits only if
		// setTransactionSuccessful was reached and otherwise rolls back. Errors are swallowed, and
		// close runs in every case.
		ConfigStore db = ConfigStore.getInstance(appContext);
		try {
			db.open();
			db.database.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("__ts", timeStamp);
			values.put("__c", content);
			values.put("__a", active);
			Logger.debug("YFRemoteConfig"+ "[DbManager] insert timeStamp: " + timeStamp
					+" content: " + content
					+ " active: " + active);
			db.database.insert("__cc", null, values);
			db.database.setTransactionSuccessful();
		} catch (SQLiteDatabaseCorruptException ex) {
			Logger.debug("YFRemoteConfig"+ "[DbManager] insert failed");
		} catch (Throwable th) {
		} finally {
			try {
				if (db.database != null) {
					db.database.endTransaction();
				}
			} catch (Throwable th) {
			}
			db.close();
		}
	}

	private void fetchConfig() {
		try {
			// The same JSONObject is reused by every timer run, and sendRequest overwrites its
			// version fields with the values stored at that moment.
			JSONObject requestData = DeviceInfo.buildDeviceParams(appContext);

			sendRequest(requestData, "", false);
			if (requestData != null) {
				// A refresh is scheduled only when device parameters were built.
				scheduleRefresh(requestData, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 发送请求 在线上默认值中加入更多参数
	 * 
	 * @param requestData
	 * @param appId
	 */
	private void sendRequest(JSONObject requestData, String appId, boolean isScheduled) {
		if (requestData == null) {
			return;
		}
		try {
			// If the stored values cannot be read, the request is still sent without all of those
			// fields.
			try {
				SharedPreferences sharedPre = PrefsHelper
						.getPreferences(appContext);
				long last_version = sharedPre
						.getLong("cconfig_sp_last_version", 0L);
				long last_request_time = sharedPre.getLong(
						"cconfig_sp_last_request_time", 0L);
				requestData.put("version", last_version);
				requestData.put("before_update_time", last_request_time);
				requestData.put("config_version", RemoteConfig.getVersion());
			} catch (Exception e) {
				Logger.debug("YFRemoteConfig[imprint] get version time fail"
						+ e.getMessage());
			}
			Logger.debug("YFRemoteConfig"+ "[imprint] send request. appid: " + appId);

			String requestUrl = "";
			if (RemoteConfig.inland) {
				// 国内
				requestUrl = "https://cfg-inland.example/param/v1/";
			} else {
				// 国外
				requestUrl = "https://cfg.example/param/v1/";
			}

			Logger.debug("YFRemoteConfig"+ "[imprint] request url:" + requestUrl + " reqData:"
					+ requestData.toString());
			Logger.debug("YFRemoteConfig"+ "[imprint] 开始请求在线配置");
			postRequest(requestUrl, requestData.toString());
		} catch (Exception e) {
			Logger.debug("YFRemoteConfig"+ "[imprint] fail" + e.getMessage());
		}
	}

	public static String getVersion() {
		return "1.0.8";
	}

	private void scheduleRefresh(final JSONObject requestData,
			final String appId) {
		Logger.debug("TEST--再次获取在线配置的间隔时间"
				+ refreshIntervalMs);
		// Each call starts a new Timer with its own thread. The task first runs after
		// refreshIntervalMs and then repeats with that delay between runs.
		Timer timer = new Timer();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				Logger.debug("TEST--重新请求在线参数=======================");
				sendRequest(requestData, appId, true);
			}
		};
		timer.schedule(timerTask, refreshIntervalMs, refreshIntervalMs);
	}

	/***
	 * 发送请求，失败时重试
	 * 
	 * @param requestData
	 * @param requestUrl
	 */
	private void postRequest(final String requestUrl, final String requestData) {
		try {
			Logger.debug("YFRemoteConfig"+ "[imprint] one request" + requestUrl);
			// A 200 status is decompressed and applied through handleResult(1, …). Any other
			// status retries after 20 s, and a transport failure retries after 60 s. Exceptions
			// thrown by post are ignored.
			HttpHelper.post(requestUrl, null, requestData, false,new HttpHelper.HttpCallback() {
						@Override
						public void onSuccess(HttpHelper.HttpResponse response) {
							Logger.debug("YFRemoteConfig request config onSuccess code："
									+ response.statusCode);
							if (response.statusCode != 200) {
								retryRequest(requestUrl, requestData, 20);
							} else {
								String result = HttpHelper
										.decompress(response.body);
								Logger.debug("YFRemoteConfig request config onSuccess respse："
										+ result);
								RemoteConfig.getInstance()
										.handleResult(1, result);
							}
						}

						@Override
						public void onFailure(HttpHelper.HttpResponse response) {
							Logger.debug("YFRemoteConfig"+ "[imprint] fail:"
									+ response.error + " code:"
									+ response.statusCode + " "
									+ response.body);
							retryRequest(requestUrl, requestData, 60);
						}
			});
		}catch(Exception  ex)
		{
		return;
		}
	}

	public static RemoteConfig getInstance() {
		// The holder class is initialized on the first call, and the JVM's class initialization
		// creates the single instance exactly once across threads.
		return InstanceHolder.INSTANCE;
	}

	public void runUmRemoteConfig() {
		if (!enabled) {
			Logger.debug("YFRemoteConfig"+ "remote __ts"+" disable");
			return;
		}
		if (appContext != null) {
          try {
        	  // Calling run directly executes the task on the calling thread; exceptions are
        	  // ignored.
        	  new RemoteConfigTask(appContext).run();
          } catch (Exception e) {
          }
		} else {
			Logger.debug("YFRemoteConfigUMRemoteConfig did not init");
		}
	}

	public Object getAbValue(String key,
			Object defaultValue) {
		// Delegates to ABTestManager only while A/B testing is enabled; otherwise returns the
		// caller's default.
		if (abTestEnabled) {
			return ABTestManager.getInstance().getValue(key,
					defaultValue);
		}
		return defaultValue;
	}

	public String getString(String key) {
		String result = null;
		if (!enabled) {
			Logger.debug("YFRemoteConfig"+""+"remote __ts"+" disable");
			return null;
		}
		if (appContext == null) {
			Logger.debug("YFRemoteConfigUMRemoteConfig did not init");
			return null;
		}

		try {
			// The read lock waits out any reload in progress. A missing key, a disabled switch or
			// a missing context each yield null.
			lock.readLock().lock();
			ConfigEntry entry = (ConfigEntry) configMap.get(key);
			if (entry != null) {
				result = entry.value;
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			lock.readLock().unlock();
		}
		return result;
	}

	public void init(Context context) {
		if (!enabled) {
			return;
		}
		if (context == null) {
			return;
		}
		// Only the first non-null context's application context is kept.
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
		// Re-read on every call, unlike appContext.
		inland = DeviceInfo.getMetaBoolean(context, "APP_INLAND");
		// Same sequence as activate: defaults, then the newest stored record, then the swap into
		// configMap.
		loadXmlDefaults(appContext, xmlResId);
		RemoteConfigResponse response = ConfigStore.getInstance(appContext).queryLatest();
		Logger.debug("YFRemoteConfig--cconfig version:" + getVersion() + " isInland是否使用国内地址:"
				+ inland);
		Logger.debug("YFRemoteConfigentyOne __a：" + response.active + " __c" + response.content
				+ " __ts" + response.timestamp);
		loadFromDatabase(response);
		// An Activity context fetches now. Any other context defers the fetch to the first started
		// activity, and the watcher is registered only once because it is kept in activityWatcher.
		if (context instanceof Activity) {
			Logger.debug("YFRemoteConfigcontext instanceof Activity");
			if (!activityInitialized) {
				activityInitialized = true;
				Logger.debug("YFRemoteConfigActivity init 开始请求配置");
				try {
					if (abTestEnabled) {
						ABTestManager.init(context, abTestListener);
					} else {
						Logger.debug("YFRemoteConfig 当前abTest未打开");
					}
				} catch (Exception e) {
					e.printStackTrace();
					logging.Logger.error("YFRemoteConfig"+" YFABTest.initABTest error " + e.getMessage());
				}
				fetchConfig();
			}
		} else {
			Logger.debug("YFRemoteConfigcontext instanceof not Activity");
			if (activityWatcher == null) {
				activityWatcher = new ActivityWatcher();
				((Application) context.getApplicationContext())
						.registerActivityLifecycleCallbacks(activityWatcher);
			}
		}
	}

	public static abstract class InstanceHolder {
		private static final RemoteConfig INSTANCE = new RemoteConfig();
	}

	public class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
		/**
		 * Started minus stopped activities, held at zero or above.
		 */
		private int activeCount = 0;
		private long lastStopTime = 0L;
		private long startTime = SystemClock.elapsedRealtime();

		ActivityWatcher() {
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {

		}

		@Override
		public void onActivityStarted(Activity activity) {
			++activeCount;
			// Same one-time start as init's Activity branch, but using the stored application
			// context.
			if (!activityInitialized) {
				activityInitialized = true;
				Logger.debug("YFRemoteConfigonActivityStarted 开始请求配置");
				try {
					if (abTestEnabled) {
						ABTestManager.init(appContext, abTestListener);
					} else {
						Logger.debug("YFRemoteConfig 当前abTest未打开");
					}
				} catch (Exception e) {
					e.printStackTrace();
					logging.Logger.error("YFRemoteConfig"+" YFABTest.initABTest error " + e.getMessage());
				}
				fetchConfig();
			}
			// startTime is reset only when the count goes from 0 to 1.
			if (activeCount == 1) {
				startTime = SystemClock.elapsedRealtime();
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			--activeCount;
			// A stop without a matching start cannot push the count below zero.
			if (activeCount < 0) {
				activeCount = 0;
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}
	}
}
