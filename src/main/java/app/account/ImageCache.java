/*
 * Stores and loads image files in an "images" folder under the application cache path, through one
 * lazily created instance. Drawables, raw bytes and bitmaps are written as files on first save.
 * Saving a name that already exists only refreshes its modification time. clearExpired later
 * deletes top-level entries untouched for more than three days. Bitmaps are decoded back with
 * BitmapFactory, and null is returned on failure.
 */
package app.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.meta.chat.app.MsApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache
{
  Context context;
  AnimationDrawable animation;

  private File imageDir;
  /**
   * 86400 × 1000 × 3 = 259,200,000 ms, which fits in int arithmetic before it is widened to long.
   */
  private static final long MAX_AGE_MILLIS = 86400 * 1000 * 3; // 3 day(s)
  private static ImageCache instance;

  /**
   * Synchronized so that concurrent first calls build one instance; later contexts are ignored.
   */
  public synchronized static ImageCache getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new ImageCache(context);
    }
    return instance;
  }

  private ImageCache(Context context)
  {
    this.context = context;

    // 找一个用来缓存图片的路径
    String dir = MsApplication.getCachePath();
    File file = new File(dir);

    imageDir = new File(file, "images");
    if (!imageDir.exists()) imageDir.mkdirs();
  }

  /**
   * The drawable is stored as PNG bytes, and only a BitmapDrawable can be converted (see
   * drawableToBytes); any other drawable is not stored.
   */
  public void saveDrawable(Drawable d, String filePath)
  {
    final File file = new File(getImageDir(), filePath);

    // An existing file is never rewritten; only its timestamp is touched.
    if (!file.exists())
    {
      byte[] bytes = drawableToBytes(d);
      if (bytes == null) return;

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
      }
    }
    else
    {
      file.setLastModified(System.currentTimeMillis());
    }
  }

  /**
   * Same write-once rule as saveDrawable, with IOException ignored. Subfolders in filePath must
   * already exist for createNewFile to succeed.
   */
  public void saveBytes(final byte[] bytes, String filePath)
  {
    final File file = new File(getImageDir(), filePath);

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
      }
    }
    else
    {
      file.setLastModified(System.currentTimeMillis());
    }
  }

  /**
   * Synchronized on the instance, so two threads saving bitmaps cannot interleave the existence
   * check and the write.
   */
  public synchronized void saveBitmap(Bitmap bitmap, String filePath)
  {
    final File file = new File(getImageDir(), filePath);

    // 确保父目录存在
    file.getParentFile().mkdirs();

    if (!file.exists())
    {
      try
      {
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 does not change the output. The stream is
        // flushed only when compress reports success.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
        {
          fos.flush();
        }
        fos.close();
      }
      catch (IOException e)
      {
      }
    }
    else
    {
      file.setLastModified(System.currentTimeMillis());
    }
  }

  /**
   * Any drawable that is not a BitmapDrawable throws ClassCastException in the cast, which is
   * caught and turned into null.
   */
  private byte[] drawableToBytes(Drawable drawable)
  {
    Bitmap bitmap = null;

    if (drawable == null) return null;

    try
    {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
      return baos.toByteArray();
    }
    catch (Exception e)
    {
    }

    return null;
  }

  /**
   * Decodes the whole file at its stored size. Returns null when the file is missing or decoding
   * throws, and after an exception it asks the runtime to collect garbage and run finalization.
   */
  public Bitmap loadSampledBitmap(File parentPath, String filePath, int reqWidth, int reqHeight)
  {
    try
    {
      File file = new File(parentPath, filePath);
      String path = file.getAbsolutePath();

      if (file.exists())
      {
        FileInputStream is = new FileInputStream(path);
        return BitmapFactory.decodeStream(is);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.gc();
      System.runFinalization();
    }

    return null;
  }

  /**
   * Gives null for null arguments, a missing file, or data that BitmapFactory cannot decode.
   */
  public Bitmap loadBitmapByPath(String path, String fileName)
  {
    if (path == null || fileName == null) return null;

    Bitmap bitmap = null;

    try
    {
      File file = new File(path, fileName);
      return BitmapFactory.decodeStream(new FileInputStream(file));
    }
    catch (Exception ex)
    {
    }

    return bitmap;
  }

  public File getImageDir()
  {
    return imageDir;
  }

  public String getImagePath()
  {
    return imageDir.getAbsolutePath();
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

  // 清除超过3天的缓存图片文件
  public void clearExpired()
  {
    // Runs on its own thread. A missing image folder makes listFiles return null; the resulting
    // exception is swallowed, and the call then does nothing.
    new Thread() {
      public void run()
      {
        try
        {
          for (File f : getImageDir().listFiles())
          {
            if (System.currentTimeMillis() - f.lastModified() > MAX_AGE_MILLIS)
            {
              f.delete();
            }
          }
        }
        catch (Exception e)
        {
          // no cache dir...
        }
      }
    }.start();
  }
}
