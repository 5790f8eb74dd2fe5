/*
 * Wraps the classroom server's HTTP API for the student app and keeps the logged-in user's state
 * in shared preferences. Public calls build a URL from the stored server address and the session's
 * ids, then pass it to sendRequest, which runs the request on OkHttp and posts the start, response
 * or error back through the app handler. Session values live in a SessionStore map that setters
 * change in memory only, so callers must call saveSession to persist them. The password is held
 * apart from the session, through AccountStore. Cookies from any response are kept per host and
 * sent with later requests on the same client.
 */
package com.rentevio.smartclass.student.discovery;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.util.ImageUtils;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.TimeRange;
import com.rentevio.smartclass.student.album.AlbumItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; the static block below seeds servers with the persisted server so the
 * list is ready before any instance exists.
 */
public final class ServerApi {

	private final Handler handler = App.getHandler();
	/**
	 * Synchronized only per call; iterating it from several threads still needs a lock on the list
	 * itself.
	 */
	public final static List<WebEntry> servers = Collections.synchronizedList(new ArrayList<WebEntry>());

	private final SessionStore session = new SessionStore(App.getPreferences());
	private final CookieStore cookieJar = new CookieStore();
	private final OkHttpClient client;

	private static volatile ServerApi instance;
	/**
	 * Stays null until setDefaultServer is called; loadServer does not set it.
	 */
	private static WebEntry defaultServer;
	static {
		final WebEntry server = loadServer();
		if (server != null) {
			servers.add(server);
		}
	}

	private ServerApi() {
		client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).cookieJar(cookieJar).build();
	}

	/**
	 * Double-checked locking; it relies on instance being volatile so that no thread sees a
	 * half-built client.
	 */
	public static ServerApi getInstance() {
		if (instance == null) {
			synchronized (ServerApi.class) {
				if (instance == null) {
					instance = new ServerApi();
				}
			}
		}
		return instance;
	}

	/**
	 * Gives exactly eight zero-padded lowercase hex digits, e.g. 255 gives "000000ff" and -1 gives
	 * "ffffffff", because %x prints an int's two's-complement bits.
	 */
	private static String toHexString(int val) {
		return String.format("%08x", val);
	}

	//--------------------------------------------------------------------------------------------------------------

	public static void saveServer(WebEntry entry) {
		// These two keys are the ones read back by getServerApi and loadServer.
		App.getPreferences().edit().putString("smartclass_server_api", entry.getWebUrl())
				.putString("smartclass_server_name", entry.getClassName()).apply();
	}

	public static WebEntry getDefaultServer() {
		return defaultServer;
	}

	public static void setDefaultServer(WebEntry entry) {
		defaultServer = entry;
		saveServer(entry);
	}

	/**
	 * Builds the entry from the stored URL and name; the name falls back to an empty string.
	 */
	public static WebEntry loadServer() {
		final String serverApi = getServerApi();
		if (serverApi != null) {
			final SharedPreferences prefs = App.getPreferences();
			return new WebEntry(prefs.getString("smartclass_server_name", ""), serverApi);
		}
		return null;
	}

	/**
	 * Turns the lesson-table JSON into period time ranges plus a table indexed [day][period]. It
	 * reports (null, null) when the success code is not "10000" or when parsing fails, for example
	 * on the empty string getTimetableData returns when nothing is cached.
	 */
	private void parseTimetable(final String content, final TimetableCallback callback) {
		String[][] table = null;
		TimeRange[] ranges = null;

		try {
			final JSONObject root = new JSONObject(content);
			final String success = root.getString("success");
			if (!"10000".equals(success)) {
				callback.onTimetable(null, null);
				return;
			}
			final JSONArray data = root.getJSONArray("Data");
			ranges = new TimeRange[data.length()];
			// Seven rows, Monday at index 0; every cell starts as "" so missing or null days read
			// as empty, not null.
			table = new String[7][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new String[ranges.length]; // [周][节]
				for (int j = 0; j < ranges.length; j++) {
					table[i][j] = "";
				}
			}
			for (int i = 0; i < data.length(); i++) {
				final JSONObject item = data.getJSONObject(i);
				ranges[i] = new TimeRange(item.getString("StartTime"), item.getString("EndTime"));
				if (!item.isNull("Monday")) {
					table[0][i] = item.getString("Monday");
				}
				if (!item.isNull("Tuesday")) {
					table[1][i] = item.getString("Tuesday");
				}
				if (!item.isNull("Wednesday")) {
					table[2][i] = item.getString("Wednesday");
				}
				if (!item.isNull("Thursday")) {
					table[3][i] = item.getString("Thursday");
				}
				if (!item.isNull("Friday")) {
					table[4][i] = item.getString("Friday");
				}
				if (!item.isNull("Saturday")) {
					table[5][i] = item.getString("Saturday");
				}
				if (!item.isNull("Sunday")) {
					table[6][i] = item.getString("Sunday");
				}
			}
			// 去除多余的周末缺省值
			int lastDay = table.length - 1;
			// Drops trailing Sunday and then Saturday rows only while they are empty; the
			// condition stops at index 5, so Monday to Friday always remain. For example, if both
			// weekend rows are blank, lastDay goes 6, 5, 4 and five rows are kept; if only Sunday
			// is blank, six rows are kept.
			while (lastDay >= 5) {
				if (isBlankRow(table[lastDay])) {
					lastDay--;
				} else {
					break;
				}
			}
			if (table.length != lastDay + 1) {
				String[][] trimmed = new String[lastDay + 1][];
				System.arraycopy(table, 0, trimmed, 0, trimmed.length);
				table = trimmed;
			}
		} catch (JSONException e) {
			// Both outputs are cleared so a half-filled table never reaches the callback.
			e.printStackTrace();
			ranges = null;
			table = null;
		}
		callback.onTimetable(ranges, table);
	}

	/**
	 * Sends a GET when requestBody is null and a POST otherwise. Every result is posted to the
	 * handler, so the callback runs on that thread; a null callback is allowed and ignored.
	 */
	private void sendRequest(final String url, final RequestBody requestBody, final int id, final ApiCallback callback) {
		Request.Builder builder = new Request.Builder().url(url);
		if (requestBody != null) {
			builder = builder.post(requestBody);
		}
		final Request request = builder.build();
		final Call call = client.newCall(request);
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, final IOException ioe) {
				ioe.printStackTrace();
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (callback != null) {
							// A transport failure reports a null error; callers must supply their
							// own message.
							callback.onError(id, null);
						}
					}

				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final ResponseBody body = response.body();
				final String json = body != null ? body.string() : "";
				Log.i("response", json);
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (callback != null) {
							callback.onResponse(id, json);
						}
					}

				});
			}

		});
		// onStart is posted only after the call has been enqueued.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (callback != null) {
					callback.onStart(id);
				}
			}

		});
	}

	/**
	 * Null or zero-length rows count as blank; otherwise the row is blank only if every cell is
	 * null or empty.
	 */
	private boolean isBlankRow(final String[] row) {
		if (row == null || row.length == 0) {
			return true;
		}
		for (String cell : row) {
			if (!TextUtils.isEmpty(cell)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The private setters return this so they can be chained and end in a single saveSession.
	 */
	private ServerApi setAccount(final String account) {
		session.put("account", account);
		return this;
	}

	private ServerApi setPassword(final String password) {
		// The password is written through AccountStore rather than the session map, and null is
		// stored as an empty string.
		AccountStore.put(App.getInstance(), "no_number", password != null ? password : "", true);
		return this;
	}

	private ServerApi setUserId(final String userId) {
		session.put("userID", userId);
		return this;
	}

	private ServerApi setClassId(final String classId) {
		session.put("classID", classId);
		return this;
	}

	private ServerApi setClassName(final String className) {
		session.put("className", className);
		return this;
	}

	private ServerApi setSchoolId(final String schoolId) {
		session.put("schoolID", schoolId);
		return this;
	}

	private ServerApi setSchoolName(final String schoolName) {
		session.put("schoolName", schoolName);
		return this;
	}

	private ServerApi setAccessToken(final String accessToken) {
		session.put("accessToken", accessToken);
		return this;
	}

	private void setTimetableData(final String timetableData) {
		session.put("timetableData", timetableData);
	}

	private static String getServerApi() {
		final SharedPreferences prefs = App.getPreferences();
		final String api = prefs.getString("smartclass_server_api", "http://api.classroom.example");
		if (!TextUtils.isEmpty(api) && api.endsWith(File.separator)) {
			return api.substring(0, api.length() - 1);
		}
		return api;
	}

	private String getSchoolId() {
		return session.get("schoolID");
	}

	private String getTimetableData() {
		final String value = session.get("timetableData");
		// An empty string here makes parseTimetable report (null, null) rather than fail on null.
		return value == null ? "" : value;
	}

	//--------------------------------------------------------------------------------------------------------------

	public ServerApi setLogin(boolean login) {
		// Changes memory only. Logging out also drops the cached timetable, but nothing is
		// persisted until saveSession.
		session.put("login", String.valueOf(login));
		if (!login) {
			setTimetableData(null);
		}
		return this;
	}

	/**
	 * Joins the cookies stored for the URL's host with "; ", the Cookie header separator; it
	 * returns null when there are none or the URL is malformed.
	 */
	public String getCookieString(final String url) {
		final List<Cookie> cookies = cookieJar.findCookies(url);
		if (cookies != null && cookies.size() > 0) {
			String header = "";
			for (Cookie cookie : cookies) {
				header += (header.isEmpty() ? "" : "; ") + cookie.toString();
			}
			return header;
		}
		return null;
	}

	/**
	 * Returns null on success and an error message otherwise. Items are appended to the caller's
	 * list, so if parsing fails partway, the items parsed before the failure stay in it.
	 */
	public String parseFileList(final String json, final List<AlbumItem> resultList) {
		final JSONObject root;
		try {
			root = new JSONObject(json);
			final String success = root.getString("success");
			if (!"10000".equals(success)) {
				return root.getString("ErrorMsg");
			}
			JSONArray files = root.getJSONArray("Data");
			for (int i = 0; i < files.length(); i++) {
				final JSONObject file = files.getJSONObject(i);
				final AlbumItem item = new AlbumItem(
						file.getString("FileName"),
						FileOpener.getMimeType(file.getString("FileExt")), file.getString("FileUrl"),
						file.getString("ThumbnailUploadFileUrl"), file.getString("DateTime"), file.getString("Duration"));
				resultList.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return App.getInstance().getString(R.string.toast_parsing_error);
		}
		return null;
	}

	// --------------------------------------------------------------------------------------------------------------------

	public void getClassFiles(final int what, final String fileType, final ApiCallback callback) {
		// The class id serves as orgID; fileType is appended exactly as given.
		final StringBuilder sb = new StringBuilder(getServerApi());
		sb.append("/File/GetClassFiles");
		sb.append("?orgID=");
		sb.append(getClassId());
		sb.append("&FileType=");
		sb.append(fileType);
		sendRequest(sb.toString(), null, what, callback);
	}

	public void login(final int what, final String account, final String password, final ApiCallback callback) {
		// The account and password are stored before the request is sent, so they persist even
		// when the login fails; the raw response goes to the callback unparsed.
		setAccount(account).setPassword(password).saveSession();
		// 获取userid; the credentials go in the form body
		final FormBody fb = new FormBody.Builder().add("loginName", String.valueOf(account)).add("password", password).build();
		final StringBuilder sb = new StringBuilder(getServerApi());
		sb.append("/Home/GetUserInfo");
		sendRequest(sb.toString(), fb, what, callback);
	}

	/**
	 * On success the raw response is cached before parsing; on a network error the last cached
	 * response is parsed instead, so an earlier timetable can still be shown offline.
	 */
	public void fetchTimetable(final TimetableCallback callback) {
		final StringBuilder sb = new StringBuilder(getServerApi());
		sb.append("/Home/GetLessonTable").append("?orgID=").append(getClassId());
		sb.append("&OAID=").append(getSchoolId());
		sb.append("&UserID=").append(getUserId());
		sendRequest(sb.toString(), null, 0, new ApiCallback() {

			@Override
			public void onStart(int id) {
			}

			@Override
			public void onResponse(int id, String content) {
				// The content is cached whatever its success code, so a later offline fallback may
				// also yield (null, null).
				setTimetableData(content);
				parseTimetable(content, callback);
			}

			@Override
			public void onError(int id, String error) {
				parseTimetable(getTimetableData(), callback);
			}

		});
	}

	// --------------------------------------------------------------------------------------------------------------------
	public void bindClass(final String classId, final String className) {
		// The all-F id marks "no class bound" (see hasClassInfo and switchUser), so binding it is
		// ignored.
		if (!"FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF".equals(classId)) {
			setClassId(classId).setClassName(className).saveSession();
		}
	}

	public ServerApi setAlias(final String alias) {
		session.put("alias", alias);
		return this;
	}

	/**
	 * The stored old password passes through ImageUtils.encode, while the new one is sent as
	 * given; the stored password changes only after the server returns "10000".
	 */
	public void changePassword(final int what, final String newPassword, final ApiCallback callback) {
		final FormBody fb = new FormBody.Builder().add("UserID", getUserId())
				.add("oldPassWord", ImageUtils.encode(getPassword())).add("newPassWord", newPassword).build();
		final StringBuilder sb = new StringBuilder(getServerApi());
		sb.append("/Home/UpdateApiPassWord");
		sendRequest(sb.toString(), fb, what, new ApiCallback() {

			@Override
			public void onStart(int id) {
				if (callback != null) {
					callback.onStart(id);
				}
			}

			@Override
			public void onResponse(int id, String content) {
				String error = null;
				try {
					final JSONObject root = new JSONObject(content);
					final String success = root.getString("success");
					if (!"10000".equals(success)) {
						// This reply reads its message from the lowercase "errormsg" key.
						error = root.getString("errormsg");
					} else {
						setPassword(newPassword).saveSession();
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = App.getInstance().getString(R.string.toast_parsing_error);
				}
				if (callback != null) {
					if (error != null) {
						callback.onError(id, error);
					} else {
						// On success the caller gets null content, because the reply body carries
						// nothing it needs.
						callback.onResponse(id, null);
					}
				}
			}

			@Override
			public void onError(int id, String error) {
				if (callback != null) {
					callback.onError(id, error);
				}
			}

		});
	}

	public ServerApi setPhoto(final String photoName) {
		session.put("photo", photoName);
		return this;
	}

	public String getAccount() {
		return session.get("account");
	}

	/**
	 * AccountStore returns an array whose second element is the password; anything shorter yields
	 * null.
	 */
	public String getPassword() {
		final String[] data = AccountStore.read(App.getInstance());
		if (data != null && data.length > 1) {
			return data[1];
		}
		return null;
	}

	/**
	 * 切换到缺省用户
	 */
	public void switchUser(final String account) {
		if (!account.equals(getAccount())) {
			setUserId(account).setSchoolId(null).setSchoolName(null).setClassId("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
					.setClassName(null).setAccessToken(null).setAccount(account).setPassword(null)
					.setAlias(toHexString(account.hashCode())).setPhoto(null).setLogin(true).saveSession();
		}
	}

	public String getAlias() {
		return session.get("alias");
	}

	/**
	 * Checks two success levels, the outer "10000" code and the inner Data.Success flag, and
	 * returns the first error message found or null on success. Only the first DataList entry with
	 * GroupRoleID 1 supplies school and class, taken from its first organization; if no entry
	 * matches, those fields are saved as null.
	 */
	public String parseUserInfo(final String json) {
		final JSONObject root;
		try {
			root = new JSONObject(json);
			final String success = root.getString("success");
			if (!"10000".equals(success)) {
				return root.getString("errormsg");
			}
			final JSONObject data = root.getJSONObject("Data");
			final boolean isSuccess = data.getBoolean("Success");
			if (!isSuccess) {
				return data.getString("ErrorMsg");
			}
			final JSONObject userInfo = data.getJSONObject("UserInfo");
			final String userId = userInfo.getString("UserID");
			final String realName = userInfo.getString("RealName");
			// The timestamp query makes the photo URL differ on each login, so a cached image is
			// not reused.
			final String photo = userInfo.getString("PictureFileID") + "?time=" + System.currentTimeMillis();
			String schoolId = null, schoolName = null, classId = null, className = null;
			final JSONArray dataList = userInfo.getJSONArray("DataList");
			for (int j = 0; j < dataList.length(); j++) {
				final JSONObject dataItem = dataList.getJSONObject(j);
				// 学生
				if (dataItem.getInt("GroupRoleID") == 1) {
					schoolId = dataItem.getString("OAID");
					schoolName = dataItem.getString("SchoolName");
					final JSONArray organizations = dataItem.getJSONArray("OrganizationList");
					final JSONObject classData = organizations.getJSONObject(0);
					classId = classData.getString("OrganizationID");
					className = classData.getString("OrganizationName");
					break;
				}
			}
			// 保存配置
			setUserId(userId).setSchoolId(schoolId).setSchoolName(schoolName).setClassId(classId).setClassName(className)
					.setAccessToken(null).setAlias(realName).setPhoto(photo).setLogin(true).saveSession();
		} catch (JSONException e) {
			e.printStackTrace();
			return App.getInstance().getString(R.string.toast_parsing_error);
		}
		return null;
	}

	public String getPhoto() {
		return session.get("photo");
	}

	public boolean isLogin() {
		final String value = session.get("login");
		// A missing value counts as logged out.
		return value != null ? Boolean.valueOf(value) : false;
	}

	public String getUserId() {
		return session.get("userID");
	}

	public String getClassId() {
		return session.get("classID");
	}

	public boolean hasClassInfo() {
		final String classId = getClassId();
		// Null and the all-F marker both mean no class is bound.
		return classId != null && !"FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF".equals(classId);
	}

	public String getClassName() {
		return session.get("className");
	}

	public String getAccessToken() {
		return session.get("accessToken");
	}

	public void clearSession() {
		session.clear().save();
	}

	public void saveSession() {
		session.save();
	}

	public String getLoginUrl() {
		// Credentials are encoded through ImageUtils.encode before being placed in the query
		// string.
		return "http://www.classroom.example/JumpPageByApp.aspx?LoginName=" + ImageUtils.encode(getAccount()) + "&Password=" + ImageUtils.encode(getPassword())
				+ "&code=0000&isfromapp=1";
	}

	public String getWorkListUrl() {
		return "http://www.classroom.example/Views/Api/MyWorkList.aspx?UserID=" + getUserId() + "&OAID=" + getSchoolId();
	}

	public String getWrongListUrl() {
		return "http://www.classroom.example/Views/Api/WrongMain.aspx?UserID=" + getUserId() + "&OAID=" + getSchoolId();
	}

	public OkHttpClient getHttpClient() {
		return client;
	}

	/**
	 * The what value given to a request comes back unchanged in every method, so one callback can
	 * tell several requests apart.
	 */
	public interface ApiCallback {

		public void onStart(int what);

		public void onResponse(int what, String content);

		public void onError(int what, String error);

	}

	/**
	 * An in-memory string map that mirrors one JSON entry in preferences. It is loaded once when
	 * constructed; put and clear change memory only until save.
	 */
	private static class SessionStore {

		private final SharedPreferences prefs;
		private final HashMap<String, String> values;

		SessionStore(final SharedPreferences prefs) {
			this.prefs = prefs;
			final String json = prefs.getString("smartclass_session", null);
			if (json != null) {
				final Type type = new com.google.gson.reflect.TypeToken<HashMap<String, String>>() {
				}.getType();
				this.values = new com.google.gson.Gson().fromJson(json, type);
			} else {
				this.values = new HashMap<String, String>();
			}
		}

		SessionStore put(final String key, final String value) {
			values.put(key, value);
			return this;
		}

		String get(final String key) {
			return values.get(key);
		}

		SessionStore clear() {
			values.clear();
			return this;
		}

		/**
		 * Serializes the whole map under the lock; apply() writes to disk asynchronously.
		 */
		SessionStore save() {
			synchronized (this) {
				final String json = new com.google.gson.Gson().toJson(values);
				prefs.edit().putString("smartclass_session", json).apply();
			}
			return this;
		}

	}

	/**
	 * Keeps cookies by host name only. Each response replaces that host's whole list rather than
	 * merging into it, and the shown code does not check expiry.
	 */
	private static class CookieStore implements CookieJar {
		private final HashMap<String, List<Cookie>> cookies = new HashMap<String, List<Cookie>>();

		private synchronized List<Cookie> findCookies(final String url) {
			try {
				final HttpUrl httpUrl = HttpUrl.get(new URL(url));
				if (httpUrl != null) {
					return cookies.get(httpUrl.host());
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public synchronized List<Cookie> loadForRequest(HttpUrl url) {
			final List<Cookie> list = cookies.get(url.host());
			// OkHttp expects a non-null list, so an unknown host gets an empty one.
			return list != null ? list : new ArrayList<Cookie>();
		}

		@Override
		public synchronized void saveFromResponse(HttpUrl url, List<Cookie> responseCookies) {
			Log.e(url.toString(), "Set-Cookie");
			cookies.put(url.host(), responseCookies);
		}

	}

	/**
	 * Receives either both arrays or both null; the table has five to seven day rows, each as long
	 * as ranges.
	 */
	public static interface TimetableCallback {

		public void onTimetable(TimeRange[] ranges, String[][] table);

	}

}
