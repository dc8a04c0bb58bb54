/*
 * Action that asks the callback to start a camera capture and then dismisses the dialog it was
 * chosen from.
 */
package com.draratro.picturethis.action;

import android.support.v4.app.Fragment;

import com.draratro.picturethis.view.fragment.AddImageDialogFragment;

import java.lang.ref.WeakReference;

public class TakePhotoAction implements Action {
    private final WeakReference<Fragment> fragmentWeakReference;
    private AddImageDialogFragment.Callback callback;

    public TakePhotoAction(Fragment fragment, AddImageDialogFragment.Callback callback){
        fragmentWeakReference = new WeakReference<Fragment>(fragment);
        this.callback = callback;
    }

    @Override
    public void perform() {
        // The fragment is held weakly, so the action does not keep it alive, and it is cast to
        // AddImageDialogFragment, so only that type may be passed in.
        callback.onTakePhoto();
        ((AddImageDialogFragment)fragmentWeakReference.get()).dismiss();
    }
}
