/*
 * First screen: one control opens the add-image dialog, and another asks the host to open the
 * tutorial. The host activity, set as the listener in onAttach, receives the tutorial tap. The
 * dialog's choices also go to the host activity, since that dialog takes its listener from the
 * activity it attaches to.
 */
package com.draratro.picturethis.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.picturethis.R;

/**
 * First screen: opens the add-image dialog or the tutorial. The host activity must implement
 * Callback.
 */
public class IntroFragment extends Fragment {

    private static final String ADD_IMAGE_DIALOG_TAG = "add_image_dialog";
    private Callback mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap shows a new dialog under the same tag through this fragment's manager.
                new AddImageDialogFragment().show(getFragmentManager(), ADD_IMAGE_DIALOG_TAG);
            }
        });
        view.findViewById(R.id.open_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on mListener, set while the fragment is attached.
                mListener.onOpenTutorial();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host lacks Callback.
        if (context instanceof Callback) {
            mListener = (Callback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IntroFragment.Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface Callback {

        /**
         * Called when the tutorial control is tapped.
         */
        void onOpenTutorial();
    }
}
