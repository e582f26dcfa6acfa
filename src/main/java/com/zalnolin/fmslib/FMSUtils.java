package com.zalnolin.fmslib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.zalnolin.fmslib.net.webservice.FMSWebservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 *     Collection of generally useful utilities that don't necessarily have anything
 *     Android-specific about them.
 * </p>
 *
 */
public class FMSUtils {

    private static String hash(String input, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // Uses the platform default charset, so non-ASCII input can hash differently between
            // runtimes.
            digest.update(input.getBytes());
            byte[] digestBytes = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digestBytes) {
                // Masking with 0xff keeps negative bytes two hex digits, e.g. byte -1 becomes
                // "ff".
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
        return "";
    }

    private static String hash(InputStream inputStream, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            DigestInputStream digestInputStream = new DigestInputStream(inputStream, digest);
            byte[] buffer = new byte[1024];
            // The loop reads until end of stream, so short reads mid-way do not end hashing
            // early.
            while (digestInputStream.read(buffer, 0, buffer.length) != -1) {
                // Read...
            }
            byte[] digestBytes = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digestBytes) {
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Calculates the SHA1 hash for a string.
     *
     * @param input string to process
     * @return the hex value of the hash, or empty string if the NoSuchAlgorithmException occurs
     */
    public static String fmsSHA1Sum(String input) {
        return hash(input, "SHA-1");
    }

    /**
     * Calculates the SHA1 hash for an InputStream.
     *
     * @param inputStream stream to process
     * @return the hex value of the hash, or an empty string if the {@link NoSuchAlgorithmException} or
     * an {@link java.io.IOException} occurs
     */
    public static String fmsSHA1Sum(InputStream inputStream) {
        return hash(inputStream, "SHA-1");
    }

    /**
     * Calculates the MD5 hash for a string.
     *
     * @param input string to process
     * @return the hex value of the hash, or an empty string if the {@link NoSuchAlgorithmException}
     * occurs
     */
    public static String fmsMD5Sum(String input) {
        return hash(input, "MD5");
    }

    /**
     * Calculates the MD5 hash for an InputStream.
     *
     * @param inputStream stream to process
     * @return the hex value of the hash, or an empty string if the {@link NoSuchAlgorithmException} or
     * an {@link java.io.IOException} occurs
     */
    public static String fmsMD5Sum(InputStream inputStream) {
        return hash(inputStream, "MD5");
    }

    /**
     * Joins an array of string values with a given separator.
     * <p>
     * For example, if {@code strings} is `A`,`B`,`C` and `separator` is `-`, the returned string
     * would be `A-B-C`.
     *
     * @param strings array of strings
     * @param separator          string to insert between each value in the array
     * @return a String consisting of the concatenated values in the array, separated by the given
     * separator string, or an empty string if {@code strings} is empty or zero-length
     */
    public static String join(String[] strings, String separator) {
        StringBuilder joined = new StringBuilder();
        int numStrings = strings.length;
        if (numStrings > 0) {
            // Separator goes after every element but the last, so {"A"} gives "A" with no
            // separator; a null array throws.
            for (int i = 0; i < numStrings - 1; i++) {
                joined.append(strings[i]).append(separator);
            }
            joined.append(strings[numStrings - 1]);
        }
        return joined.toString();
    }

    /**
     * Creates a string from an input stream.
     *
     * @param inputStream the {@link InputStream} to process
     * @return the String produced from the input stream, or an empty string if an error occurs
     */
    public static String stringFromInputStream(InputStream inputStream) {
        String string = "";
        try {
            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            StringWriter writer = new StringWriter();
            char[] buffer = new char[1024];
            // Loop ends when read returns 0 or -1.
            for (int n; (n = reader.read(buffer)) > 0;) {
                writer.write(buffer, 0, n);
            }
            string = writer.toString();
        } catch (Exception e) {
            // Errors fall through to the empty result
        }
        return string;
    }

    /**
     * Creates a byte array from an input stream.
     *
     * @param inputStream the {@link InputStream} to process
     * @return the bytes read from the input stream, or null if an error occurs
     */
    public static byte[] byteArrayFromInputStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len;
            // Reads until -1 only; the stream is not closed here.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Retrieves the website protocol (i.e., http or https) for the webservice URL.
     *
     * @return Protocol for the webservice
     * @deprecated in favor of {@link FMSWebservice#FMSWebserviceProtocol()}
     */
    @Deprecated
    public static String fountainheadWebserviceProtocol() {
        return(FMSWebservice.FMSWebserviceProtocol());
    }

    /**
     * Retrieves the website hostname for the webservice.
     *
     * @return Hostname for the webservice base URL
     * @deprecated in favor of {@link FMSWebservice#FMSWebserviceHostname()}
     */
    @Deprecated
    public static String fountainheadWebserviceHostname() {
        return FMSWebservice.FMSWebserviceHostname();
    }

    /**
     * Produces a human-readable string for a byte count.
     *
     * @param bytes number of bytes to convert to a string
     * @param si    true to use SI units (i.e., powers of 1000), or false for binary (powers of 1024)
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit print raw, e.g. 999 with si gives "999 B".
        if (bytes < unit) return bytes + " B";
        // exp is the power of the unit, e.g. 1536 binary gives exp 1, so "2 KiB" after %.0f
        // rounding of 1.5.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Index exp-1 selects the prefix; past exabytes there is no letter, but a long cannot
        // reach that.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.0f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns whether the device is currently online.
     *
     * @return true if the device is currently online; false otherwise
     */
    public static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) FMSApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either the service or the active network can be null; both map to offline.
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null)
                return netInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public static void setImageWithStandardTint(ImageView imageView, int resourceId) {
        imageView.setImageResource(resourceId);
        imageView.setImageTintList(ColorStateList.valueOf(FMSApplication.getInstance().getResources().getColor(R.color.fmsTintColor)));
    }
    public static void setImageWithStandardTint(ImageView imageView, Drawable drawable) {
        imageView.setImageDrawable(drawable);
        imageView.setImageTintList(ColorStateList.valueOf(FMSApplication.getInstance().getResources().getColor(R.color.fmsTintColor)));
    }

    public static int webColor(String htmlColor) {
        // This method accepts 3x/4x and 6x/8x strings, but any 3x/4x value simply gets duplicated
        // to 6/8 digits. No support for 'html' color names or rgb/rgba specifications.

        final String pattern = "^#?[0-9a-fA-F]{3,8}$";
        if (htmlColor.matches(pattern)) {
            htmlColor = htmlColor.toLowerCase();
            if (htmlColor.charAt(0) == '#') {
                htmlColor = htmlColor.substring(1);
            }
            int len = htmlColor.length();
            if (len == 5 || len == 7) {
                return 0;
            }
            // Short forms double each digit, e.g. "f0a" becomes "ff00aa".
            if (len <= 4) {
                StringBuilder t = new StringBuilder();
                for (int i=0; i<len; i++) {
                    char c = htmlColor.charAt(i);
                    t.append(c); t.append(c);
                }
                htmlColor = t.toString();
                len *= 2;
            }
            // Starting at 0xFF makes 6-digit input opaque: "ff00aa" ends as 0xFFFF00AA; for 8
            // digits the extra bits are shifted past 32 and masked away, so "80ff0000" keeps alpha
            // 0x80.
            long result = 0xFF;
            for (int i=0; i<len; i++) {
                char c = htmlColor.charAt(i);
                int digitValue;
                if (c <= '9') {
                    digitValue = c - '0';
                } else {
                    // Input was lowercased above, so only 'a' to 'f' reach here.
                    c -= (char)'a';
                    digitValue = c + 10;
                }
                result <<= 4;
                result |= (char)digitValue;
            }
            return (int)(result & 0xFFFFFFFFL);
        }
        return 0;
    }

    // Draws the bitmap clipped to a rectangle with rounded corners.
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        final int color = 0xFF424242;
        final float ROUNDING = 12.0f;

        // Output is always ARGB_8888 so the corners outside the rounded shape can be transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent before drawing the mask.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, ROUNDING, ROUNDING, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, clipping the
        // bitmap to it; the mask colour itself does not show.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
