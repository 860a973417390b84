/*
 * Keeps analytics report records as line-oriented files under a base directory, which is either
 * the app's private cache path or a storage directory depending on configuration. Writers
 * (addEvent, addRecord, writeHeader) resolve a data file for the upload level, read its last line
 * as a JSON record, change it, and write it back, all while holding a cross-process file lock.
 * merge() moves the data files into a single report file and then folds the report lines into the
 * backup file, joining compatible records until a line reaches the package size limit.
 * getReportData and removeFirstReport then consume the backup file one line at a time. The paths
 * are static and are set once by init, which must run before getInstance.
 */
package com.qihoo.cache.json;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.ExceptionDateStore;
import com.qihoo.sdk.report.storage.JsonUtil;
import com.qihoo.mysdk.report.storage.LineFile;
import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.sdk.report.storage.FileLock;
import com.qihoo.sdk.report.storage.FallbackReport;
import com.qihoo.mysdk.report.storage.ReportEnv;
import com.qihoo.sdk.report.storage.HeaderManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-instance store; the instance is created by init and handed out by getInstance, while the
 * static helpers read the static path fields directly.
 */
public final class ReportStorage implements ReportStore {
    /**
     * Root directory for the report, data, backup and log subdirectories. It is concatenated
     * directly with names such as "report/", so the code relies on it ending with a path
     * separator.
     */
    private final String baseDir;
    /**
     * Lock path shared by every writer, merge pass and header/key rewrite; it serializes file
     * access across processes, while the synchronized keyword only covers callers within this
     * instance.
     */
    private final String storeLock;
    private static ReportStorage instance;
    /**
     * Static so that the static helpers can use them. They are assigned in the constructor, which
     * init runs at most once.
     */
    protected static String reportPath;
    protected static String backupPath;
    protected static String dataPath;
    /**
     * Stays empty unless a group name is configured; both listing helpers then also match any file
     * that starts with this prefix.
     */
    protected static String dataPrefix = "";
   
    /**
     * Builds every path from one encoded file name. With app-key naming the name is the app key.
     * Without it, or when no key is stored, the name is the Base64 of the package name with
     * NO_WRAP.
     */
    private ReportStorage(Context context) {
        baseDir = QHConfig.isUsePrivatePath() ?
        ReportEnv.getCachePath(context) : ReportEnv.getStorageDir(context);
       
        String encode;
        if(QHConfig.isFileNameUseAppkey()) {
            String dataFileName = CommonUtil.loadAppKey(context);
            // A missing app key falls back to the Base64 package name plus "_TMP", so this file
            // name stays distinct from the one used when app-key naming is off.
            if(TextUtils.isEmpty(dataFileName)) {
            	dataFileName = CommonUtil.bytesToString(Base64.encode(context.getPackageName().getBytes(), Base64.NO_WRAP));
            	dataFileName = dataFileName + "_TMP";
            }
            encode = dataFileName;
        } else {
            encode = CommonUtil.bytesToString(Base64.encode(context.getPackageName().getBytes(), Base64.NO_WRAP));
        }

        // 缓存路径
        reportPath = baseDir + "report/" + encode;
        // With a group name, data files live at data/<group>-<name>; the prefix is kept separately
        // so that sibling files of the same group are listed together.
        if(!TextUtils.isEmpty(QHConfig.getGroupName())) {
            dataPrefix = baseDir + "data/" + QHConfig.getGroupName() + "-";
            dataPath =  dataPrefix + encode;
        } else {
            dataPath = baseDir + "data/" + encode;
        }
        backupPath = baseDir + "backup/" + encode;
        // The lock is derived from the context and the fixed name "data" rather than from the data
        // path, so all data files share one lock.
        storeLock = FileLock.resolveLockPath(context, "data");
    }
   
    /**
     * Idempotent and synchronized, so concurrent callers create only one instance. After creating
     * it, init moves any legacy file at log/<Base64 package name> into the current data path.
     */
    public static synchronized void init(Context context) {
        if(instance != null) {
            return;
        }
       
        instance = new ReportStorage(context);
       
        // 旧的日志路径
        String encode = new String(Base64.encode(context.getPackageName().getBytes(), Base64.NO_WRAP));
       
        // The legacy path always uses the Base64 package name, even when app-key naming is active,
        // so migration only finds files written under that scheme.
        String oldDataPath = instance.baseDir + "log/" + encode;
        String newDataPath = ReportStorage.dataPath;
        // Defensive guard. An empty data path would make the migration target meaningless, so init
        // stops after creating the instance.
        if(oldDataPath == null || newDataPath == null || oldDataPath.length() == 0 || newDataPath.length() == 0) {
            return;
        }
       
        try {
            File oldDataFile = new File(oldDataPath);
           
            // Migration runs only when the legacy file exists. Merging keeps the lines already in
            // the new file, and moving is used when there is nothing to keep.
            if(oldDataFile.exists()) {
                CommonUtil.debug("QHFile", "将"+ oldDataPath +"的数据迁移至"+ newDataPath);
                File newDataFile = new File(newDataPath);
               
                // 将老的数据文件移动到新的数据文件路径（如果新的路径不存在，则移动；如果新的路径存在，则合并）
                if(newDataFile.exists()){
                    CommonUtil.debug("QHFile", "当前文件大小：" + newDataFile.length());
                    CommonUtil.debug("QHFile", "upgrade.merge: " + oldDataPath + "," + newDataPath);
                    ReportEnv.mergeFile(oldDataPath, newDataPath);
                    ReportEnv.deletePath(oldDataPath);
                } else {
                    CommonUtil.debug("QHFile", "当前文件大小：不存在");
                    CommonUtil.debug("QHFile", "upgrade.move: " + oldDataPath + "," + newDataPath);
                    ReportEnv.moveFile(oldDataPath, newDataPath);
                    ReportEnv.deletePath(oldDataPath);
                }
               
                CommonUtil.debug("QHFile", "迁移完毕："+ newDataFile.length());
            }
        } catch (Throwable e) {
            // A failed migration is only logged. The instance stays initialized, and the legacy
            // file may be left in place for the next process start.
            CommonUtil.error("QHFile", "", e);
        }
    }
   
    /**
     * Throws IllegalArgumentException rather than creating the instance lazily, because
     * construction needs a Context.
     */
    public static ReportStore getInstance() {
        if(instance == null) throw new IllegalArgumentException("must call init");
        return instance;
    }
   
    // 合并老的日志文件  
    private boolean mergeLogFiles() {
    	// Runs the whole merge pipeline and returns false only on a missing path or low free
    	// space. It first makes sure the parent directories exist. It then moves data files into
    	// the report file, does an interval-gated second move under the lock, folds the report
    	// into backup, and finally drops an oversized backup.
    	QHStatAgent.isLoggingEnabled();
    	
        if(TextUtils.isEmpty(dataPath)) return false;
        File dataRoot = new File(dataPath).getParentFile();
        if(dataRoot.exists() == false) dataRoot.mkdirs();
       
        if(TextUtils.isEmpty(backupPath)) return false;
        File backupFile = new File(backupPath);
        File backupRoot = backupFile.getParentFile();
        if(backupRoot.exists() == false) backupRoot.mkdirs();
       
        if(TextUtils.isEmpty(reportPath)) return false;
        File reportFile = new File(reportPath);
        File logRoot = reportFile.getParentFile();
        if(logRoot.exists() == false) logRoot.mkdirs();
       
        // When free space is at or below the minimum, every data file, the backup and the report
        // are deleted, discarding all pending data instead of merging it.
        if(ReportEnv.getFreeSpace() <= GlobalConfig.getMinStorageSize()) {
            List<String> dataPaths = listStaleFiles();
            for(String dataPath : dataPaths) {
            	// 删除所有的日志文件、备份文件和上报文件
                File dataFile = new File(dataPath);
                ReportEnv.deleteFile(dataFile);
            }
           
            ReportEnv.deleteFile(backupFile);
            
            ReportEnv.deleteFile(reportFile);
           
            return false;
        }
       
        // Creating an empty backup means the packing branch at the end normally applies. The
        // line-by-line copy below runs only when this creation failed.
        if(backupFile.exists() == false) {
            try {
                backupFile.createNewFile();
            } catch (Throwable e1) {
               CommonUtil.error("QHFile", "", e1);
            }
        }

       // 标识错误事件 L5 日志分级
        QHStatAgent.DataUploadLevel errorlevel = QHStatAgent.DataUploadLevel.L5;
        
        try {
            // First pass: each data file is handled under its own lock acquisition, so writers can
            // interleave between files. A file under 35 bytes is left in place and picked up on a
            // later pass.
            List<String> dataPaths = listDataFiles();
            for(String dataPath : dataPaths) {
                File dataFile = new File(dataPath);
                if(dataFile.exists() && dataFile.length() >= 35) {
                 // 加锁
                    FileLock lock = FileLock.open(storeLock);
                    try {
                        lock.lock();
                        // 合并到上报文件
                        if(reportFile.exists()) {
                        	QHStatAgent.isLoggingEnabled();
                        	
                            ReportEnv.mergeFile(dataFile.getAbsolutePath(), reportFile.getAbsolutePath());
                            ReportEnv.deletePath(dataFile.getAbsolutePath());
                        } else {
                        	QHStatAgent.isLoggingEnabled();
                        	
                            ReportEnv.moveFile(dataFile.getAbsolutePath(), reportFile.getAbsolutePath());
                            ReportEnv.deletePath(dataFile.getAbsolutePath());
                        }
                    } catch (Throwable e) {
                        CommonUtil.error("QHFile", "", e);
                    } finally {
                     // 释放锁
                        lock.unlock();
                        lock.close();
                    }
                }
            }
        } catch (Throwable e) {
        	// Any failure in the first pass is forwarded to onError only when the feedback setting
        	// has flag 2 set. Errors inside that reporting are swallowed, so merging always
        	// continues.
        	try {
        		Context appContext = GlobalConfig.getApplicationContext();
        		if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
        			 QHStatAgent.onError(appContext, CommonUtil.getStackTraceText(e), "dcsdk");
        		}
        		
        	} catch (Throwable t) {
        		
        	}
           
        }

        // Second pass, gated by the L1 level. The move runs only once the interval for "L1" has
        // expired in ExceptionDateStore, and the timestamp is then refreshed. The lock is taken
        // only inside the gated branch.
        FileLock lock = FileLock.open(storeLock);
        try {
        	// 对一些日志进行合并
        	errorlevel = QHStatAgent.DataUploadLevel.L1;
            boolean isMergeLog = false;
            long interval = CommonUtil.getUploadInterval(GlobalConfig.getApplicationContext(), errorlevel);
            isMergeLog = ExceptionDateStore.isExpired(GlobalConfig.getApplicationContext(), errorlevel.name(), interval);
        	CommonUtil.debug("QHFile", "Level:" + errorlevel.name() + ",Interval:" + interval + ",IsMerge:"
        		+ isMergeLog);
         
            if(isMergeLog) {
                // 加锁
                lock.lock();
            	List<String> dataPaths = listDataFiles();
                for(String dataPath : dataPaths) {
                    File dataFile = new File(dataPath);
                    // Same rule as the first pass: append to an existing report file, otherwise
                    // rename the data file into the report position. Either way the data file is
                    // deleted afterwards.
                    if(dataFile.exists() && reportFile.exists() && dataFile.length() >= 35) {
                        if(QHStatAgent.isLoggingEnabled()) {
                        	String pathInfo = "log report merge:" + errorlevel.name();
                        	
                        }
                        ReportEnv.mergeFile(dataFile.getAbsolutePath(), reportFile.getAbsolutePath());
                        ReportEnv.deletePath(dataFile.getAbsolutePath());
                    } else if (dataFile.exists() && dataFile.length() >= 35) {
                    	QHStatAgent.isLoggingEnabled();
                    	
                        ReportEnv.moveFile(dataFile.getAbsolutePath(), reportFile.getAbsolutePath());
                        ReportEnv.deletePath(dataFile.getAbsolutePath());
                    }
                }
             
                ExceptionDateStore.updateTime(GlobalConfig.getApplicationContext(), errorlevel.name());
            }
            
        } catch (Throwable e) {
        	try {
        		Context appContext = GlobalConfig.getApplicationContext();
        		if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
        			 QHStatAgent.onError(appContext, CommonUtil.getStackTraceText(e), "dcsdk");
        		}
        		
        	} catch (Throwable t) {
        		
        	}
        } finally {
            // 释放锁
            lock.unlock();
            lock.close();
        }
       
        
        // Normal path: mergeFile packs the report lines into the backup and deletes the report.
        // The size check of 35 bytes skips a report holding only a trivially short line.
        if(reportFile.exists() && backupFile.exists() && reportFile.length() >= 35) {
        	QHStatAgent.isLoggingEnabled();
        	
           mergeFile(reportFile.getAbsolutePath(), backupFile.getAbsolutePath());
        } else if(reportFile.exists() && reportFile.length() >= 35) {
        	QHStatAgent.isLoggingEnabled();
        	
            // Fallback copy used when the backup file is missing. Each non-empty record gets its
            // activity chain fixed and is appended as its own line, without joining records
            // together.
            LineFile reportFileList = new LineFile(reportFile.getAbsolutePath());
            LineFile backupFileList = new LineFile(backupFile.getAbsolutePath());
           
            for(int i=0; i < reportFileList.getLineCount(); i++) {
                byte[] line = reportFileList.getLine(i);
               
                try {
                    String lastReportText = CommonUtil.decode(line);
                   
                    if(!lastReportText.equals("{}") && !lastReportText.equals("")) { 
                        JSONObject lastReportObject = new JSONObject(lastReportText);
                        
                        fixActivityChain(lastReportObject);
                        
                        backupFileList.appendLine(CommonUtil.encodeToBytes(lastReportObject.toString()));
                        // Reload after each append so that the LineFile view matches the file
                        // contents before the next append.
                        backupFileList.reload();
                    }
                } catch (Throwable e) {
                    CommonUtil.error("QHFile", "", e);
                }
               
            }
            reportFileList.close();
            backupFileList.close();

            // The report is deleted even if some lines failed to decode; those lines are logged
            // and not carried over.
            ReportEnv.deletePath(reportFile.getAbsolutePath());
        }
       
        long fileSize = backupFile.length();
        // An oversized backup is deleted whole instead of being trimmed, so every queued report
        // line is lost at that point.
        if(fileSize > GlobalConfig.getMaxBackupSize()) {
            CommonUtil.logWarn("QHFile", "backup file  size is " + fileSize + " max size is " + GlobalConfig.getMaxBackupSize() + " delete file ", null);
            ReportEnv.deleteFile(backupFile);
        }
       
        return true;
    }
   
    // 计算数据文件的总大小
    private static long sumFileSize() {
        // Adds up only data files strictly larger than 35 bytes. For example, files of 35, 20 and
        // 100 bytes give a total of 100.
        long dataSize = 0;
        try {
            List<String> dataPaths = listDataFiles();
            for(String dataPath : dataPaths) {
                File dataFile = new File(dataPath);
                if(dataFile.length() > 35) {
                    dataSize += dataFile.length();
                }
            }
        } catch (Throwable e) {
            CommonUtil.error("QHFile", "", e);
        }
        return dataSize;
    }
   
    // 列出数据文件，用于清理和改写
    private static List listStaleFiles() {
        // Same matching as listDataFiles, used by the purge, header filter and key removal. A file
        // matches when its lowercased absolute path equals the data path, or starts with it and
        // contains "_" anywhere (for example data/abc_L1). With a group name, any file starting
        // with the group prefix also matches.
        List paths = new ArrayList();
        File[] files = new File(dataPath).getParentFile().listFiles();
        if(files == null) return paths;
       
        for(File f : files) {
            String path = f.getAbsolutePath().toLowerCase(Locale.ENGLISH);
            if(f.isFile() && (
                    // 数据文件及其带“_”后缀的文件
                    path.equalsIgnoreCase(dataPath)
                    || (
                            path.startsWith(dataPath.toLowerCase(Locale.ENGLISH))
                            && path.contains("_")
                       )
                )) {
                paths.add(f.getAbsolutePath());
            } else if (f.isFile() && QHConfig.getGroupName().length() > 0 &&
                  path.startsWith(dataPrefix.toLowerCase(Locale.ENGLISH))) {
                paths.add(f.getAbsolutePath());
            }
        }
        return paths;
    }
   
    // 返回所有数据文件的路径
    private static List listDataFiles() {
        // Used by the merge passes and the size sum. The match compares lowercased paths, and the
        // "_" check applies to the whole absolute path, directory names included.
        List paths = new ArrayList();
        File[] files = new File(dataPath).getParentFile().listFiles();
        if(files == null) return paths;
       
        for(File f : files) {
            String path = f.getAbsolutePath().toLowerCase(Locale.ENGLISH);
            if(f.isFile() && (
                    // 数据文件及其带“_”后缀的文件
                    path.equalsIgnoreCase(dataPath)
                    || (
                            path.startsWith(dataPath.toLowerCase(Locale.ENGLISH))
                            && path.contains("_")
                       )
                )) {
                paths.add(f.getAbsolutePath());
            } else if (f.isFile() && !TextUtils.isEmpty(QHConfig.getGroupName()) && 
                  path.startsWith(dataPrefix.toLowerCase(Locale.ENGLISH))) {
                  
                paths.add(f.getAbsolutePath());
            }
        }
        return paths;
    }
   
    // 今天是否已经发送过
    private static boolean hasSentToday(Context context) {
        // True when the stored LastSendDate falls on the current day. isEmpty and getReportData
        // use it to allow one low-storage report per day.
        return ExceptionDateStore.isToday(context, ExceptionDateStore.ExceptionKey.LastSendDate.name());
    }
   
    // 将上报文件的数据合并至备份文件，完成后删除上报文件
    private static void mergeFile(String reportPath, String backupPath) {
        // Packs report lines into the backup. mergeRoot is the record held on the backup's last
        // line: a successful merge rewrites that line in place, and a rejected record is appended
        // and becomes the new mergeRoot. Once a line reaches the package size limit, newLineFlag
        // forces the next write onto a fresh line.
        LineFile reportFile = new LineFile(reportPath);
        LineFile backupFile = new LineFile(backupPath);
       
        try {
            int reportLineCount = reportFile.getLineCount();
            int backupLineCount = backupFile.getLineCount();
            int mergeLineCount = 0;
            boolean newLineFlag = false;
            
            CommonUtil.debug("QHFile", "共有" + reportLineCount + "条数据待合并，待上报数据" + 
                       backupLineCount + "条");
            JSONObject mergeRoot;
             
            try {
                // Seeds the accumulator from the backup's last line. A line at or over the size
                // limit is closed, so writing starts on a new line. A line under 35 bytes is
                // treated as empty and is overwritten by the first merge. A parse failure also
                // starts from an empty object.
                byte[] lastLine = backupFile.getLastLine();
                if(lastLine.length >= GlobalConfig.getPackageMaxSize()) {
                    newLineFlag = true;
                    mergeRoot = new JSONObject();
                } else if(lastLine.length < 35) {
                    mergeRoot = new JSONObject();
                } else {
                    String backupLast = CommonUtil.decode(lastLine);
                    mergeRoot = new JSONObject(backupLast);
                }
            } catch (Throwable e) {
                CommonUtil.error("QHFile", "", e);
                mergeRoot = new JSONObject();
            }
           
            for(int i = 0; i < reportLineCount; i++) {
                byte[] reportLine = reportFile.getLine(i);
                
                try {
                    String reportText = CommonUtil.decode(reportLine);
                    
                   if (reportText.equals("{}") || reportText.equals("")) {
                       continue;
                   }

                   JSONObject reportRoot = new JSONObject(reportText);
                   // The activity chain is fixed on reportRoot before merging, so the depths and
                   // referers it adds travel with the data whether the record is merged or
                   // appended.
                   boolean hasActivity = fixActivityChain(reportRoot);
                   boolean mergeSuccess = mergeRecords(reportRoot, mergeRoot);
                   
                   if(mergeSuccess) {
                       // 合并成功
                       mergeLineCount++;
                       byte[] mergeLine = CommonUtil.encodeToBytes(mergeRoot.toString());
                       // replaceLastLine overwrites the previous accumulated line with the larger
                       // merged one. appendLine is used only when that line was already full.
                       if(newLineFlag)
                           backupFile.appendLine(mergeLine);
                       else
                           backupFile.replaceLastLine(mergeLine);
                       
                       // For example, with a limit of 1000, a merged line of 1200 bytes stays as
                       // written, but the next record starts a fresh accumulator on a new line.
                       if(mergeLine.length >= GlobalConfig.getPackageMaxSize()) {
                           newLineFlag = true;
                           mergeRoot = new JSONObject();
                       } else {
                           newLineFlag = false;
                       }
                   } else {
                       // 合并未成功
                       // 将待合并的数据写入待上报文件中
                       if(hasActivity) {
                           String encodedText = CommonUtil.encode(reportRoot.toString());
                           reportLine = CommonUtil.stringToUtf8Bytes(encodedText);
                       }
                       backupFile.appendLine(reportLine);
                       if(reportLine.length >= GlobalConfig.getPackageMaxSize()) {
                           newLineFlag = true;
                           mergeRoot = new JSONObject();
                       } else {
                           newLineFlag = false;
                           // The appended record becomes the accumulator, so later compatible
                           // records are merged into it and rewrite that same last line.
                           mergeRoot = reportRoot;
                       }
                   }
                   // Reload before the next iteration so the last-line operations see the line
                   // that was just written.
                   backupFile.reload();
                } catch (Throwable e) {
                    CommonUtil.error("QHFile", "", e);
                }

            }
           
            // 将reportFile删除
            ReportEnv.deletePath(reportPath);
            CommonUtil.debug("QHFile", "完成" + mergeLineCount + "条数据的合并，合并后有" + 
                       backupFile.getLineCount() + "条");
        } finally {
            reportFile.close();
            backupFile.close();
        }
    }
   
    /**
     * Reports emptiness when the backup is absent and no data file exceeds 35 bytes, or when both
     * sizes are at most 35. Even then it returns false if nothing was sent today and free space is
     * low, so that getReportData can produce its low-storage report.
     */
    @Override
    public final boolean isEmpty(Context context) {
        if(TextUtils.isEmpty(backupPath)) return true;
        if(TextUtils.isEmpty(dataPath)) return true;
       
        File backupFile = new File(backupPath);
        
        // For example, a 30-byte backup and a data total of 0 count as empty. A 36-byte backup, or
        // one data file of 40 bytes, makes the result false straight away.
        QHStatAgent.DataUploadLevel errorlevel = QHStatAgent.DataUploadLevel.L5;
        long dataSize = sumFileSize();
        if((!backupFile.exists() && dataSize == 0) ||
                (backupFile.length() <= 35
                        && dataSize <= 35)) {
            try {
                if(!hasSentToday(context)) {
                    long ava = ReportEnv.getFreeSpace();
                    if(ava <= GlobalConfig.getMinStorageSize()) {
                        CommonUtil.debug("QHFile", "FreeSize="+ava+",getMinStorageSize="+GlobalConfig.getMinStorageSize());
                        return false;
                    }
                }
            } catch (Throwable e) {
                CommonUtil.error("QHFile", "", e);
            }
           
            return true;
        }
       
        return false;
    }
 
    /**
     * Delegates to the private pipeline; its boolean result is not exposed to callers.
     */
    @Override
    public final void merge() {
        mergeLogFiles();
    }
   
    // 合并数据，可接受的话会将root的数据合并至mergeRoot
    private static boolean mergeRecords(JSONObject root, JSONObject mergeRoot) throws JSONException {
        // Decides whether root can be joined into mergeRoot and, if so, joins it. The header
        // checks apply only when both records have a header, so a record without one is always
        // merged. Type 1 never merges, two type-3 records never merge, and the headers must match
        // according to HeaderManager.
        if(mergeRoot.has("header") && root.has("header")) {
            // 根据事件类型和时间间隔确定是否要合并数据
            JSONObject rootHeader = root.getJSONObject("header");
            JSONObject mergeHeader = mergeRoot.getJSONObject("header");
           
            long rootCode = JsonUtil.getLong(root, "type", 0L);
            long mergeCode = JsonUtil.getLong(mergeRoot, "type", 0L);
           
            // type 为 1 的数据不合并
            if(rootCode == 1 || mergeCode == 1) return false;
           
            // 两条 type 都为 3 的数据不合并
            if(mergeCode == 3 && rootCode == 3) {
                return false;
            }
           
            if(!HeaderManager.isSameHeader(rootHeader, rootCode, mergeHeader, mergeCode)) {
                 return false;
            }
        }
       
        // Merge rules: header and type are replaced by root's values, so the newest ones win.
        // Top-level arrays are appended item by item. For an object already present, only its
        // array-valued members are appended and other members are dropped; an absent object is
        // copied over whole.
        Iterator<String> it = root.keys();
        while(it.hasNext()) {
            String key = it.next();
            try {
                if(key.equalsIgnoreCase("header")) {
                    // 使用新的header，始终保持Header是最近生成的数据内容
                    mergeRoot.put(key, root.getJSONObject(key));
                } else if(key.equalsIgnoreCase("type")) {
                    // 使用新的type，始终保持type是最近生成的数据内容
                    mergeRoot.put(key, root.get(key));
                } else if(JSONArray.class.isInstance(root.get(key))) {
                    // Report事件
                    JSONArray element_array = root.getJSONArray(key);
                    for(int i=0; i < element_array.length(); i++) {
                        JsonUtil.appendItem(mergeRoot, key, element_array.getJSONObject(i));
                    }
                } else {
                    // A value that is neither an array nor an object makes getJSONObject throw.
                    // The catch below skips that key and still reports the merge as successful.
                    JSONObject element_object = root.getJSONObject(key);
                    JSONObject mergeObject = null;
                   
                    // 当前根元素在mergeRoot中是否存在
                    if(mergeRoot.has(key)) {
                        mergeObject = mergeRoot.getJSONObject(key);
                       
                       Iterator<String> eit = element_object.keys();
                       while(eit.hasNext()) {
                           String ekey = eit.next();
                           if(JSONArray.class.isInstance(element_object.get(ekey))) {
                               // 合并单个事件的数据
                               JSONArray events = element_object.getJSONArray(ekey);
                               for(int i=0; i < events.length(); i++) {
                                   JsonUtil.appendItem(mergeObject, ekey, events.getJSONObject(i));
                               }
                           }
                       }
                    } else {
                       // 直接使用新的事件数据
                        mergeRoot.put(key, element_object);
                    }
               }
            } catch (Throwable e) {
                CommonUtil.error("QHFile", "", e);
            }
        }
        
        return true;
    }
   
    // 读取现有的记录
    private static JSONObject readRecord(String path, String fileLock) throws JSONException {
        // Returns the record on the file's last line, or an empty object for an empty line. A
        // parse error propagates as JSONException. Header repair may leave the record in the file
        // and start a new empty line, in which case an empty object is returned and the caller
        // writes into the new line.
        JSONObject root = new JSONObject();
       
        LineFile file = new LineFile(path);
        byte[] part;
       
        try {
            part = file.getLastLine();
        } finally {
            file.close();
        }
       
        if(part.length == 0) return root;
       
        String text = CommonUtil.decode(part);
       
        // A line that decodes to an empty string is treated as an empty record, so it counts as
        // having no content and skips header validation.
        if(TextUtils.isEmpty(text)) {
           text = "{}";
        }
      
        root = new JSONObject(text);

        // 补全或校验记录的header
        try {
            if(root.length() > 0) {
                if(!root.has("header")) {
                    // A headerless record gets the current header for the app key, with "vn"
                    // overridden by the last known version. The header is copied first, so the
                    // object returned by HeaderManager is not modified.
                    JSONObject headerJSON = HeaderManager.getHeader(GlobalConfig.getApplicationContext(), CommonUtil.loadAppKey(GlobalConfig.getApplicationContext()));
                    if(!TextUtils.isEmpty(GlobalConfig.getLastVersion())) {
                        headerJSON = new JSONObject(headerJSON.toString());
                        headerJSON.put("vn", GlobalConfig.getLastVersion());
                    }
                    
                    root.put("header", headerJSON);
                    // After a version change, the old record is sealed with its repaired header.
                    // appendRecord then opens an empty line, so new events do not mix with data
                    // from the previous version.
                    if(!GlobalConfig.getAppVersion().equalsIgnoreCase(GlobalConfig.getLastVersion())) {
                        // 当前版本跟上次版本不一致
                        saveRecord(path, fileLock, root);
                        
                        root = new JSONObject();
                        appendRecord(GlobalConfig.getApplicationContext(), root, path);
                        
                        CommonUtil.debug("QHFile", "LastVersion跟当前版本不同");
                    }
                } else if(!HeaderManager.isSameHeader(root.getJSONObject("header"), 0L, 
                        HeaderManager.getHeader(GlobalConfig.getApplicationContext(), fileLock), 0L)) {
                    root = new JSONObject();
                    appendRecord(GlobalConfig.getApplicationContext(), root, path);
                }
            }

        } catch (Throwable e) {
            CommonUtil.error("QHFile", "", e);
        }
       
        return root;
    }

    /**
     * Ensures a header is present, encodes the record and replaces the file's last line with it.
     * An encoded text at or over the package size limit gets an encoded "{}" appended as a second
     * line, so the next readRecord starts a fresh record instead of growing the full one.
     */
    private static boolean saveRecord(String path,
            String fileLock, JSONObject root) {
        try {
            if(!root.has("header")) {
                root.put("header", HeaderManager.getHeader(GlobalConfig.getApplicationContext(), fileLock));
            }
        } catch (Throwable e) {
            CommonUtil.error("QHFile", "", e);
        }
       
        String text = CommonUtil.encode(root.toString());
       
        // 超过单行大小上限时，追加一个空记录开始新行
        if(text.length() >= GlobalConfig.getPackageMaxSize()) {
            text = text + "\n" + CommonUtil.encode("{}");
        }
       
        return writeData(path, text);
       
    }

    // 将数据作为新行追加到文件末尾
    private static void appendRecord(Context context, JSONObject root, String path) {
        // Appends a new line by rewriting the last line as its old bytes plus "\n" plus the
        // encoded record, which suits LineFile's replace-last-line write. Failures are logged and,
        // when flag 2 is set, reported through onError.
        try {
            String newLine = CommonUtil.encode(root.toString());
           
            LineFile reportFile = new LineFile(path);
            String backupLast;
           
            try {
                backupLast = CommonUtil.bytesToString(reportFile.getLastLine());
            } finally {
                reportFile.close();
            }
           
            newLine = backupLast + "\n" + newLine;
           
            writeData(path, newLine);
        } catch (Throwable e) {
            if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
            	QHStatAgent.onError(context, CommonUtil.getStackTraceText(e), "dcsdk");
            }
            CommonUtil.error("QHFile", "", e);
        }
    }
   
    // 写入数据，若剩余可用空间低于最低水位线则会丢弃新数据
    private static boolean writeData(String path, String mergeLine) {
        // Returns false without writing when free space is at or below the minimum, so the new
        // data is dropped. A file over the maximum backup size is deleted first, and the write
        // then recreates it holding only this line.
        CommonUtil.debug("QHFile", "写入数据：" + mergeLine);
        long ava = ReportEnv.getFreeSpace();
       
        // 如果空间不足
        if(ava <= GlobalConfig.getMinStorageSize()) {
            if(QHStatAgent.isLoggingEnabled()) {
            	CommonUtil.debug("QHFile", "SD卡可用空间不足，放弃本次写入数据!" + ava);
            }
            
            // 空间不足，放弃
            return false;
        }
       
        try {
            File f = new File(path);
            long length = f.length();
            // 判断文件size
            if(length > GlobalConfig.getMaxBackupSize()) {
                if(QHStatAgent.isLoggingEnabled()) {
                	CommonUtil.logWarn("QHFile", "文件超过最大限制，deleting" + length, null);
                }
                
                ReportEnv.deleteFile(f);
            }
        } catch (Throwable e) {
            CommonUtil.error("QHFile", "删除大文件失败", e);
        }
        LineFile lineFile = new LineFile(path);
        try {
            // The text is written with the platform's default charset through replaceLastLine. An
            // IOException makes the method return false.
            lineFile.replaceLastLine(mergeLine.getBytes());
        } catch (IOException e) {
            CommonUtil.error("QHFile", "", e);
            return false;
        } finally {
            lineFile.close();
        }
       
        return true;
    }

    // 删除备份文件
    @Override
    public final void clearBackup() {
        // Deletes the backup only when it exists; errors are logged, not thrown.
        try {
            File backupFile = new File(backupPath);
            if(backupFile.exists()) {
                ReportEnv.deleteFile(backupFile);
            }
        } catch (Throwable e) {
            CommonUtil.error("QHFile", "", e);
        }
    }
 
    
    /**
     * L5 writes go to the base data path and other levels go to a suffixed file, for example
     * dataPath_L1. The "_" in that name is what lets listDataFiles and listStaleFiles find these
     * files.
     */
    private static String getPathForLevel(QHStatAgent.DataUploadLevel errorlevel) {
    	String fileName;
    	
    	if(errorlevel == QHStatAgent.DataUploadLevel.L5) {
    		fileName = dataPath;
    	} else {
    		fileName = dataPath + "_" + errorlevel.name();
    	}
    	
    	return fileName;
    }

    /**
     * Adds the event to root[key][group], creating the object and the array when they are missing.
     * A null group returns before the lock is taken. If editing the structure fails, the record
     * read from the file is still saved back.
     */
    @Override
    public final synchronized void addEvent(Context context, String tag, 
             String key, String group, JSONObject newEventJSON, QHStatAgent.DataUploadLevel errorlevel) {
        if(group == null) {
            return;
        }

        // 加锁
        FileLock lock = FileLock.open(storeLock);
        try {
            lock.lock();
            
            String filePath = getPathForLevel(errorlevel);
            
            JSONObject root = readRecord(filePath, tag);

            try {
                JSONObject category;
                if(root.has(key)) {
                    category = root.getJSONObject(key);
                } else {
                    category = new JSONObject();
                    root.put(key, category);
                }
                
                JSONArray array;
                if(category.has(group)) {
                    array = category.getJSONArray(group);
                } else {
                    array = new JSONArray();
                    category.put(group, array);
                }
               
                array.put(newEventJSON);
            } catch (Throwable e) {
                if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
                	QHStatAgent.onError(context, CommonUtil.getStackTraceText(e), "dcsdk");
                }
                
                CommonUtil.error("QHFile", "", e);
            }

            saveRecord(filePath, tag, root);
            
        } catch (Throwable e) {
            if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
            	QHStatAgent.onError(context, CommonUtil.getStackTraceText(e), "dcsdk");
            }
            
            CommonUtil.error("QHFile", "", e);
        } finally {
            // 释放锁
            lock.unlock();
            lock.close();
        }
    }
   
    /**
     * Appends the event under key in the current record of the level's file through
     * JsonUtil.appendItem, under both the monitor and the file lock.
     */
    @Override
    public final synchronized void addRecord(Context context, String tag, String key,
            JSONObject newEventJSON, QHStatAgent.DataUploadLevel errorlevel) {
        // 加锁
        FileLock lock = FileLock.open(storeLock);
        try {
            lock.lock();
            
            String filePath = getPathForLevel(errorlevel);
            
            JSONObject root = readRecord(filePath, tag);

            JsonUtil.appendItem(root, key, newEventJSON);

            saveRecord(filePath, tag, root);
        } catch (Throwable e) {
            if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
            	QHStatAgent.onError(context, CommonUtil.getStackTraceText(e), "dcsdk");
            }
            
            CommonUtil.error("QHFile", "", e);
        } finally {
            // 释放锁
            lock.unlock();
            lock.close();
        }
    }
   
    /**
     * Type 1 gets its own record: readRecord runs first only to apply header repair, then a
     * header-and-type line is appended and followed by an empty line, so later events start after
     * it. For other types, a record that already has a header causes a new header line to be
     * opened. Otherwise the header is set on the current record.
     */
    @Override
    public final void writeHeader(Context context, final String tag, final JSONObject header,
                       long eventCode, QHStatAgent.DataUploadLevel errorlevel) {
        // 加锁
        FileLock lock = FileLock.open(storeLock);
        try {
            lock.lock();
            
            String filePath = getPathForLevel(errorlevel);
            
            if(eventCode==1){
                readRecord(filePath, tag);
                
                JSONObject rootObject = new JSONObject();
                try
                {
                    rootObject.put("header", header);
                    rootObject.put("type", eventCode);
                }
                catch (Throwable e)
                {
                    CommonUtil.error("QHFile", "", e);
                }

                appendRecord(context, rootObject, filePath);   
                appendRecord(context, new JSONObject(), filePath);
            } else {
                JSONObject root = readRecord(filePath, tag);
                try
                {
                    if(root.has("header")) {
                        JSONObject headerJSON = new JSONObject();
                        headerJSON.put("header", header);
                       
                        // Only positive event codes are stored as "type", so a code of 0 leaves
                        // type unset and mergeRecords reads it as 0.
                        if(eventCode > 0) {
                            headerJSON.put("type", eventCode);
                        }
                       
                        appendRecord(context, headerJSON, filePath);
                    } else {
                        root.put("header", header);
                       
                        if(eventCode > 0) {
                            root.put("type", eventCode);
                        }
                        saveRecord(filePath, tag, root);
                    }
                } catch (Throwable e) {
                    CommonUtil.error("QHFile", "", e);
                }
                
                // Only after the file update is a type-3 header reported through
                // Bootstrap.reportType.
                if(eventCode == 3) {
                    Bootstrap.reportType(context, "type3");
                }
            }
        } catch (Throwable e) {
            if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
            	QHStatAgent.onError(context, CommonUtil.getStackTraceText(e), "dcsdk");
            }
            
            CommonUtil.error("QHFile", "", e);
        } finally {
            // 释放锁
            lock.unlock();
            lock.close();
        }
    }

    // 按开关移除各数据文件 header 中不允许采集的字段
    @Override
    public final void filterHeaders(Context context, String tag, ControlFlag controller) {
        // For each listed file, removes from the current record's header every field whose control
        // flag is off, then saves. Only the last line of each file is rewritten, and a record
        // without a header gets the current header added by saveRecord.
        FileLock lock = FileLock.open(storeLock);
        try {
            lock.lock();
            
            List<String> dataPaths = listStaleFiles();
            
            for(String dataPath : dataPaths) {
                JSONObject root = readRecord(dataPath, tag);
                
                if(root.has("header")) {
                    JSONObject header = root.getJSONObject("header");
                    
                    if(!controller.isEnabled(3)) {
                        header.remove("bo");
                    }
                    if(!controller.isEnabled(4)) {
                        header.remove("br");
                    }
                    if(!controller.isEnabled(2)) {
                        header.remove("co");
                    }
                    if(!controller.isEnabled(13)) {
                        header.remove("cp");
                    }
                    if(!controller.isEnabled(9)) {
                        header.remove("im");
                    }
                    if(!controller.isEnabled(6)) {
                        header.remove("u");
                    }
                    if(!controller.isEnabled(10)) {
                        header.remove("la");
                    }
                    if(!controller.isEnabled(15)) {
                        header.remove("lt");
                    }
                    if(!controller.isEnabled(14)) {
                        header.remove("lo");
                    }
                    if(!controller.isEnabled(5)) {
                        header.remove("mf");
                    }
                    if(!controller.isEnabled(0)) {
                        header.remove("mo");
                    }
                    if(!controller.isEnabled(1)) {
                        header.remove("op");
                    }
                    if(!controller.isEnabled(8)) {
                        header.remove("tag");
                    }
                }
                
                saveRecord(dataPath, tag, root);
            }
        } catch (Throwable e) {
            if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
            	QHStatAgent.onError(context, CommonUtil.getStackTraceText(e), "dcsdk");
            }
            
            CommonUtil.error("QHFile", "", e);
        } finally {
            // 释放锁
            lock.unlock();
            lock.close();
        }
    }
   
    // 从所有数据文件中移除指定的 key
    @Override
    public final void removeKey(Context context, String tag, String key) {
        // Removes key from the record on each listed file's last line and saves only the files
        // that had the key; earlier lines keep it.
        FileLock lock = FileLock.open(storeLock);
        try {
            lock.lock();
            
            List<String> dataPaths = listStaleFiles();
           
            for(String dataPath : dataPaths) {
                JSONObject root = readRecord(dataPath, tag);
               
                if(root.has(key)) {
                    root.remove(key);
                    saveRecord(dataPath, tag, root);
                }
            }
        } catch (Throwable e) {
            if(CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
            	QHStatAgent.onError(context, CommonUtil.getStackTraceText(e), "dcsdk");
            }
            
            CommonUtil.error("QHFile", "", e);
        } finally {
            // 释放锁
            lock.unlock();
            lock.close();
        }
    }

    // 获取待上报的日志
    @Override
    public final byte[] getReportData(Context context) {
        // Returns the backup's first line as the next upload without removing it. A line under 35
        // bytes is not sent. Instead, once per day under low storage, a FallbackReport payload is
        // returned; otherwise a short first line is dropped when more lines follow and an empty
        // array is returned.
        LineFile lineFile = new LineFile(backupPath);
       
        try {
            byte[] report = lineFile.getLine(0);
           
            if(report.length < 35) {
                try {
                    // 今天未发送且存储空间不足时，生成空间不足的上报数据
                    if(!hasSentToday(context)) {
                        long ava = ReportEnv.getFreeSpace();
                        if(ava <= GlobalConfig.getMinStorageSize()) {
                            CommonUtil.debug("QHFile", "FreeSize="+ava+",getMinStorageSize="+GlobalConfig.getMinStorageSize());
                            JSONObject fixReport = FallbackReport.create(context, ava);
                            return CommonUtil.encodeToBytes(fixReport.toString());
                        }
                    }
                } catch (Throwable e) {
                    CommonUtil.error("QHFile", "", e);
                }
               
                if(lineFile.getLineCount() > 1) {
                    lineFile.deleteLine();
                }
                return new byte[0];
            }
           
            return report;
        } catch (Throwable e) {
            CommonUtil.error("QHFile", "", e);
            return new byte[0];
        } finally {
            lineFile.close();
        }       
    }
   
    @Override
    public final boolean removeFirstReport() {
        try {
            LineFile file = new LineFile(backupPath);
            try {
                return file.deleteLine();
            } finally {
                file.close();
            }
        } catch (Throwable e) {
            CommonUtil.error("QHFile", "", e);
            return false;
        }
    }

      /**
       * 修复 activity 链：为缺少 depths 的记录补充 referer 与 depths，
       * 先处理上次的会话，再依次处理其他会话
       */
      private static boolean fixActivityChain(JSONObject reportObject)
      {
          // Returns false only when there is no activity object; any failure inside is swallowed
          // and the result is still true. The last session continues from its saved depth and
          // previous page. Every other session follows in key order, each one chained after the
          // one handled before it.
          if(reportObject.has("activity") == false)
              return false;
          
          try {
              final JSONObject activityRoot = reportObject.getJSONObject("activity");
              String lastSessionId = JsonFilePersister.getInstance().getString("KEY__UPDATE_ACTIVITIES_INFO__LAST_SESSION_ID");
              
              boolean isFixLastSession = false;
              String sessionId = null;
              Iterator<String> iter = activityRoot.keys();
              List<String> lostSessionIds = null;
              while (iter.hasNext()) {
                  sessionId = iter.next();
                  // For example, with a last session of s1 and keys s2, s1, s3, the order is s1
                  // (continuing), then s2 (reset, since it differs from s1), then s3 (reset, after
                  // s2).
                  if (lastSessionId != null && sessionId.equals(lastSessionId))
                      isFixLastSession = true;
                  else {
                      if (lostSessionIds == null)
                      {
                          lostSessionIds = new ArrayList<String>();
                      }
                      lostSessionIds.add(sessionId);
                  }
              }
              
              if (isFixLastSession)
                  updateActivityDepth(reportObject, lastSessionId, lastSessionId);
              
              if (lostSessionIds != null)
              {
                  for (String lostSessionId : lostSessionIds)
                  {
                      updateActivityDepth(reportObject, lostSessionId, lastSessionId);
                      lastSessionId = lostSessionId;
                  }
              }
          } catch (Throwable  e) {
          }
          return true;
      }
      
      /**
       * Returns null for a null report, a missing activity object, or a session entry that is
       * absent or not an array, because the exception is swallowed.
       */
      private static JSONArray getActivityArray(JSONObject report, String sessionId)
      {
          try
          {
              if (report == null)
              {
                  return null;
              }
              if (report.has("activity"))
              {
                  return report.getJSONObject("activity").getJSONArray(sessionId);
              }
          }
          catch (Throwable e)
          {    
          }
          return null;
      }
      
      /**
       * Numbers the session's activities that lack ext.depths. The counter and the previous page
       * name are kept in JsonFilePersister, so numbering continues across records and across
       * calls. Activities that already have depths are left alone and do not advance the counter.
       */
      private static void updateActivityDepth(JSONObject report, String sessionId, String previousSessionId) throws JSONException {
          if(sessionId == null) return;   
       
          JSONArray activities = getActivityArray(report, sessionId);     
          if(activities == null) return; 
       
          // Switching to a different session stores null for the saved depth and the previous
          // page, so the new session counts from 1 without a referer.
          if(previousSessionId != null && !sessionId.equals(previousSessionId)) {      
              JsonFilePersister.getInstance().putValue("KEY__UPDATE_ACTIVITIES_INFO__DEPTH", null);       
              JsonFilePersister.getInstance().putValue("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME", null);     
          }  
       
          JsonFilePersister.getInstance().putValue("KEY__UPDATE_ACTIVITIES_INFO__LAST_SESSION_ID", sessionId);
          
          // Used only while no saved depth is present. After the first numbered activity the
          // persisted value takes over.
          long depth = 1L;         
          for(int i = 0; i < activities.length(); i++) {            
              JSONObject activity = activities.getJSONObject(i);  
           
              JSONObject ext = null;            
              if(activity.has("ext")) {               
                  ext = activity.getJSONObject("ext");            
              }      
           
              // For example, in a new session with activities A, B and C, the depths become 1, 2
              // and 3, and the referers are none, A and B. The saved depth ends at 4 and the saved
              // page at C, so a later record of the same session goes on from depth 4.
              if(ext == null || !ext.has("depths")) {   
                  String prePageName = JsonFilePersister.getInstance().getString("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME");     
                  if(prePageName != null) {
                      activity.put("referer", prePageName);            
                  }
                  
                  Long savedDepth = JsonFilePersister.getInstance().getLong("KEY__UPDATE_ACTIVITIES_INFO__DEPTH");   
                  if(savedDepth != null) {
                      depth = savedDepth.longValue();           
                  }
                  
                  if(ext == null) {  
                      ext = new JSONObject();            
                      activity.put("ext", ext);   
                  } 
                  ext.put("depths", depth);    
                  
                  // Only an entry named by "activities" updates the saved page, so an entry
                  // without that name leaves the previous referer for the next activity.
                  if(activity.has("activities")) {              
                      String pageName = activity.getString("activities");        
                      JsonFilePersister.getInstance().putValue("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME", pageName);            
                  }           
                  depth++;
                  JsonFilePersister.getInstance().putValue("KEY__UPDATE_ACTIVITIES_INFO__DEPTH", Long.valueOf(depth));        
              }      
          }      
      }
}
