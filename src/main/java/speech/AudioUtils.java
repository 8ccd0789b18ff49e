/*
 * Helpers for 16-bit little-endian PCM audio: turning bytes into samples, computing an RMS level,
 * appending raw buffers to a file in the logger's directory, and turning a power reading into a
 * 0–60 level measured against a running baseline. updatePowerDb and setSmoothedPower share one
 * static baseline for all callers, so a reset through setSmoothedPower affects every later update.
 */
package speech;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioUtils
{
  /**
   * The smoothed value of the power.
   */
  private static float s_smoothedPowerDb = 75.0f;

  /**
   * Pairs bytes low byte first, so {0x34, 0x12} gives 0x1234; an odd trailing byte is dropped.
   */
  public static short[] bytesToShorts(byte[] input)
  {
    short[] out = new short[input.length / 2];
    for (int i = 0; i < out.length; i++)
    {
      out[i] = (short) ((input[i * 2] & 0xff) | ((input[i * 2 + 1] & 0xff) << 8));
    }
    return out;
  }

  /**
   * Appends, so repeated calls with the same name grow one file; encode and quality only shape the
   * file name, and the bytes are written as given. Failures are logged, not thrown.
   */
  public static void dumpAudio(byte[] rawAudio, String name, boolean encode, int quality, boolean force)
  {
      if (!Logger.isLoggable() && !force) {
          return;
      }
    try
    {
      String dir = Logger.logDir;
      if (!dir.endsWith(File.separator)) {
        dir = dir + File.separatorChar;
      }
      File dirPath = new File(dir);
      if (dirPath.exists() || dirPath.mkdirs())
      {
        String pathName = dir + name;
        if (encode) {
          pathName = pathName + "_q" + quality + ".speex";
        } else {
          pathName = pathName + ".pcm";
        }
        File filename = new File(pathName);
        if (!filename.exists()) {
          filename.createNewFile();
        }
        FileOutputStream out = new FileOutputStream(filename.getAbsoluteFile(), true);
        try {
          out.write(rawAudio);
        } finally {
          out.close();
        }

      }
    }
    catch (IOException ex)
    {
      Log.e("Audio Dump", "Exception", ex);
    }
  }

  public static void setSmoothedPower(float smoothedPower) {
    s_smoothedPowerDb = smoothedPower;
  }

  /**
   * The baseline rises slowly (0.1% weight) and falls fast (5%). From 75 with input 100 it becomes
   * 75.025, and the result is 10·log10(100/75.025) ≈ 1.25. Inputs below the baseline clamp to 0.
   */
  public static float updatePowerDb(float newPowerDb)
  {
    if (s_smoothedPowerDb < newPowerDb)
      s_smoothedPowerDb = 0.999F * s_smoothedPowerDb + 0.001F * newPowerDb;
    else {
      s_smoothedPowerDb = 0.95F * s_smoothedPowerDb + 0.05F * newPowerDb;
    }
    if ((s_smoothedPowerDb <= 0.0) || (newPowerDb / s_smoothedPowerDb <= 1e-6)) {
      return -120.0F;
    }

    return Math.min(Math.max(0.0F, 10.0F * (float)Math.log10(newPowerDb / s_smoothedPowerDb)), 60.0F);
  }

  /**
   * count is in bytes and holds count/2 samples; bytes {0x00, 0x01} give sample 256 and RMS 256. A
   * zero count is rejected before the division.
   */
  public static float computeRms(byte[] audioSamples, int offset, int count)
  {
    if (count == 0) {
      throw new IllegalArgumentException();
    }

    float rms = 0.0F;
    int curOffset = offset;
    while (curOffset < offset + count)
    {
      // little-endian signed 16-bit sample
      short val = 0;
      for (int i = 0; i < 2; i++) {
        val |= (audioSamples[(curOffset + i)] & 0xFF) << 8 * i;
      }

      curOffset += 2;
      rms += val * val;
    }

    return (float)Math.sqrt(rms / (count / 2));
  }
}
