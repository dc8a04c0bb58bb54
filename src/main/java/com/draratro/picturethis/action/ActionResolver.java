/*
 * Turns the label a user picked in the add-image dialog into the Action that carries it out, by
 * comparing it with the fragment's string resources.
 */
package com.draratro.picturethis.action;

import android.support.v4.app.Fragment;

import com.draratro.picturethis.R;
import com.draratro.picturethis.view.fragment.AddImageDialogFragment;

public class ActionResolver {


    /**
     * Labels must match a resource string exactly, case included; a null or unknown label returns
     * Action.NULL, so callers can call perform without a check.
     */
    public static Action resolveAction(Fragment fragment, String action,
                                       AddImageDialogFragment.Callback callback) {
        Action newAction = Action.NULL;

        if (fragment.getResources().getString(R.string.take_new_photo).equals(action)) {
            newAction = new TakePhotoAction(fragment, callback);
        } else if (fragment.getResources().getString(R.string.choose_from_camera).equals(action)) {
            newAction = new ChoosePhotoAction(fragment, callback);
        } else if (fragment.getResources().getString(R.string.choose_sony_photos).equals(action)) {
            newAction = new ChooseSonyPhotoAction(fragment, callback);
        }

        return newAction;
    }
}
