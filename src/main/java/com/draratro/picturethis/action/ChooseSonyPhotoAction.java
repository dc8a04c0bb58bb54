/*
 * Action that asks the callback to open the image gallery fragment and then closes the dialog it
 * was chosen from.
 */
package com.draratro.picturethis.action;

import android.support.v4.app.Fragment;

import com.draratro.picturethis.view.fragment.AddImageDialogFragment;

import java.lang.ref.WeakReference;

class ChooseSonyPhotoAction implements Action {
    private final WeakReference<Fragment> fragmentWeakReference;
    private AddImageDialogFragment.Callback callback;

    public ChooseSonyPhotoAction(Fragment addImageDialogFragment, AddImageDialogFragment.Callback callback){
        this.fragmentWeakReference = new WeakReference<Fragment>(addImageDialogFragment);
        this.callback = callback;
    }

    @Override
    public void perform() {
        // The callback runs before the dismiss; the weak reference must still hold an
        // AddImageDialogFragment at that point, or the cast or the call fails.
        callback.onOpenSonyGallery();
        ((AddImageDialogFragment)fragmentWeakReference.get()).dismiss();
    }
}
