package com.selbedor.voicestart_free;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Icons are kept in the database as Base64 text of a PNG. Entries without an icon hold null or an
 * empty string, and give no bitmap back.
 */
public class ConvertImage {

    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect and the icon decodes back
        // unchanged.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static Bitmap fromBase64(String ikon) {
        if (ikon == null || ikon.length() == 0) {
            return null;
        }
        byte[] b = Base64.decode(ikon, Base64.DEFAULT);
        // Gives null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
