/*
 * Treats a file as a list of byte lines and records each line's start and end offsets when it
 * loads, so lines can be read by index without scanning again. appendLine, replaceLastLine and
 * deleteFirstLine change the file and then close it, which clears the index; reload must run
 * before the next read or write, or those calls return empty arrays or false. The file is opened
 * in "rws" mode, so each write reaches storage synchronously.
 */
package com.qihoo.sdk.report.storage;

import android.util.Log;

import com.qihoo.sdk.report.QHStatAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class LineFile
{
  /**
   * A line longer than this many bytes is read back as an empty array.
   */
  private long maxLineBytes;
  /**
   * LineRange entries in file order, filled by reload and cleared by close.
   */
  private List lines;
  private RandomAccessFile file;
  private String path;
  /**
   * True only between a successful reload and the next close, and every read and write checks it
   * first.
   */
  private boolean ready;
  
  public LineFile(String path)
  {
    this.maxLineBytes = 20480L;
    this.lines = new ArrayList(64);
    this.path = "";
    this.file = null;
    this.ready = false;
    this.path = path;
    reload();
  }
  
  /**
   * Closes any open handle first, so calling this again does not keep an old handle or add
   * duplicate ranges. Missing parent folders and the file itself are created before the scan.
   */
  public final void reload()
  {
    CommonUtil.logDebug("LineFile", "reload");
    close();
    try
    {
      File localFile = new File(this.path);
      if (!localFile.getParentFile().exists()) {
        localFile.getParentFile().mkdirs();
      }
      if (!localFile.exists())
      {
        CommonUtil.logDebug("LineFile", "开始创建文件" + this.path);
        try
        {
          localFile.createNewFile();
          CommonUtil.logDebug("LineFile", "文件" + this.path + "创建成功");
        }
        catch (Throwable localThrowable)
        {
          CommonUtil.logError("LineFile", "", localThrowable);
        }
      }
      this.file = new RandomAccessFile(this.path, "rws");
      long lineStart = this.file.getFilePointer();
      boolean lineOpen = true;
      for (;;)
      {
        int i = this.file.read();
        if (i == -1)
        {
          // End of file always closes one more range, even for an empty file: an empty file gives
          // (0,0), and "a\nb\n" gives (0,1), (2,3) and an empty (4,4).
          this.lines.add(new LineRange(lineStart, this.file.getFilePointer()));
          this.ready = true;
          return;
        }
        // a line ends at its first CR or LF; the next line starts after the LF
        if (((i == 10) || (i == 13)) && (lineOpen))
        {
          // The end offset leaves out the terminator. With "ab\r\n" the range is (0,2): the CR
          // closes the line, and lineOpen stops the LF from closing it a second time.
          this.lines.add(new LineRange(lineStart, this.file.getFilePointer() - 1L));
          lineOpen = false;
        }
        if (i == 10)
        {
          lineStart = this.file.getFilePointer();
          lineOpen = true;
        }
      }
    }
    catch (Throwable localThrowable1)
    {
      this.ready = false;
      CommonUtil.logError("LineFile", "", localThrowable1);
    }
  }
  
  public final int getLineCount()
  {
    int i = 0;
    try
    {
      if (!this.ready)
      {
        if (QHStatAgent.isLoggingEnabled()) {
          Log.w("LineFile", "isReady=false");
        }
      }
      else if (this.file.length() != 0L)
      {
        // An empty file reports 0 even though reload stored one empty range; in any other file the
        // count includes a trailing empty range after a final LF.
        i = this.lines.size();
      }
    }
    catch (Throwable localThrowable)
    {
      CommonUtil.logError("LineFile", "", localThrowable);
    }
    return i;
  }
  
  public final byte[] readLine(int index)
  {
    try
    {
      if (!this.ready)
      {
        if (QHStatAgent.isLoggingEnabled()) {
          Log.w("LineFile", "isReady=false");
        }
        return new byte[0];
      }
      LineRange range = (LineRange)this.lines.get(index);
      long start = range.start;
      // Length is end minus start, so the returned bytes never include the CR or LF.
      int length = (int)(range.end - start);
      if (length > this.maxLineBytes) {
        return new byte[0];
      }
      byte[] line = new byte[length];
      this.file.seek(start);
      this.file.read(line, 0, length);
      return line;
    }
    catch (Throwable localThrowable)
    {
      CommonUtil.logError("LineFile", "", localThrowable);
      return new byte[0];
    }
  }
  
  public final byte[] readLastLine()
  {
    // With no lines index 0 is used, which for an empty file reads the (0,0) range and returns an
    // empty array.
    int i = getLineCount() - 1;
    if (i < 0) {
      i = 0;
    }
    return readLine(i);
  }
  
  public final synchronized boolean replaceLastLine(byte[] line)
  {
    try
    {
      if (!this.ready)
      {
        if (QHStatAgent.isLoggingEnabled()) {
          Log.w("LineFile", "isReady=false");
        }
        return false;
      }
      int i = getLineCount() - 1;
      if (i < 0) {
        i = 0;
      }
      long lastStart = ((LineRange)this.lines.get(i)).start;
      // Truncating at the start of the last line keeps the LF before it, so the new bytes take the
      // last line's place without another separator being written.
      this.file.setLength(lastStart);
      this.file.seek(lastStart);
      this.file.write(line);
      close();
      return true;
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  public final synchronized boolean appendLine(byte[] line)
  {
    try
    {
      CommonUtil.logDebug("LineFile", "appenLine");
      if (!this.ready)
      {
        if (QHStatAgent.isLoggingEnabled()) {
          Log.w("LineFile", "isReady=false");
        }
        return false;
      }
      // An LF goes in before the new line only when the file already has content, so a file built
      // this way never starts with a separator and never ends with one.
      this.file.seek(this.file.length());
      if (this.file.length() > 0L) {
        this.file.write(10);
      }
      this.file.write(line);
      close();
      return true;
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  public final synchronized boolean deleteFirstLine()
  {
    CommonUtil.logDebug("LineFile", "deleteLine: count: 1");
    if (!this.ready)
    {
      if (QHStatAgent.isLoggingEnabled()) {
        Log.w("LineFile", "isReady=false");
      }
      return false;
    }
    // With one line or fewer the whole file is deleted instead of being rewritten.
    if (1 >= this.lines.size())
    {
      close();
      FileStore.deleteFile(new File(this.path));
      return true;
    }
    long secondLineStart = ((LineRange)this.lines.get(1)).start;
    String tmpPath = this.path + ".tmp";
    File tmpFile = new File(tmpPath);
    if (tmpFile.exists()) {
      FileStore.deleteFile(tmpFile);
    }
    OutputStream localOutputStream = null;
    try
    {
      // copy everything after the first line into a temporary file, then swap it in
      tmpFile.createNewFile();
      localOutputStream = new FileOutputStream(tmpFile, true);
      byte[] buffer = new byte[1024];
      this.file.seek(secondLineStart);
      for (;;)
      {
        int count = this.file.read(buffer);
        if (count == -1) {
          break;
        }
        localOutputStream.write(buffer, 0, count);
      }
      File targetFile = new File(this.path);
      // The original is deleted before the temporary file is renamed onto its path; if that
      // deletion fails, false is returned and the ".tmp" copy stays on disk.
      if (!FileStore.deleteFile(targetFile)) {
        return false;
      }
      tmpFile.renameTo(targetFile);
      return true;
    }
    catch (Throwable localThrowable)
    {
      CommonUtil.logError("LineFile", "", localThrowable);
      return false;
    }
    finally
    {
      try
      {
        // close runs on every exit, so the object needs reload afterwards whether or not the
        // delete succeeded.
        close();
        if (localOutputStream != null) {
          localOutputStream.close();
        }
      }
      catch (Throwable localThrowable2)
      {
        CommonUtil.logError("LineFile", "", localThrowable2);
      }
    }
  }
  
  /**
   * Also clears the index and ready, so after this every method except reload reports not ready.
   */
  public final void close()
  {
    try
    {
      if (this.file != null)
      {
        this.file.close();
        this.file = null;
      }
      this.lines.clear();
    }
    catch (Throwable localThrowable)
    {
      CommonUtil.logError("LineFile", "", localThrowable);
    }
    this.ready = false;
  }
  
  @Override
  protected final void finalize()
  {
    try
    {
      super.finalize();
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T
  {
    throw (T)paramThrowable;
  }
  
  /**
   * Byte range of one line: start is its first byte and end is the offset just past its last
   * content byte.
   */
  final class LineRange
  {
    public long start;
    public long end;
    
    public LineRange(long start, long end)
    {
      this.start = start;
      this.end = end;
    }
  }
}
