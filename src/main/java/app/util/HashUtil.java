/*
 * Produces hex MD5 digests of strings and compact random UUID strings as static helpers on an
 * abstract class. Failure and empty input both yield an empty string rather than null or an
 * exception.
 */
package app.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public abstract class HashUtil
{
    public static String md5(String input)
    {
        // Null and "" both return here, so callers cannot tell an empty input from a missing one.
        if (TextUtils.isEmpty(input))
        {
            return "";
        }
        else
        {
            try
            {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                byte[] messageDigestBytes = messageDigest.digest(input.getBytes());

                StringBuilder hexString = new StringBuilder();

                for (byte digestByte : messageDigestBytes)
                {

                    // Masking with 0xFF lifts the signed byte to 0..255, so -1 becomes "ff" rather
                    // than "ffffffff"; a one-digit result such as "a" for 10 gets a leading zero,
                    // which keeps the digest at 32 lowercase hex characters.
                    String digestHexString = Integer.toHexString(0xFF & digestByte);

                    if (digestHexString.length() == 1)
                    {
                        digestHexString = "0" + digestHexString;
                    }

                    hexString.append(digestHexString);
                }

                return hexString.toString();

            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }

            return "";
        }
    }

    public static String randomUuid()
    {
        // Dropping the four hyphens leaves the 32 hex digits of a random UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
