/*
 * Shows an AlertDialog of three add-image choices. A tap passes this fragment, the tapped label
 * and the host listener to ActionResolver and performs the action it returns. Cancelling without a
 * choice calls onCancelled. The listener comes from onAttach and is cleared in onDetach.
 */
package com.draratro.picturethis.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.draratro.picturethis.R;
import com.draratro.picturethis.action.ActionResolver;

/**
 * Lists the ways to add an image; a tap performs the action that ActionResolver gives for the
 * tapped label. The host activity must implement Callback.
 */
public class AddImageDialogFragment extends DialogFragment {

    private Callback mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built again on each dialog creation, so the labels follow the current language; which
        // indexes this array, so the label text is what picks the action.
        final String[] labels = {getString(R.string.take_new_photo),
                getString(R.string.choose_from_camera), getString(R.string.choose_sony_photos)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_image)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The action is chosen by the label's text, not its position, and runs at
                        // once on the tap.
                        ActionResolver.resolveAction(AddImageDialogFragment.this, labels[which],
                                mListener).perform();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back presses and touches outside the dialog come here; tapping an item dismisses the
        // dialog without calling onCancel.
        mListener.onCancelled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            // Fails at attach time if the host can't receive the choices.
            mListener = (Callback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AddImageDialogFragment.Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface Callback {

        void onTakePhoto();

        void onChoosePhotoFromGallery();

        void onOpenSonyGallery();

        /**
         * Called when the dialog is cancelled without a choice.
         */
        void onCancelled();
    }
}
