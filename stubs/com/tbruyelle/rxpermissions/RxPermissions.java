/*
 * Small replacement for the RxPermissions library (no registry serves it), on rxjava 1. The
 * activity does not forward permission results, so a headless fragment asks and takes the answer.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {
    public static final String TAG = "RxPermissions";
    private final Activity mActivity;

    private RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions((Activity) context);
    }

    /** Emits true when all are granted: at once if they already are, else when the user answers. */
    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= mActivity.checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return Observable.just(true);
        }
        PermissionFragment fragment = new PermissionFragment();
        mActivity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(permissions, 1);
        return fragment.mAnswer;
    }

    public static class PermissionFragment extends Fragment {
        final PublishSubject<Boolean> mAnswer = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            mAnswer.onNext(granted);
            mAnswer.onCompleted();
        }
    }
}
