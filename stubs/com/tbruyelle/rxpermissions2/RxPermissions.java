/*
 * Replacement for RxPermissions (com.tbruyelle.rxpermissions2, not served here): asks for runtime
 * permissions through a headless fragment and emits whether all of them were granted.
 */
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissionsFragment";
    private final Context context;
    private final FragmentManager fragmentManager;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this(activity, activity.getSupportFragmentManager());
    }

    public RxPermissions(@NonNull Fragment fragment) {
        this(fragment.requireContext(), fragment.getChildFragmentManager());
    }

    private RxPermissions(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            boolean all = true;
            for (String p : permissions) all &= isGranted(p);
            // With no permissions given, the loop leaves all true and this emits true;
            // RxPermissions itself throws IllegalArgumentException for an empty request.
            if (all) return Observable.just(true);
            RequestFragment fragment = (RequestFragment) fragmentManager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RequestFragment();
                fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
            }
            PublishSubject<Boolean> result = PublishSubject.create();
            // A second request before the answer replaces this subject, so the first never emits;
            // RxPermissions keeps a subject per permission.
            fragment.result = result;
            fragment.requestPermissions(permissions, 42);
            return result.take(1);
        });
    }

    public static class RequestFragment extends Fragment {
        PublishSubject<Boolean> result;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            boolean all = grantResults.length > 0;
            for (int r : grantResults) all &= r == PackageManager.PERMISSION_GRANTED;
            if (result != null) result.onNext(all);
        }
    }
}
