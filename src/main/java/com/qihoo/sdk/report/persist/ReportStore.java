/*
 * Stores analytics report data on disk as files of compressed JSON lines and stages them for
 * upload. A singleton is built by init and returned by getInstance. The constructor sets shared
 * static paths: per-level data files, a report staging file and a backup file, whose first line is
 * what readReport returns. Writers such as saveReport, appendData, saveHeader, removeKey and
 * removeFieldsByFlag hold the FileLock at lockFile. They load the last line of a data file through
 * loadData, edit it, and write it back through saveJson. mergeReports moves the data files into
 * the report file, then folds that file into the backup line by line, rewriting each activity's
 * referer and depth. init must run before getInstance, or getInstance throws.
 */
package com.qihoo.sdk.report.persist;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.ExceptionDateStore;
import com.qihoo.sdk.report.storage.FallbackReport;
import com.qihoo.sdk.report.storage.FileLock;
import com.qihoo.sdk.report.storage.FileStore;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.HeaderManager;
import com.qihoo.sdk.report.storage.JsonUtil;
import com.qihoo.sdk.report.storage.LineFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportStore implements ReportStorage {
	/**
	 * Staging file: data files are appended or copied into it, and it is then merged into the
	 * backup file. Static, so it is shared once init has built the instance.
	 */
	protected static String reportPath;
	/**
	 * Data file for level L5; other levels add "_" and the level name (see pathForLevel). Its
	 * parent directory is the one the listing methods scan.
	 */
	protected static String dataPath;
	/**
	 * File handed out a line at a time: readReport reads its first line and truncateReport removes
	 * it.
	 */
	protected static String backupPath;
	/**
	 * Stays empty unless a group name is configured. It then holds basePath + "data/" + group +
	 * "-", which lets the listing methods also pick up other files with the same group prefix.
	 */
	protected static String groupPrefix = "";
	private final String basePath;
	private final String lockFile;
	private static ReportStore instance;
	private static final String TAG = "QHFile";

	/**
	 * The file name is the app key when QHConfig asks for it; if that key is empty, it is the
	 * Base64 of the package name plus "_TMP". Otherwise it is the Base64 of the package name
	 * alone. NO_WRAP keeps the encoding free of line breaks, so it can be used inside a path.
	 */
	private ReportStore(final Context aContext) {
		String packageName;
		if (QHConfig.isUsePrivatePath()) {
			basePath = FileStore.getBasePath(aContext);
		} else {
			basePath = FileStore.getStoragePath(aContext);
		}
		if (QHConfig.isFileNameUseAppkey()) {
			packageName = CommonUtil.loadAppKey(aContext);
			if (TextUtils.isEmpty(packageName)) {
				packageName = CommonUtil.bytesToUtf8String(Base64.encode(aContext.getPackageName().getBytes(),
						Base64.NO_WRAP))
						+ "_TMP";
			}
		} else {
			packageName = CommonUtil.bytesToUtf8String(Base64
					.encode(aContext.getPackageName().getBytes(), Base64.NO_WRAP));
		}
		// Example with basePath "/x/" and name "N": report is "/x/report/N" and backup is
		// "/x/backup/N". Data is "/x/data/N", or "/x/data/g-N" with group "g".
		reportPath = basePath + "report/" + packageName;
		if (!TextUtils.isEmpty(QHConfig.getGroupName())) {
			groupPrefix = basePath + "data/" + QHConfig.getGroupName() + "-";
			dataPath = groupPrefix + packageName;
		} else {
			dataPath = basePath + "data/" + packageName;
		}

		backupPath = basePath + "backup/" + packageName;
		// One lock path serves every locked write, so saves, header edits and merges into the
		// report file cannot interleave.
		lockFile = FileLock.resolveLockPath(aContext, "data");
	}

	/**
	 * Only the first call builds the instance. That call then moves a legacy file at basePath +
	 * "log/" + Base64 package name into dataPath. The legacy name always uses the package name,
	 * even when the data file is named by app key. Failures are logged and swallowed, so init
	 * still leaves a usable instance.
	 */
	public static synchronized void init(final Context aContext) {
		if (instance == null) {
			instance = new ReportStore(aContext);

			String packageName = new String(Base64.encode(aContext.getPackageName().getBytes(), Base64.NO_WRAP));
			String oldFile = instance.basePath + "log/" + packageName;

			String newFile = dataPath;

			if (oldFile != null && newFile != null && oldFile.length() != 0 && newFile.length() != 0) {
				try {
					File oldF = new File(oldFile);
					if (oldF.exists()) {
						CommonUtil.logDebug(TAG, "将" + oldFile + "的数据迁移至" + newFile);
						File newF = new File(newFile);
						// When dataPath already exists, the old data is appended to it so nothing
						// already there is lost. Otherwise it is copied. The old file is deleted
						// either way.
						if (newF.exists()) {
							CommonUtil.logDebug(TAG, "当前文件大小：" + newF.length());
							CommonUtil.logDebug(TAG, "upgrade.merge: " + oldFile + "," + newFile);
							FileStore.appendFile(oldFile, newFile);
							FileStore.deleteFileByPath(oldFile);
						} else {
							CommonUtil.logDebug(TAG, "当前文件大小：不存在");
							CommonUtil.logDebug(TAG, "upgrade.move: " + oldFile + "," + newFile);
							FileStore.copyFile(oldFile, newFile);
							FileStore.deleteFileByPath(oldFile);
						}
						CommonUtil.logDebug(TAG, "迁移完毕：" + newF.length());
					}
				} catch (Throwable e) {
					CommonUtil.logError(TAG, "", e);
				}
			}

		}
	}

	/**
	 * Not synchronized. It throws IllegalArgumentException for as long as init has not run.
	 */
	public static ReportStorage getInstance() {
		if (instance == null) {
			throw new IllegalArgumentException("must call init");
		}
		return instance;
	}

	/**
	 * Merges source into target in place. It returns false when the two must stay on separate
	 * lines: both carry a header and either type is 1, both types are 3, or HeaderManager judges
	 * the headers different. If either side lacks a header, the merge goes ahead.
	 */
	private static boolean mergeJsonObjects(JSONObject source, JSONObject target) throws JSONException {

		if (target.has("header") == true && source.has("header")) {

			JSONObject targetHeader = target.getJSONObject("header");
			JSONObject sourceHeader = source.getJSONObject("header");
			long targetType = JsonUtil.getLong(target, "type", 0L);
			long sourceType = JsonUtil.getLong(source, "type", 0L);

			if (sourceType == 1 || targetType == 1) {
				return false;
			}
			if (sourceType == 3 && targetType == 3) {
				return false;
			}

			if (HeaderManager.isSameHeader(sourceHeader, sourceType, targetHeader, targetType) == false) {
				return false;
			}
		}
		// The source's header and type overwrite the target's. Array values are passed item by
		// item to JsonUtil.appendItem. An object value is put whole if the target lacks the key;
		// otherwise only its array members are appended into the target's matching sub-object, and
		// its other members are ignored. A key that fails is logged and skipped, and the method
		// still returns true.
		Iterator<String> it = source.keys();

		while (it.hasNext() == true) {
			String key = it.next();
			try {
				if (key.equalsIgnoreCase("header") == true) {
					target.put(key, source.getJSONObject(key));
					continue;
				} else if (key.equalsIgnoreCase("type") == true) {
					target.put(key, source.get(key));
					continue;
				}
				if (JSONArray.class.isInstance(source.get(key)) == true) {//处理非2级情况
					JSONArray sourceArray = source.getJSONArray(key);
					for (int i = 0; i < sourceArray.length(); i++) {
						JsonUtil.appendItem(target, key, sourceArray.getJSONObject(i));
					}

				} else {
					// getJSONObject throws if the value is a primitive, so such keys end up in the
					// catch and are skipped.
					JSONObject sub = source.getJSONObject(key);
					if (target.has(key) == true) {
						JSONObject targetSub = target.getJSONObject(key);
						Iterator<String> kit = sub.keys();
						while (kit.hasNext() == true) {
							String kstr = kit.next();
							if (JSONArray.class.isInstance(sub.get(kstr)) == true) {
								JSONArray sourceArray = sub.getJSONArray(kstr);
								for (int i = 0; i < sourceArray.length(); i++) {
									JsonUtil.appendItem(targetSub, kstr, sourceArray.getJSONObject(i));

								}

							}
						}

					} else {
						target.put(key, sub);
					}
				}
			} catch (Throwable e) {
				CommonUtil.logError(TAG, "", e);
			}
		}
		return true;
	}

	/**
	 * Folds every line of the source into the end of the target, then deletes the source even if
	 * some lines failed. Both LineFiles are closed in finally.
	 */
	private static void mergeFiles(final String aSourceFile, final String aTargetFile) {

		LineFile sourceFile = new LineFile(aSourceFile);
		LineFile targetFile = new LineFile(aTargetFile);

		try {
			CommonUtil.logDebug(TAG, "共有" + sourceFile.getLineCount() + "条数据待合并，待上报数据" + targetFile.getLineCount() + "条");

			JSONObject jsonObject;
			boolean newLine = false;
			try {
				// The merge base is the target's last line. A line at or over the package maximum
				// starts a new line instead. A line under 35 bytes counts as empty: it is
				// replaced, because newLine stays false. A read or parse error also starts from an
				// empty object.
				byte[] bytes = targetFile.readLastLine();

				if (bytes.length >= GlobalConfig.getPackageMaxSize()) {
					newLine = true;
					jsonObject = new JSONObject();
				} else if (bytes.length < 35) {

					jsonObject = new JSONObject();
				} else {
					String content = CommonUtil.decompressFromBase64(bytes);
					jsonObject = new JSONObject(content);
				}

			} catch (Throwable e) {
				CommonUtil.logError(TAG, "", e);
				jsonObject = new JSONObject();
			}
			int mergedCount = 0;
			for (int i = 0; i < sourceFile.getLineCount(); i++) {

				byte[] bytes = sourceFile.readLine(i);

				try {
					String content = CommonUtil.decompressFromBase64(bytes);
					// Source lines that decompress to "{}" or to nothing carry no data and are
					// dropped.
					if (content.equals("{}") || content.equals("")) {
						continue;
					}
					JSONObject merged = new JSONObject(content);

					// Activities are rewritten before merging so that referer and depth numbering
					// follows the order in which lines are read.
					boolean activitesUpdated = updateActivities(merged);

					if (mergeJsonObjects(merged, jsonObject) == true) {

						mergedCount++;
						// On a merge, the combined object is written back: it replaces the last
						// line, or is appended when the previous line was full. If the result
						// reaches the package maximum, the next line starts from a fresh object.
						// Example with a maximum of 100: writing 120 bytes sets newLine, so the
						// next successful merge appends.
						bytes = CommonUtil.compressToBase64(jsonObject.toString());
						if (newLine == true) {
							targetFile.appendLine(bytes);

						} else {
							targetFile.replaceLastLine(bytes);
						}
						if (bytes.length >= GlobalConfig.getPackageMaxSize()) {
							newLine = true;
							jsonObject = new JSONObject();
						} else {
							newLine = false;
						}
						targetFile.reload();
					} else {
						// The raw source bytes are stale once activities have been rewritten, so
						// the edited object is recompressed. Otherwise the line is appended
						// exactly as read.
						if (activitesUpdated == true) {
							bytes = CommonUtil.stringToUtf8Bytes(CommonUtil.compressString(merged.toString()));
						}
						targetFile.appendLine(bytes);
						// The unmerged line becomes the new merge base. Later compatible lines
						// then merge into it by replacing this last line.
						jsonObject = merged;
						if (bytes.length >= GlobalConfig.getPackageMaxSize()) {
							newLine = true;
							jsonObject = new JSONObject();
						} else {
							newLine = false;
						}
						targetFile.reload();
					}

				} catch (Throwable e) {
					CommonUtil.logError(TAG, "", e);
				}
			}
			FileStore.deleteFileByPath(aSourceFile);
			CommonUtil.logDebug(TAG, "完成" + mergedCount + "条数据的合并，合并后有" + targetFile.getLineCount() + "条");
		} finally {
			sourceFile.close();
			targetFile.close();
		}
	}

	/**
	 * Returns false only when there is no "activity" key. Otherwise it returns true, even if the
	 * rewrite threw part way. The session id persisted by the last call is handled first, with
	 * itself as ref, so its depth and referer chain carries on. The other session keys follow in
	 * the object's key order, each with the previous session as ref.
	 */
	private static boolean updateActivities(JSONObject jsonObject) {
		if (jsonObject.has("activity") == false) {
			return false;
		}

		try {
			JSONObject activity = jsonObject.getJSONObject("activity");
			String reSessionId = JsonPersister.getInstance().getString(
					"KEY__UPDATE_ACTIVITIES_INFO__LAST_SESSION_ID");
			boolean resetActivityReferer = false;
			Iterator<String> itor = activity.keys();
			ArrayList<String> list = null;
			while (itor.hasNext() == true) {
				String aString = itor.next();
				if (reSessionId != null) {
					if (aString.equals(reSessionId) == true) {
						resetActivityReferer = true;
						continue;
					}
				}
				if (list == null) {
					list = new ArrayList<String>();
				}
				list.add(aString);
			}
			if (resetActivityReferer == true) {
				updateActivityRef(jsonObject, reSessionId, reSessionId);
			}

			// Example: the stored last session is "s1" and the keys are s1 and s2. s1 continues
			// its stored depth. s2 is then processed with ref s1, which clears the stored depth
			// and previous page.
			if (list != null) {
				for (String aString : list) {
					updateActivityRef(jsonObject, aString, reSessionId);
					reSessionId = aString;
				}
			}
		} catch (Throwable e) {
		}
		return true;
	}

	/**
	 * Returns null when the object is null, has no "activity", or has no array under sessionId.
	 * Lookup exceptions are swallowed and also give null.
	 */
	private static JSONArray getActivityArray(JSONObject jsonObject, String sessionId) {

		try {
			if (jsonObject == null) {
				return null;
			}
			if (jsonObject.has("activity") == false) {
				return null;
			}
			JSONObject activity = jsonObject.getJSONObject("activity");
			return activity.getJSONArray(sessionId);
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Numbers the entries of one session. An entry that already has ext.depths is skipped, so
	 * processing the same data again does not renumber it. Every other entry gets the stored
	 * previous page as its referer and the stored depth (or the local counter) as ext.depths. Its
	 * "activities" value becomes the next previous page, and depth + 1 is stored.
	 */
	private static void updateActivityRef(JSONObject jsonObject, String sessionId, String refId) throws JSONException {
		if (sessionId == null) {
			return;
		}
		JSONArray activityArray = getActivityArray(jsonObject, sessionId);
		if (activityArray == null) {
			return;
		}
		// A change of session clears the stored depth and previous page. While the depth reads
		// back null, the counter starts at 1.
		if (refId != null) {
			if (sessionId.equals(refId) == false) {
				JsonPersister.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__DEPTH", null);
				JsonPersister.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME", null);
			}
		}
		// Stored before the loop, so the next updateActivities call knows which session to
		// continue first.
		JsonPersister.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__LAST_SESSION_ID", sessionId);

		long depths = 1;
		for (int i = 0; i < activityArray.length(); i++) {
			JSONObject activity = activityArray.getJSONObject(i);

			JSONObject ext = null;
			if (activity.has("ext")) {
				ext = activity.getJSONObject("ext");
			}

			if (ext != null && ext.has("depths")) {
				continue;
			}
			String referer = JsonPersister.getInstance().getString(
					"KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME");

			if (referer != null) {
				activity.put("referer", referer);
			}

			// Example: stored depth 3, then entries A ("P") and B ("Q"). A gets depths 3 and the
			// old referer; P and 4 are stored. B gets depths 4 and referer P; Q and 5 are stored.
			Long depthsL = JsonPersister.getInstance().getLong(
					"KEY__UPDATE_ACTIVITIES_INFO__DEPTH");
			if (depthsL != null) {
				depths = depthsL;
			}
			if (ext == null) {
				ext = new JSONObject();
				activity.put("ext", ext);
			}
			ext.put("depths", depths);

			if (activity.has("activities") == true) {
				String activities = activity.getString("activities");
				JsonPersister.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME", activities);
			}

			depths = depths + 1;
			JsonPersister.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__DEPTH", depths);
		}
	}

	/**
	 * L5 maps to dataPath itself; any other level adds a suffix, so L1 gives dataPath + "_L1". The
	 * listing methods match such files through the "_" test.
	 */
	private static String pathForLevel(DataUploadLevel aLevel) {

		if (aLevel == DataUploadLevel.L5) {
			return dataPath;
		}

		return dataPath + "_" + aLevel.name();
	}

	/**
	 * A null session id writes nothing. The object is appended to the array at
	 * report[aSessionType][aSessionId], and both levels are created when missing. If the structure
	 * edit throws, the error is reported when the feedback flag bit is set, but saveJson still
	 * writes the loaded data back. The lock is released and closed in finally.
	 */
	@Override
	public final synchronized void saveReport(final Context aContext,
										final String aAppKey,
										final String aSessionType,
										final String aSessionId,
										final JSONObject aJsonObject,
										final DataUploadLevel aUploadLevel) {

		if (aSessionId == null) {
			return;
		}
		FileLock fileLock = FileLock.open(lockFile);
		try {
			fileLock.lock();
			String path = pathForLevel(aUploadLevel);
			JSONObject report = loadData(path, aAppKey);
			try {

				JSONObject group = null;
				if (report.has(aSessionType) == true) {
					group = report.getJSONObject(aSessionType);
				} else {
					group = new JSONObject();
					report.put(aSessionType, group);
				}

				JSONArray sessions = null;
				if (group.has(aSessionId) == true) {
					sessions = group.getJSONArray(aSessionId);
				} else {
					sessions = new JSONArray();
					group.put(aSessionId, sessions);
				}

				sessions.put(aJsonObject);

			} catch (Throwable e) {
				if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
					QHStatAgent.onError(aContext, CommonUtil.getStackTraceText(e), "dcsdk");
				}
				CommonUtil.logError(TAG, "", e);
			}
			saveJson(path, aAppKey, report);
		} catch (Throwable e) {
			if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
				QHStatAgent.onError(aContext, CommonUtil.getStackTraceText(e), "dcsdk");
			}
			CommonUtil.logError(TAG, "", e);
		} finally {
			fileLock.unlock();
			fileLock.close();
		}

	}

	/**
	 * The same load, edit and save cycle, but it appends the object under aKey at the top level of
	 * the last line.
	 */
	@Override
	public final synchronized void appendData(final Context aContext,
										final String aAppKey,
										final String aKey,
										final JSONObject aJsonObject,
										final DataUploadLevel aUploadLevel) {
		FileLock fileLock = FileLock.open(lockFile);
		try {
			fileLock.lock();
			String path = pathForLevel(aUploadLevel);
			JSONObject report = loadData(path, aAppKey);
			JsonUtil.appendItem(report, aKey, aJsonObject);
			saveJson(path, aAppKey, report);
		} catch (Throwable e) {
			if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
				QHStatAgent.onError(aContext, CommonUtil.getStackTraceText(e), "dcsdk");
			}
			CommonUtil.logError(TAG, "", e);
		} finally {
			fileLock.unlock();
			fileLock.close();
		}
	}

	/**
	 * Returns the last line of aPath parsed as JSON; a missing file or empty line gives an empty
	 * object. A parse failure is thrown to the caller.
	 */
	private static JSONObject loadData(final String aPath, final String aAppKey) throws JSONException {
		JSONObject aData = new JSONObject();
		byte[] bytes;
		LineFile logFile = new LineFile(aPath);
		try {
			bytes = logFile.readLastLine();
		} finally {
			logFile.close();
		}

		if (bytes.length == 0) {
			return aData;
		}
		String content = CommonUtil.decompressFromBase64(bytes);

		if (TextUtils.isEmpty(content) == true) {
			content = "{}";
		}
		aData = new JSONObject(content);

		try {
			if (aData.length() > 0) {

				// If a stored line has no header, it gets the current header, with "vn" set to the
				// last version when that is known. If the app version differs from the last
				// version, the line is saved under that older header. An empty line is appended
				// and an empty object is returned, so new data starts a separate line.
				if (aData.has("header") == false) {
					JSONObject jsonObject = HeaderManager.getHeader(GlobalConfig.getApplicationContext(),
							CommonUtil.loadAppKey(GlobalConfig.getApplicationContext()));

					if (TextUtils.isEmpty(GlobalConfig.getLastVersion()) == false) {

						// Copied through toString so that setting "vn" leaves the object
						// HeaderManager returned unchanged.
						jsonObject = new JSONObject(jsonObject.toString());
						jsonObject.put("vn", GlobalConfig.getLastVersion());
					}
					aData.put("header", jsonObject);

					if (GlobalConfig.getAppVersion().equalsIgnoreCase(GlobalConfig.getLastVersion()) == false) {

						saveJson(aPath, aAppKey, aData);
						aData = new JSONObject();
						appendToFile(GlobalConfig.getApplicationContext(), aData, aPath);
						CommonUtil.logDebug(TAG, "LastVersion跟当前版本不同");

					}

				} else {
					// If the stored header no longer matches the current one, the old line is kept
					// and an empty line is appended. New data then goes onto that empty line.
					if (HeaderManager.isSameHeader(aData.getJSONObject("header"), 0, HeaderManager.getHeader(GlobalConfig.getApplicationContext(),
							aAppKey), 0) == false) {
						aData = new JSONObject();
						appendToFile(GlobalConfig.getApplicationContext(), aData, aPath);

					}
				}

			}
		} catch (Throwable e) {
			CommonUtil.logError(TAG, "", e);
		}
		return aData;
	}

	/**
	 * Adds the current header if it is missing and compresses the object. The result replaces the
	 * last line of aPath through writeToFile.
	 */
	private static boolean saveJson(final String aPath, final String aAppKey, final JSONObject aData) {
		try {
			if (aData.has("header") == false) {
				aData.put("header", HeaderManager.getHeader(GlobalConfig.getApplicationContext(), aAppKey));
			}

		} catch (Throwable e) {
			CommonUtil.logError(TAG, "", e);
		}
		String content = CommonUtil.compressString(aData.toString());
		// At or over the package maximum, a compressed "{}" is added after a newline. The next
		// loadData then reads an empty last line and starts a new one. Example with a maximum of
		// 100: 120 characters of content are written followed by the "{}" line.
		if (content.length() >= GlobalConfig.getPackageMaxSize()) {
			content = content + "\n" + CommonUtil.compressString("{}");
		}

		return writeToFile(aPath, content);
	}

	/**
	 * Returns false and writes nothing when free space is at or below the configured minimum. If
	 * the file already exceeds the maximum backup size, it is deleted first and all its lines are
	 * lost. saveJson and appendToFile rely on passing newline-joined content here to add lines.
	 */
	private static boolean writeToFile(final String aPath, final String aContent) {
		CommonUtil.logDebug(TAG, "写入数据：" + aContent);

		long freeSize = FileStore.getAvailableSpace();
		// 如果存储空间不够，则返回false

		if (freeSize <= GlobalConfig.getMinStorageSize()) {
			if (QHStatAgent.isLoggingEnabled()) {
				CommonUtil.logDebug(TAG, "SD卡可用空间不足，放弃本次写入数据!" + freeSize);
			}
			return false;
		}
		try {
			File file = new File(aPath);
			long fileLength = file.length();
			if (fileLength > GlobalConfig.getMaxBackupSize()) {
				if (QHStatAgent.isLoggingEnabled()) {
					CommonUtil.logWarn(TAG, "文件超过最大限制，deleting" + fileLength, null);
				}

				FileStore.deleteFile(file);
			}
		} catch (Throwable e) {
			CommonUtil.logError(TAG, "删除大文件失败", e);
		}
		LineFile logFile = new LineFile(aPath);
		try {
			logFile.replaceLastLine(aContent.getBytes());
		} finally {
			logFile.close();
		}

		return true;
	}

	/**
	 * Sums the sizes of data files over 35 bytes; smaller files count as empty. If listing throws,
	 * the total gathered so far is returned.
	 */
	private static long pendingSize() {
		long totalSize = 0;
		try {
			List<String> files = listAllReportFiles();
			for (String file : files) {
				File tmp = new File(file);
				if (tmp.length() > 35) {
					totalSize += tmp.length();
				}
			}
		} catch (Throwable e) {
			CommonUtil.logError(TAG, "", e);
		}

		return totalSize;
	}

	/**
	 * @return true 表示没有需要上报的数据
	 */
	@Override
	public final boolean isNothingToSend(final Context aContext) {
		String bFilePath = backupPath;
		if (TextUtils.isEmpty(bFilePath) == true) {
			return true;
		}

		if (TextUtils.isEmpty(dataPath) == true) {
			return true;
		}

		File file = new File(bFilePath);

		long pendingBytes = pendingSize();
		if ((file.exists() == false && pendingBytes == 0)
				|| (file.length() <= 35 && pendingBytes <= 35)) {
			try {
				if (isSentToday(aContext) == true) {
					return true;
				}
				// 如果存储空间不够
				long freeSize = FileStore.getAvailableSpace();
				if (freeSize <= GlobalConfig.getMinStorageSize()) {

					CommonUtil.logDebug(TAG, "FreeSize="
							+ freeSize + ",getMinStorageSize=" + GlobalConfig.getMinStorageSize());
					return false;
				}

			} catch (Throwable e) {
				CommonUtil.logError(TAG, "", e);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void mergeReports() {
		checkFiles();
	}

	private static boolean isSentToday(final Context aContext) {
		return ExceptionDateStore.isRecorded(aContext, ExceptionDateStore.ExceptionKey.LastSendDate.name());
	}

	/**
	 * Reads the raw last line and writes it back followed by a newline and the compressed object,
	 * which adds a line after it. It takes no lock itself; the shown callers already hold
	 * lockFile.
	 */
	private static void appendToFile(final Context aContext, final JSONObject aData, final String aPath) {
		try {

			String content = CommonUtil.compressString(aData.toString());
			LineFile logFile = new LineFile(aPath);
			String temp;
			try {
				temp = CommonUtil.bytesToUtf8String(logFile.readLastLine());
			} finally {
				logFile.close();
			}
			writeToFile(aPath, temp + "\n" + content);

		} catch (Throwable e) {
			if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
				QHStatAgent.onError(aContext, CommonUtil.getStackTraceText(e), "dcsdk");
			}
			CommonUtil.logError(TAG, "", e);
		}

	}

	/**
	 * @param aContext application context
	 * @return 备份文件第一行的数据
	 */
	@Override
	public final byte[] readReport(final Context aContext) {
		byte[] content = null;
		try {
			LineFile logFile = new LineFile(backupPath);
			try {
				content = logFile.readLine(0);

				if (content.length < 35) {
					try {
						if (isSentToday(aContext) == false) {
							// 如果存储空间不够,当前是否上报过，若没有上报过，则需上报一次
							long freeSize = FileStore.getAvailableSpace();
							if (freeSize <= GlobalConfig.getMinStorageSize()) {
								CommonUtil.logDebug(TAG,
										"FreeSize=" + freeSize + ",getMinStorageSize=" + GlobalConfig.getMinStorageSize());
								JSONObject jsonObject = FallbackReport.create(aContext, freeSize);
								String aData = jsonObject.toString();
								return CommonUtil.compressToBase64(aData);
							}

						}
					} catch (final Throwable throwable) {
						CommonUtil.logError(TAG, "", throwable);
					}

					if (logFile.getLineCount() > 1) {
						logFile.deleteFirstLine();
					}

					content = new byte[0];
				}
			} finally {
				logFile.close();
			}

		} catch (final Throwable e) {
			CommonUtil.logError(TAG, "", e);
			content = new byte[0];
		}

		return content;
	}

	/**
	 * 删除备份文件
	 */
	@Override
	public final void deleteReport() {
		try {
			File file = new File(backupPath);
			if (file.exists() == true) {
				FileStore.deleteFile(file);
			}
		} catch (Throwable e) {
			CommonUtil.logError(TAG, "", e);
		}
	}

	@Override
	public final boolean truncateReport() {
		boolean ret = false;
		try {
			LineFile logFile = new LineFile(backupPath);
			try {
				ret = logFile.deleteFirstLine();
			} finally {
				logFile.close();
			}

		} catch (final Throwable e) {

			CommonUtil.logError(TAG, "", e);
		}

		return ret;
	}

	/**
	 * 检查并创建本地目录，将待上报数据合并到备份文件
	 *
	 * @return 存储空间不足或路径为空时返回false
	 */
	private boolean checkFiles() {

		if (QHStatAgent.isLoggingEnabled() == true) {
			Log.i(TAG, "check report file");
		}

		if (TextUtils.isEmpty(dataPath) == true) {
			return false;
		}

		File file = new File(dataPath);
		File dirFile = file.getParentFile();
		if (dirFile.exists() == false) {
			dirFile.mkdirs();
		}

		if (TextUtils.isEmpty(backupPath) == true) {
			return false;
		}
		file = new File(backupPath);
		dirFile = file.getParentFile();
		if (dirFile.exists() == false) {
			dirFile.mkdirs();
		}

		if (TextUtils.isEmpty(reportPath) == true) {
			return false;
		}
		
		File toFile = new File(reportPath);
		 File reportDir = toFile.getParentFile();
		if (reportDir.exists() == false) {
			reportDir.mkdirs();
		}

		// 如果存储空间不够，则删除所有数据文件
		long freeSize = FileStore.getAvailableSpace();
		if (freeSize <= GlobalConfig.getMinStorageSize()) {

			List<String> files = listReportFiles();
			for (String dataFile : files) {
				FileStore.deleteFile(new File(dataFile));
			}
			FileStore.deleteFile(new File(backupPath));
			FileStore.deleteFile(new File(reportPath));

			return false;
		}

		// The backup file is created ahead of time, so that the mergeFiles branch below normally
		// applies.
		file = new File(backupPath);
		if (file.exists() == false) {
			try {
				file.createNewFile();
			} catch (Throwable e) {
				CommonUtil.logError(TAG, "", e);
			}
		}

		try {

			// Each data file of at least 35 bytes is appended to the report file, or copied when
			// the report file does not yet exist, and then deleted. Each file is moved under
			// lockFile, so writers cannot change it in the middle of the move.
			List<String> levelFiles = listAllReportFiles();

			for (String aFile : levelFiles) {
				file = new File(aFile);

				if (file.exists() == false) {

					continue;
				}
				if (file.length() < 35) {

					continue;
				}
				FileLock fileLock = FileLock.open(lockFile);
				try {

					fileLock.lock();
					if (toFile.exists() == true) {
						if (QHStatAgent.isLoggingEnabled() == true) {
							Log.i(TAG, "log report merge");
						}
						
						FileStore.appendFile(file.getAbsolutePath(), toFile.getAbsolutePath());
						FileStore.deleteFileByPath(file.getAbsolutePath());
					} else {
						if (QHStatAgent.isLoggingEnabled() == true) {
							Log.i(TAG, "log copy to report");
						}
						FileStore.copyFile(file.getAbsolutePath(), toFile.getAbsolutePath());
						FileStore.deleteFileByPath(file.getAbsolutePath());
					}
				} catch (Throwable e) {
					CommonUtil.logError(TAG, "", e);
				} finally {
					fileLock.unlock();
				}
				fileLock.close();
			}

		} catch (Throwable e2) {
			try {
				if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
					QHStatAgent.onError(GlobalConfig.getApplicationContext(), CommonUtil.getStackTraceText(e2), "dcsdk");
				}
			} catch (Throwable ignored) {
			}

		}

		//LEVEL-1的文件，尝试合并
		try {
			// This pass runs only when ExceptionDateStore says the L1 merge interval has elapsed.
			// It moves data files into the report file without taking the lock, then records the
			// L1 merge as done.
			DataUploadLevel level = DataUploadLevel.L1;
			long mergeInterval = CommonUtil.getUploadInterval(GlobalConfig.getApplicationContext(), level);

			boolean merge = ExceptionDateStore.shouldMerge(GlobalConfig.getApplicationContext(), level.name(), mergeInterval);

			CommonUtil.logDebug(TAG, "Level:" + level.name() + ",Interval:" + mergeInterval + ",IsMerge:" + merge);

			if (merge == true) {
				level = DataUploadLevel.L1;

				List<String> levelFiles = listAllReportFiles();
				for (String aFile : levelFiles) {
					file = new File(aFile);
					if ((file.exists() == true) && (toFile.exists() == true)) {
						if (file.length() < 35) {
							continue;
						}

						if (QHStatAgent.isLoggingEnabled() == true) {
							Log.i(TAG, "log report merge:" + level.name());
						}
						
						FileStore.appendFile(file.getAbsolutePath(), toFile.getAbsolutePath());
						FileStore.deleteFileByPath(file.getAbsolutePath());
					} else if (file.exists() == true) {
						if (file.length() < 35) {
							continue;
						}
						if (QHStatAgent.isLoggingEnabled() == true) {
							Log.i(TAG, "log copy to report");
						}
						FileStore.copyFile(file.getAbsolutePath(), toFile.getAbsolutePath());
						FileStore.deleteFileByPath(file.getAbsolutePath());
					}
				}
				ExceptionDateStore.markDone(GlobalConfig.getApplicationContext(), level.name());
			}

		} catch (Throwable e2) {
			try {
				if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
					QHStatAgent.onError(GlobalConfig.getApplicationContext(), CommonUtil.getStackTraceText(e2), "dcsdk");
				}
			} catch (Throwable ignored) {
			}

		}

		file = new File(backupPath);
		// With both files present, the report file is folded into the backup's last lines by
		// mergeFiles. Without a backup file, each report line is copied with its activities
		// rewritten, and the report file is then deleted.
		if ((toFile.exists() == true) && (file.exists() == true) && (toFile.length() >= 35)) {

			if (QHStatAgent.isLoggingEnabled() == true) {
				Log.i(TAG, "report backup merge");
			}

			mergeFiles(toFile.getAbsolutePath(), file.getAbsolutePath());
		} else if ((toFile.exists() == true) && (toFile.length() >= 35)) {
			if (QHStatAgent.isLoggingEnabled() == true) {
				Log.i(TAG, "log copy to backup");
			}

			LineFile sourceFile = new LineFile(toFile.getAbsolutePath());
			LineFile targetFile = new LineFile(file.getAbsolutePath());
			for (int i = 0; i < sourceFile.getLineCount(); i++) {
				byte[] bytes = sourceFile.readLine(i);
				try {
					String content = CommonUtil.decompressFromBase64(bytes);
					if (content.equals("{}") || content.equals("")) {
						continue;
					}
					JSONObject merged = new JSONObject(content);
					updateActivities(merged);
					bytes = CommonUtil.compressToBase64(merged.toString());
					targetFile.appendLine(bytes);
					targetFile.reload();
				} catch (Throwable e) {
					CommonUtil.logError(TAG, "", e);
				}
			}
			sourceFile.close();
			targetFile.close();
			FileStore.deleteFileByPath(toFile.getAbsolutePath());
		}

		// A missing backup has length 0. A backup over the maximum size is dropped whole.
		long length = file.length();
		long size = GlobalConfig.getMaxBackupSize();
		if (length > size) {

			CommonUtil.logWarn(TAG, "backup file  size is " + length + " max size is " + size + " delete file ", null);
			FileStore.deleteFile(file);
		}

		return true;
	}

	/**
	 * Type 1 appends a line holding only the header and type, then an empty line. Later data
	 * therefore never joins it, and mergeJsonObjects also refuses to merge type 1. For other
	 * types, if the last line already has a header, a new line with the new header is appended. If
	 * not, the header is stored into the last line. The type is written only when it is positive.
	 * Type 3 is also reported to Bootstrap.
	 */
	@Override
	public final void saveHeader(final Context aContext,
								 final String aAppKey,
								 final JSONObject aHeaderData,
								 final long type,
								 final DataUploadLevel aUploadLevel) {

		FileLock fileLock = FileLock.open(lockFile);

		try {
			fileLock.lock();
			String path = pathForLevel(aUploadLevel);
			if (type == 1) {
				JSONObject aData = loadData(path, aAppKey);
				JSONObject headerParams = new JSONObject();
				try {
					headerParams.put("header", aHeaderData);
					headerParams.put("type", type);
				} catch (Throwable e) {
					CommonUtil.logError(TAG, "", e);
				}

				appendToFile(aContext, headerParams, path);
				appendToFile(aContext, new JSONObject(), path);

			} else {
				JSONObject aData = loadData(path, aAppKey);
				try {
					if (aData.has("header") == true) {
						JSONObject headerParams = new JSONObject();
						headerParams.put("header", aHeaderData);

						if (type > 0)
							headerParams.put("type", type);
						appendToFile(aContext, headerParams, path);
					} else {
						aData.put("header", aHeaderData);
						if (type > 0)
							aData.put("type", type);
						saveJson(path, aAppKey, aData);
					}
				} catch (Throwable e) {
					CommonUtil.logError(TAG, "", e);
				}

				if (type == 3) {
					Bootstrap.reportType(aContext, "type3");
				}

			}

		} catch (Throwable e) {
			if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
				QHStatAgent.onError(aContext, CommonUtil.getStackTraceText(e), "dcsdk");
			}
			CommonUtil.logError(TAG, "", e);
		}

		finally {
			fileLock.unlock();
			fileLock.close();
		}

	}

	/**
	 * Scans dataPath's directory and returns the matching files. A file matches if it equals
	 * dataPath ignoring case, or starts with dataPath and has "_" in its path. When a group name
	 * is set, files starting with groupPrefix also match. Example: dataPath "/x/data/N" matches
	 * "/x/data/N" and "/x/data/N_L1". An unreadable directory gives an empty list.
	 */
	private static List listReportFiles() {
		List<String> sources = new ArrayList<String>();
		String directory = new File(dataPath).getParentFile().getAbsolutePath();
		File dirPath = new File(directory);

		File[] fileList = dirPath.listFiles();

		if (fileList == null) {
			return sources;
		}

		for (final File file : fileList) {
			final String filePath = file.getAbsolutePath();
			final String filePathLower = filePath.toLowerCase(Locale.ENGLISH);

			if (file.isFile() && (filePathLower.equalsIgnoreCase(dataPath)
					|| (filePathLower.startsWith(dataPath.toLowerCase(Locale.ENGLISH))
					&& filePathLower.contains("_")))) {
				sources.add(filePath);
			} else if (file.isFile() && QHConfig.getGroupName().length() > 0) {

				if (filePathLower.startsWith(groupPrefix.toLowerCase(Locale.ENGLISH)) == true) {
					sources.add(filePath);
				}

			}

		}
		return sources;
	}


		/**
		 * The same matching as listReportFiles, except that the group check uses TextUtils.isEmpty
		 * on the group name.
		 */
		private static List listAllReportFiles() {
			List<String> sources = new ArrayList<String>();
			String directory = new File(dataPath).getParentFile().getAbsolutePath();
			File dirPath = new File(directory);

			File[] fileList = dirPath.listFiles();

			if (fileList == null) {
				return sources;
			}

			for (final File file : fileList) {
                final String filePath = file.getAbsolutePath();
                final String filePathLower = filePath.toLowerCase(Locale.ENGLISH);

				if (file.isFile() && (filePathLower.equalsIgnoreCase(dataPath)
						|| (filePathLower.startsWith(dataPath.toLowerCase(Locale.ENGLISH))
						&& filePathLower.contains("_")))) {
					sources.add(filePath);
				} else if (file.isFile() && TextUtils.isEmpty(QHConfig.getGroupName()) == false) {

					if (filePathLower.startsWith(groupPrefix.toLowerCase(Locale.ENGLISH)) == true) {
						sources.add(filePath);
					}

				}

			}
		return sources;
	}


    /**
     * For each data file, the last line's header loses every field whose control bit is clear, and
     * the line is saved. Bits map as 0 mo, 1 op, 2 co, 3 bo, 4 br, 5 mf, 6 u, 8 tag, 9 im, 10 la,
     * 13 cp, 14 lo and 15 lt. Bits 7, 11 and 12 are not checked here.
     */
    @Override
    public final void removeFieldsByFlag(final Context aContext, final String aAppKey, final ControlFlag aFlag) {
		FileLock fileLock = FileLock.open(lockFile);
		try {
			fileLock.lock();

			List<String> files = ReportStore.listReportFiles();

			for (String input : files) {
				JSONObject data = loadData(input, aAppKey);

				if (data.has("header") == true) {
					JSONObject aHeader = data.getJSONObject("header");

					if (aFlag.isSet(3) == false) {
						aHeader.remove("bo");
					}
					if (aFlag.isSet(4) == false) {
						aHeader.remove("br");
					}
				
					if (aFlag.isSet(2) == false) {
						aHeader.remove("co");
					}
					if (aFlag.isSet(13) == false) {
						aHeader.remove("cp");
					}
					if (aFlag.isSet(9) == false) {
						aHeader.remove("im");
					}
					if (aFlag.isSet(6) == false) {
						aHeader.remove("u");
					}
					
					if (aFlag.isSet(10) == false) {
						aHeader.remove("la");
					}
					if (aFlag.isSet(15) == false) {
						aHeader.remove("lt");
					}
					if (aFlag.isSet(14) == false) {
						aHeader.remove("lo");
					}
					if (aFlag.isSet(5) == false) {
						aHeader.remove("mf");
					}
					if (aFlag.isSet(0) == false) {
						aHeader.remove("mo");
					}
					if (aFlag.isSet(1) == false) {
						aHeader.remove("op");
					}
					
					if (aFlag.isSet(8) == false) {
						aHeader.remove("tag");
					}
					

				}

				saveJson(input, aAppKey, data);
			}

		} catch (Throwable e) {
			if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
				QHStatAgent.onError(aContext, CommonUtil.getStackTraceText(e), "dcsdk");
			}
			CommonUtil.logError(TAG, "", e);
		} finally {
			fileLock.unlock();
			fileLock.close();
		}

    }

    /**
     * Only files whose last line holds aKey are rewritten. loadData may still append an empty line
     * to a file when its header is stale.
     */
    @Override
    public final void removeKey(final Context aContext, final String aAppKey, final String aKey) {
		FileLock fileLock = FileLock.open(lockFile);
		try {
			fileLock.lock();
			List<String> files = ReportStore.listReportFiles();
			
			for (String input : files) {
				JSONObject data = loadData(input, aAppKey);

				if (data.has(aKey) == true) {
					data.remove(aKey);
					saveJson(input, aAppKey, data);
				}

			}

		} catch (Throwable e) {
			if (CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 0x00000002) == true) {
				QHStatAgent.onError(aContext, CommonUtil.getStackTraceText(e), "dcsdk");
			}
			CommonUtil.logError(TAG, "", e);
		} finally {
			fileLock.unlock();
			fileLock.close();
		}
    }

   
}
