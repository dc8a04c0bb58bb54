package com.draratro.picturethis.service;

/**
 * Callback methods to handle a callback events.
 */

public interface SocialNetworkServiceListener {
    /**
     * user has been successfully logged in.
     */
    void onLoginSuccess();

    /**
     * Login has failed.
     * @param message message.
     */
    void onLoginFailed(String message);

    /**
     * Message has been successfully posted.
     */
    void onPostSuccess();

    /**
     * Failed to post message.
     *
     * @param message message.
     */
    void postFailed(String message);
}
