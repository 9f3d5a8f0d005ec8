// Stand-in for com.canhub.cropper (the served android-image-cropper lacks the CropImage API the app calls): crops and scales the image without a crop window and returns the file.
package com.canhub.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the source to the image less the padding ratio on each side, scales it down to fit inside
 * the requested size (when one is given), writes it as JPEG to the output Uri or to a new file in
 * the cache dir, and finishes with RESULT_OK and that Uri, or with
 * CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Bitmap cropped = crop(intent.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    intent.getIntExtra(CropImage.EXTRA_MAX_WIDTH, 0), intent.getIntExtra(CropImage.EXTRA_MAX_HEIGHT, 0),
                    intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0));
            Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            // A file is written directly, as ContentResolver.openInputStream reads one.
            try (OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output, "wt")) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, output));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, e));
        }
        finish();
    }

    private Bitmap crop(Uri source, int maxWidth, int maxHeight, float paddingRatio) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // Decode at the largest power-of-two reduction that still leaves the crop above the
        // requested size, then scale the rest exactly.
        int cropWidth = Math.round(options.outWidth * (1 - 2 * paddingRatio));
        int cropHeight = Math.round(options.outHeight * (1 - 2 * paddingRatio));
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0 && cropWidth / (options.inSampleSize * 2) >= maxWidth
                && cropHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + source);
        }
        int left = Math.round(bitmap.getWidth() * paddingRatio);
        int top = Math.round(bitmap.getHeight() * paddingRatio);
        int width = bitmap.getWidth() - 2 * left;
        int height = bitmap.getHeight() - 2 * top;
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(bitmap, left, top, width, height, matrix, true);
    }
}
