/*
 * Static helpers for the native side: asset text, config values, PNG bytes from a bitmap and
 * transaction ids.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class Helper {

    /**
     * Called with a result code; what it returns is up to the caller.
     */
    public interface Callback {
        boolean execute(int code);
    }

    /**
     * Reads an asset file as UTF-8 text; returns "" when it can't be read.
     */
    public static String readString(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // two 4096-byte reads still decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Read failures, including a missing asset, only print a stack trace, so callers can't
            // tell them from an empty file.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A value of assets/config.json, "" when the key is missing.
     */
    public static String getString(String key) {
        return SimpleConfigParser.getInstance().getConfigValue(key);
    }

    /**
     * The bitmap as PNG bytes, as WeChat takes for a thumbnail; the bitmap is recycled when asked.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            // Recycling comes after compress, once the pixels are already in out, and leaves bmp
            // unusable for the caller.
            bmp.recycle();
        }
        return out.toByteArray();
    }

    /**
     * A transaction id unique to each request, starting with its type.
     */
    public static String buildTransaction(String type) {
        // No separator is added: type "img" gives "img" followed directly by the 36-character UUID
        // text.
        return type + UUID.randomUUID().toString();
    }
}
