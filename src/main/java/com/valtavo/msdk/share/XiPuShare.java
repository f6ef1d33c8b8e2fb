/*
 * Shares images: each bitmap is written as a PNG into MediaStore's images and the Uris go to the
 * system share sheet.
 */
package com.valtavo.msdk.share;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class XiPuShare {

    public void shareImage(Context context, String title, List<Bitmap> bitmaps) throws IOException {
        ContentResolver cr = context.getContentResolver();
        ArrayList<Uri> uris = new ArrayList<>();
        for (Bitmap bitmap : bitmaps) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "share_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = cr.openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            uris.add(uri);
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra(Intent.EXTRA_TEXT, title);
        // sdkagent hands a base context, not an activity, so the chooser needs a task of its own.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
