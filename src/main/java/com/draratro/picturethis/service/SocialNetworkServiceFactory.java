/*
 * Builds a SocialNetworkService for one network, passing the host fragment and listener to the
 * chosen implementation, so callers only ever hold the interface.
 */
package com.draratro.picturethis.service;

import android.support.v4.app.Fragment;

/**
 * Factory to create social network service.
 */

public class SocialNetworkServiceFactory {

    public static SocialNetworkService createFacebookService(Fragment fragment, SocialNetworkServiceListener listener) {
        return new FaceBookService(fragment, listener);
    }

    public static SocialNetworkService createTwitterService(Fragment fragment, SocialNetworkServiceListener listener) {
        return new TwitterService(fragment, listener);
    }

}
