/*
 * Starts by restoring a picture kept across re-creation, or else by opening the camera or album
 * picker; the picker's answer reaches onActivityResult, which passes a Uri to showPicture. decode
 * reads the picture in two passes, shrinking it by a power of two, then turns it upright with the
 * angle from rotation. Only after a successful decode is the Uri kept in source, which
 * onSaveInstanceState stores. saveCrop writes the cropped bitmap to a new cache file and
 * finishWithImage returns its path.
 */
package com.norterix.tracmo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.norterix.tracmo.R;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.photoCrop.CropImageView;
import com.norterix.tracmo.util.TracMoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks and crops a photo: "extra" 1 takes it with the camera, 2 picks it from the album. The
 * picture shows under a square frame (CropImageView) to move and zoom; the button saves the
 * framed square as a JPEG file, whose path goes back to the caller in the "image-path" extra.
 * Backing out of the camera, the album or this screen returns RESULT_CANCELED.
 */
public class ImageCropActivity extends LocaleBaseActivity {

    private static final String TAG = ImageCropActivity.class.getSimpleName();

    public static final String EXTRA_IMAGE_PATH = "image-path";

    /**
     * These codes double as the "extra" values; any value other than REQUEST_CAMERA opens the
     * album.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;
    /** The longest side a picture is decoded at. */
    private static final int MAX_SIDE = 2048;

    private CropImageView cropView;
    /** The picture being cropped, kept across re-creation. */
    private Uri source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.crop_photo);

        cropView = findViewById(R.id.crop_view);
        Button btn = findViewById(R.id.btn_bottom);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });

        // After re-creation the picker is not opened again. With no source saved, neither branch
        // runs: the screen waits for the pending picker result.
        if (savedInstanceState != null && savedInstanceState.getParcelable("source") != null) {
            showPicture((Uri) savedInstanceState.getParcelable("source"));
        } else if (savedInstanceState == null) {
            // A missing "extra" falls back to the album.
            pickPicture(getIntent().getIntExtra("extra", REQUEST_ALBUM));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("source", source);
    }

    /** The camera writes here (shared through the FileProvider's cache path). */
    private File cameraFile() {
        // The name is fixed, so each camera shot overwrites the last one.
        return new File(getCacheDir(), "camera.jpg");
    }

    private void pickPicture(int type) {
        Intent intent;
        if (type == REQUEST_CAMERA) {
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".provider", cameraFile());
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // These flags let the camera app write to, and read, the content Uri of the cache
            // file.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        try {
            // The request code is always REQUEST_CAMERA or REQUEST_ALBUM, the two cases
            // onActivityResult handles.
            startActivityForResult(intent, type == REQUEST_CAMERA ? REQUEST_CAMERA : REQUEST_ALBUM);
        } catch (ActivityNotFoundException e) {
            TracMoUtils.logError(TAG, e.toString());
            // No result is set, so the caller gets RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from either picker closes this screen as well.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            // The picture is read from the file passed as EXTRA_OUTPUT, because the camera's reply
            // may carry no data Uri.
            showPicture(Uri.fromFile(cameraFile()));
        } else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            showPicture(data.getData());
        } else {
            finish();
        }
    }

    private void showPicture(Uri uri) {
        Bitmap bitmap = decode(uri);
        if (bitmap == null) {
            // The screen stays open and source keeps its earlier value.
            UiUtils.showMessage(this, 0, R.string.caution_c_internal_error);
            return;
        }
        source = uri;
        cropView.setImageBitmap(bitmap);
    }

    /** Decodes the picture at most MAX_SIDE on its longest side, turned upright by its EXIF tag. */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the width and height, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            // Example: 4000×3000 gives 4000 > 2048, so sample becomes 2, and 2000 ≤ 2048 stops the
            // loop. The picture then decodes at about 2000×1500. If the bounds could not be read,
            // they are negative, so sample stays 1.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            // A fresh Options clears inJustDecodeBounds, so the second pass decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            // The stream is opened again because the first pass consumed it.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;
            int degrees = rotation(uri);
            if (degrees == 0) return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // The rotation runs on the already-shrunk bitmap; the filter flag smooths the result.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException | SecurityException e) {
            TracMoUtils.logError(TAG, e.toString());
            return null;
        }
    }

    private int rotation(Uri uri) {
        try {
            ExifInterface exif;
            // A file Uri, such as the camera's, is read by path. A content Uri needs the
            // InputStream constructor, which exists only from Android N. Older versions treat such
            // a picture as upright.
            if ("file".equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    exif = new ExifInterface(in);
                }
            } else {
                return 0;
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Any failure while reading EXIF counts as no rotation.
            return 0;
        }
    }

    /** Writes the framed square to a JPEG file in the cache and hands its path back. */
    private void saveCrop() {
        Bitmap cropped = cropView.getCroppedBitmap();
        // With nothing to crop, the button does nothing and shows no message.
        if (cropped == null) return;
        // The millisecond timestamp gives each save its own file name.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            TracMoUtils.logError(TAG, e.toString());
            UiUtils.showMessage(this, 0, R.string.caution_c_internal_error);
            return;
        }
        finishWithImage(file.getPath());
    }

    /** Returns the cropped image's path to the caller and closes. */
    void finishWithImage(String path) {
        Intent data = new Intent();
        data.putExtra(EXTRA_IMAGE_PATH, path);
        setResult(RESULT_OK, data);
        finish();
    }
}
