/*
 * Unpacks a zip stored as an Android raw resource into a directory, and offers a gzip helper.
 * unzipRawResource names a marker file after the resource and compares the MD5 sums of the
 * resource and that marker, stopping when they match. Otherwise it clears the directory, walks the
 * zip entries creating directories and streaming files out, and then writes the raw resource
 * itself as the marker for the next comparison.
 */
package speech;

import android.content.Context;
import android.util.Log;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
  /**
   * Reads the stream's current entry until it reports the end of that entry, overwriting any
   * existing file.
   */
  private static void extractEntry(ZipInputStream zip, File targetDir, String fileName) throws IOException
  {
    byte[] buffer = new byte[4096];
    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(targetDir, fileName)));

    try {
      int read = 0;
      while ((read = zip.read(buffer)) != -1) {
        bos.write(buffer, 0, read);
      }
    } finally {
      bos.close();
    }
  }

  private static void ensureDirectory(File root, String directoryPath)
  {
    File target = new File(root, directoryPath);
    if (!target.exists())
      target.mkdirs();
  }

  private static String getParentPath(String filePath)
  {
    // Zip entry names use '/', which equals File.separatorChar on Android: "a/b/c.bin" gives
    // "a/b", and a bare name gives null.
    int pathSeparatorIndex = filePath.lastIndexOf(File.separatorChar);
    return pathSeparatorIndex == -1 ? null : filePath.substring(0, pathSeparatorIndex);
  }

  /**
   * Steps back from the end in strides of separator's length and returns what follows the last
   * match; with "/" it yields the final path segment.
   */
  private static String stripPathPrefix(String path, String separator)
  {
    String result = path;

    // Example with "/": "app:raw/models" stops just after the slash and returns "models". With no
    // separator present the whole string is returned, and an empty separator returns path
    // unchanged.
    int cutPos = path.length();
    if (separator.length() != 0) {
      while ((!path.substring(0, cutPos).endsWith(separator)) && 
        (cutPos > 0))
        cutPos -= separator.length();
      result = path.substring(cutPos, path.length());
    }

    return result;
  }

  /**
   * Returns false when the copy stored next to the extracted files already matches the resource.
   */
  public static boolean unzipRawResource(Context context, int zipfileId, String targetPath) throws IOException
  {
	  String zipfileName = stripPathPrefix(context.getResources().getResourceName(zipfileId), "/");
      if (!targetPath.endsWith(System.getProperty("file.separator"))) {
          targetPath = targetPath + System.getProperty("file.separator");
      }
      // The marker is a full copy of the zip, so a matching MD5 means this exact resource was
      // already unpacked.
      if (new File(targetPath + zipfileName).exists()) {
          String zipMd5 = Md5Checksum.checksumStream(context.getResources().openRawResource(zipfileId));
          String fileMd5 = Md5Checksum.checksumFile(targetPath + zipfileName);
          Log.i("[SpeechSDK]ZipUtils", fileMd5+ " " + zipMd5);
          if (zipMd5.equals(fileMd5)) {
              return false;
          }
      }
    File target = new File(targetPath);
    // Deletes only the direct children; File.delete leaves non-empty subdirectories in place.
    if (target.exists()) {
      if (target.isDirectory()) {
        for (File f : target.listFiles())
          f.delete();
      }
    }
    else {
      target.mkdirs();
    }

    // A plain file at the target path is replaced with a directory.
    if (target.isFile()) {
      target.delete();
      target.mkdirs();
    }
    InputStream is = context.getResources().openRawResource(zipfileId);
    ZipInputStream zis = new ZipInputStream(is);

    ZipEntry ze = null;

    try {
      while ((ze = zis.getNextEntry()) != null) {
        String filename = ze.getName();
        if (ze.isDirectory()) {
          ensureDirectory(target, filename);
        } else {
          // Parents are created before writing because a zip need not list directory entries.
          String parent = getParentPath(filename);
          if (parent != null) {
            ensureDirectory(target, parent);
          }

          extractEntry(zis, target, filename);
        }
      }
    } finally {
      zis.close();
    }
    // Written after extraction, so an interrupted unpack leaves no marker (the old one was deleted
    // above) and is redone on the next call.
    File file = new File(targetPath + zipfileName);
    if (!file.exists()) {
      file.createNewFile();
    }
    FileOutputStream out = new FileOutputStream(file);
    byte[] buff = new byte[4096];
    InputStream in = context.getResources().openRawResource(zipfileId);
    try
    {
      int count;
      while ((count = in.read(buff)) > 0) {
        out.write(buff, 0, count);
      }
    } finally {
      in.close();
      out.close();
    }
    return true;
  }

  /**
   * Hex MD5 of a stream (closed after reading) or of a file.
   */
  static class Md5Checksum
  {
    static String checksumStream(InputStream in) throws IOException
    {
      try {
        return Hashing.md5().hashBytes(ByteStreams.toByteArray(in)).toString();
      } finally {
        in.close();
      }
    }

    static String checksumFile(String path) throws IOException
    {
      return Files.asByteSource(new File(path)).hash(Hashing.md5()).toString();
    }
  }

  /**
   * Closing before toByteArray writes the gzip trailer, so the later close in finally has nothing
   * left to do. Any failure is rethrown unchecked, without its cause.
   */
  public static byte[] gzipCompress(byte[] input)
  {
    GZIPOutputStream gzipOut = null;
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      gzipOut = new GZIPOutputStream(out);
      gzipOut.write(input);
      gzipOut.flush();
      gzipOut.close();
      return out.toByteArray();
    } catch (Exception ex) {
      throw new RuntimeException("Gzip Exception!");
    } finally {
      if (null != gzipOut)
        try {
          gzipOut.close();
        } catch (Exception e) {
        }
    }
  }
}
