package com.norterix.tracmo.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Picks and crops a photo: "extra" 1 takes it with the camera, 2 picks it from the album. The
 * cropped file's path goes back to the caller in the "image-path" extra.
 */
public class ImageCropActivity extends LocaleBaseActivity {

    public static final String EXTRA_IMAGE_PATH = "image-path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Returns the cropped image's path to the caller and closes. */
    void finishWithImage(String path) {
        Intent data = new Intent();
        data.putExtra(EXTRA_IMAGE_PATH, path);
        setResult(RESULT_OK, data);
        finish();
    }
}
