/*
 * Keeps a process-wide folder of cached files named "files" under the application cache path,
 * created on first use. getInstance builds the single instance lazily. saveBytes writes a file
 * once and afterwards only refreshes its modification time. That time is what clearExpired
 * measures against its three-day limit. The open methods return raw input streams that the caller
 * must close, or null.
 */
package app.account;

import android.content.Context;

import util.Logger;

import com.meta.chat.app.MsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCache
{
  Context context;

  private File cacheDir;
  /**
   * Three days in milliseconds: 86400 × 1000 × 3 = 259,200,000, computed in long arithmetic.
   */
  private static final long MAX_AGE_MILLIS = 86400L * 1000L * 3;
  private static FileCache instance;

  /**
   * Synchronized so that concurrent first calls build one instance. The context of the first call
   * is kept, and later contexts are ignored.
   */
  public synchronized static FileCache getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new FileCache(context);
    }

    return instance;
  }

  private FileCache(Context context)
  {
    this.context = context;

    // 找一个用来缓存文件的路径
    String sdPath = MsApplication.getCachePath();

    File file = new File(sdPath);

    cacheDir = new File(file, "files");
    if (!cacheDir.exists()) cacheDir.mkdirs();
  }

  /**
   * Write-once: an existing file under filePath keeps its content even when bytes differ.
   * Subfolders in filePath must already exist, since createNewFile fails otherwise, and any
   * IOException is only logged.
   */
  public void saveBytes(final byte[] bytes, String filePath)
  {
    final File file = new File(getCacheDir(), filePath);

    if (!file.exists())
    {
      try
      {
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
          fos.write(bytes);
        }
        finally
        {
          fos.close();
        }
      }
      catch (IOException e)
      {
        Logger.error("xx", e.toString());
      }
    }
    else
    {
      // Touching the file marks it as recently used, so clearExpired keeps it.
      file.setLastModified(System.currentTimeMillis());
    }
  }

  /**
   * Returns null when either argument is null or the file can't be opened.
   */
  public InputStream openStream(File parentPath, String filePath)
  {
    if (parentPath == null || filePath == null) return null;

    InputStream is = null;

    try
    {
      File file = new File(parentPath, filePath);
      is = new FileInputStream(file);
    }
    catch (FileNotFoundException e)
    {
    }

    return is;
  }

  public InputStream openStreamByPath(String path, String fileName)
  {
    if (path == null || fileName == null) return null;

    try
    {
      File file = new File(path, fileName);
      return new FileInputStream(file);
    }
    catch (Exception e)
    {
    }

    return null;
  }

  public File getCacheDir()
  {
    return cacheDir;
  }

  public String getCachePath()
  {
    return cacheDir.getAbsolutePath();
  }

  /**
   * dir must be an existing directory, because listFiles returns null otherwise and the loop would
   * throw.
   */
  public void visitSubdirectories(File dir)
  {
    for (File f : dir.listFiles())
    {
      if (f.isDirectory())
      {
        visitSubdirectories(f);
      }
    }
  }

  /**
   * Runs on a new thread and returns at once. Only direct children of the cache folder are
   * checked, and File.delete removes a directory only when it is empty.
   */
  public void clearExpired()
  {
    new Thread() {
      public void run()
      {
        for (File f : getCacheDir().listFiles())
        {
          if (System.currentTimeMillis() - f.lastModified() > MAX_AGE_MILLIS)
          {
            f.delete();
          }
        }
      }
    }.start();
  }
}
