package speech;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns text into a lowercase hexadecimal SHA-1 digest, two characters per digest byte, so a
 * 20-byte digest gives 40 characters.
 */
public class Sha1Util
{
  private static String toHexString(byte[] input)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < input.length; i++) {
      // high nibble first, then low nibble
      for (int j = input[i] >>> 4 & 0xF, half = 0; ; j = input[i] & 0xF) {
        if ((j >= 0) && (j <= 9)) {
          sb.append((char)(j + 48));
        } else {
          sb.append((char)(j - 10 + 97));
        }
        if (half++ >= 1) break;
      }
    }
    return sb.toString();
  }

  public static String sha1Hex(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    // Each character becomes one ISO-8859-1 byte; a character outside the basic plane becomes one
    // byte for its two chars.
    digest.update(input.getBytes("iso-8859-1"));
    return toHexString(digest.digest());
  }
}
