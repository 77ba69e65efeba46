/*
 * Replacement for RxImagePicker (com.mlsdev.rximagepicker, not served here): a headless fragment
 * starts the camera or the gallery and emits the chosen picture's Uri. A camera picture comes back as
 * the camera's bitmap, saved to a file in the cache folder.
 */
package com.mlsdev.rximagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxImagePicker {
    private static final String TAG = "RxImagePickerFragment";
    private final FragmentManager fragmentManager;

    private RxImagePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public static RxImagePicker with(FragmentManager fragmentManager) {
        return new RxImagePicker(fragmentManager);
    }

    public Observable<Uri> requestImage(Sources source) {
        return Observable.defer(() -> {
            PickFragment fragment = (PickFragment) fragmentManager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PickFragment();
                fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
            }
            PublishSubject<Uri> result = PublishSubject.create();
            fragment.result = result;
            // The camera intent carries no EXTRA_OUTPUT, so the picture is the camera's small
            // "data" bitmap, which is then saved as a JPEG; RxImagePicker passes an output Uri and
            // returns the full picture.
            Intent intent = source == Sources.CAMERA
                    ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            fragment.startActivityForResult(intent, source.ordinal() + 1);
            return result.take(1);
        });
    }

    public static class PickFragment extends Fragment {
        PublishSubject<Uri> result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            if (result == null) return;
            if (resultCode != Activity.RESULT_OK || data == null) {
                result.onComplete();
                return;
            }
            if (data.getData() != null) {
                result.onNext(data.getData());
                return;
            }
            Bitmap bitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
            if (bitmap == null) {
                result.onComplete();
                return;
            }
            File file = new File(requireContext().getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                result.onNext(Uri.fromFile(file));
            } catch (IOException e) {
                result.onError(e);
            }
        }
    }
}
