/*
 * Action for picking a photo from the device gallery: perform only tells the callback, and unlike
 * the take-photo and gallery-fragment actions it does not dismiss the dialog.
 */
package com.draratro.picturethis.action;

import android.support.v4.app.Fragment;

import com.draratro.picturethis.view.fragment.AddImageDialogFragment;

import java.lang.ref.WeakReference;

class ChoosePhotoAction implements Action {

    private final WeakReference<Fragment> fragmentWeakReference;
    private AddImageDialogFragment.Callback callback;

    public ChoosePhotoAction(Fragment fragment, AddImageDialogFragment.Callback callback){
        this.callback = callback;
        fragmentWeakReference = new WeakReference<Fragment>(fragment);
    }

    @Override
    public void perform() {
        callback.onChoosePhotoFromGallery();
    }
}
