package com.draratro.picturethis.service;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Contains the methods for the social network services.
 */

public interface SocialNetworkService {

    /**
     * Login user.
     */
    void login();

    /**
     * Handle result method.
     *
     * @param requestCode request code.
     * @param resultCode  result code to ensure if login process is successful.
     * @param data        intent data.
     */
    void handleResult(int requestCode, int resultCode, Intent data);

    /**
     * Check if the user is already logged.
     *
     * @return true if the user has already logged in, otherwise false.
     */
    boolean isLogged();

    /**
     * Post image on a social network.
     *
     * @param bitmap  image to be posted.
     * @param message message to be posted.
     */
    void post(Bitmap bitmap, String message);

}
