/*
 * Logs in to Facebook with the permission to publish and uploads photos, reporting each outcome to
 * the listener. The constructor sets up the SDK and registers a login callback on a
 * CallbackManager. The host must pass its activity results to handleResult, or the login outcome
 * never arrives. post uses whatever access token is current, so callers log in and check isLogged
 * first.
 */
package com.draratro.picturethis.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.ref.SoftReference;
import java.util.Collections;

/**
 * Implementation of the {@link SocialNetworkService} interface for Facebook, on the Facebook SDK:
 * login with the permission to publish, then photo posts to me/photos.
 */
class FaceBookService implements SocialNetworkService {

    /**
     * The only permission login asks for.
     */
    private static final String PUBLISH_PERMISSION = "publish_actions";
    /**
     * Held softly, so login reads the fragment back at call time.
     */
    private final SoftReference<Fragment> fragmentReference;
    private final SocialNetworkServiceListener listener;
    private final CallbackManager callbackManager;

    /**
     * The fragment must be attached: the SDK is set up with its application context.
     */
    public FaceBookService(Fragment fragment, final SocialNetworkServiceListener listener) {
        this.fragmentReference = new SoftReference<>(fragment);
        this.listener = listener;
        FacebookSdk.sdkInitialize(fragment.getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton and fires only when its result
        // is fed through callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                listener.onLoginSuccess();
            }

            @Override
            public void onCancel() {
                // A cancelled login is reported as a failure with a fixed message.
                listener.onLoginFailed("Login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                listener.onLoginFailed(error.getMessage());
            }
        });
    }

    /**
     * Opens the SDK's login unless a valid token is already there.
     */
    @Override
    public void login() {
        if (!isLogged()) {
            // The SDK's login screen reports back through the host's onActivityResult, which must
            // reach handleResult.
            LoginManager.getInstance().logInWithPublishPermissions(fragmentReference.get(),
                    Collections.singletonList(PUBLISH_PERMISSION));
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Takes the host's onActivityResult arguments unchanged so the CallbackManager can match
        // its request.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isLogged() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as logged out; it is not refreshed here.
        return accessToken != null && !accessToken.isExpired();
    }

    @Override
    public void post(Bitmap bitmap, String message) {
        // Uploads to the user's photos with message as the caption, sending no extra parameters,
        // and returns at once.
        GraphRequest.newUploadPhotoRequest(AccessToken.getCurrentAccessToken(), "me/photos", bitmap,
                message, null, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        // Any request error goes to postFailed with its message; otherwise the
                        // upload counts as done.
                        if (error != null) {
                            listener.postFailed(error.getErrorMessage());
                        } else {
                            listener.onPostSuccess();
                        }
                    }
                }).executeAsync();
    }
}
