/*
 * Carries out Twitter sign-in and photo posting behind SocialNetworkService, using twitter4j.
 * Sign-in runs in two steps: login() fetches an OAuth request token on a worker thread and opens
 * TwitterActivity at its authentication URL, then handleResult() takes the returned verifier and,
 * on another worker thread, trades it for an access token, looks up the user and stores the
 * session in PictureThisPreferences. The client and request token from the first step sit in
 * static fields that the second step reads, so the second step depends on the first having run in
 * this process. post() ignores those fields and builds a client from the stored token and secret
 * inside an AsyncTask. Outcomes reach the SocialNetworkServiceListener.
 */
package com.draratro.picturethis.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.draratro.picturethis.R;
import com.draratro.picturethis.preferences.PictureThisPreferences;
import com.draratro.picturethis.view.TwitterActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Implementation of the {@link SocialNetworkService} interface for the Twitter. Contains all needed
 * functionality to login and post message via Twitter.
 *
 */
class TwitterService implements SocialNetworkService {


    /**
     * Request code for the sign-in screen; handleResult acts only on results carrying this code.
     */
    private static final int WEBVIEW_TWITTER_REQUEST_CODE = 100;
    /**
     * Held softly and read with get() at each use; the fragment supplies resources, the Activity
     * context and startActivityForResult.
     */
    private SoftReference<Fragment> fragmentReference;
    private SocialNetworkServiceListener listener;
    /**
     * Static, so all instances share one client and request token: login() overwrites both and
     * saveInfo reads them.
     */
    private static RequestToken requestToken;
    private static Twitter twitter;
    private String consumerKey;
    private String consumerSecret;
    /**
     * Holds the name of the intent extra that carries the verifier, read from a string resource,
     * not the verifier itself.
     */
    private String oAuthVerifier;

    /**
     * initTwitterConfigs reads the fragment's string resources, so the fragment must be attached
     * when the service is built.
     */
    public TwitterService(Fragment fragment, SocialNetworkServiceListener listener) {
        this.fragmentReference = new SoftReference<>(fragment);
        this.listener = listener;
        initTwitterConfigs();
    }

    @Override
    public void login() {
        final Fragment fragment = fragmentReference.get();
        // When the flag says logged in, login() does nothing and calls no listener method.
        boolean isLoggedIn = PictureThisPreferences.isTwitterLogged(fragment.getActivity());
        if (!isLoggedIn) {
            // Only the consumer key and secret are set; user tokens do not exist yet at this step.
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(consumerKey);
            builder.setOAuthConsumerSecret(consumerSecret);
            Configuration configuration = builder.build();
            TwitterFactory factory = new TwitterFactory(configuration);
            twitter = factory.getInstance();
            // The request-token call is network I/O, so it runs on a plain thread instead of the
            // caller's thread.
            Thread thread = new Thread() {
                @Override
                public void run() {

                    try {
                        requestToken = twitter.getOAuthRequestToken();
                        // The user can leave the screen while the token is fetched; the sign-in
                        // page then stays closed.
                        if (!fragment.isAdded()) {
                            return;
                        }
                        Intent intent = new Intent(fragment.getActivity(), TwitterActivity.class);
                        intent.putExtra(TwitterActivity.EXTRA_URL,
                                requestToken.getAuthenticationURL());
                        // Started from the fragment, so the result comes back to that fragment
                        // with code 100; it must reach handleResult for sign-in to finish.
                        fragment.startActivityForResult(intent, WEBVIEW_TWITTER_REQUEST_CODE);
                    } catch (TwitterException e) {
                        // An exception with a null message is only printed; no failure callback
                        // fires for it.
                        if (e.getMessage() != null)
                            listener.onLoginFailed(e.getMessage());
                        e.printStackTrace();
                    }

                }
            };
            thread.start();

        }
    }

    /**
     * Runs after the sign-in screen returned RESULT_OK; reads the verifier from the extras under
     * the resource-defined key, then hands the network work to a thread.
     */
    private void saveInfo(Intent data) {
        final String verifier = data.getExtras().getString(
                oAuthVerifier);
        // Read here, since the user can leave the screen before the worker thread is done.
        final Activity activity = fragmentReference.get().getActivity();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Uses the static client and request token set by login(); both must come from
                    // the same sign-in round.
                    AccessToken accessToken = twitter.getOAuthAccessToken(
                            requestToken, verifier);
                    // Success is reported only once the user lookup has stored the tokens; a failed
                    // lookup calls onLoginFailed instead. Both callbacks run on this worker thread.
                    if (saveTwitterInfo(activity, accessToken)) {
                        listener.onLoginSuccess();
                    }

                } catch (Exception e) {
                    // Catches any Exception from the token exchange; as in login(), a null message
                    // means no callback and no log line.
                    if (e.getMessage() != null) {
                        listener.onLoginFailed(e.getMessage());
                        Log.e("Twitter Login Failed", e.getMessage());
                    }
                }
            }
        };
        thread.start();
    }


    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // A cancelled sign-in or another request code is dropped without any listener call.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == WEBVIEW_TWITTER_REQUEST_CODE) {
                saveInfo(data);
            }
        }
    }

    /**
     * Runs on saveInfo's worker thread; showUser is a further network call. Token, secret, flag
     * and name are written only after the lookup succeeds. On failure only the flag is written, as
     * false. Returns whether the lookup succeeded.
     */
    private boolean saveTwitterInfo(Activity activity, AccessToken accessToken) {
        // The access token already carries the numeric user id, so the name lookup needs no other
        // input.
        long userID = accessToken.getUserId();
        try {
            User user = twitter.showUser(userID);
            String username = user.getName();
            PictureThisPreferences.saveTwitterKeyAuthToken(activity, accessToken.getToken());
            PictureThisPreferences.saveTwitterKeyAuthSecret(activity, accessToken.getTokenSecret());
            PictureThisPreferences.saveTwitterLoginState(activity, true);
            PictureThisPreferences.saveTwitterUsername(activity, username);
            return true;
        } catch (TwitterException e) {
            // Leaves isLogged() and the next login() seeing the user as signed out.
            PictureThisPreferences.saveTwitterLoginState(activity, false);
            listener.onLoginFailed("Unable to connect!");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isLogged() {
        // Reads only the stored flag; the token is not checked with the server.
        return PictureThisPreferences.isTwitterLogged(fragmentReference.get().getContext());
    }

    @Override
    public void post(Bitmap bitmap, String comment) {
        // Each call starts a new task; only the first bitmap given to execute is used.
        new UpdateTwitterStatus(comment).execute(bitmap);
    }

    class UpdateTwitterStatus extends
            AsyncTask<Bitmap, String, Void> {
        private String comment;
        /**
         * Set only after updateStatus returns; read later in onPostExecute on the main thread.
         */
        private boolean posted;
        /**
         * Read when the post starts: the user can leave the screen before the task runs.
         */
        private final Activity activity = fragmentReference.get().getActivity();

        UpdateTwitterStatus(String comment) {
            this.comment = comment;
        }

        protected Void doInBackground(Bitmap... args) {
            Bitmap image = args[0];
            try {
                // A separate client built from the stored access token and secret, so posting
                // works without login() having run in this process.
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(consumerKey);
                builder.setOAuthConsumerSecret(consumerSecret);
                String access_token = PictureThisPreferences
                        .getTwitterAuthToken(activity);
                String access_token_secret = PictureThisPreferences
                        .getTwitterAuthSecret(activity);
                AccessToken accessToken = new AccessToken(access_token,
                        access_token_secret);
                Twitter twitter = new TwitterFactory(builder.build())
                        .getInstance(accessToken);

                // The bitmap is compressed to JPEG at quality 95 in memory and sent as a stream,
                // so no temporary file is written.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                byte[] bitmapdata = bos.toByteArray();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapdata);
                StatusUpdate statusUpdate = new StatusUpdate(comment);
                // The uploaded file name is fixed; the comment becomes the status text.
                statusUpdate.setMedia("picturethis.jpg", inputStream);
                twitter4j.Status response = twitter.updateStatus(statusUpdate);
                Log.d("Status", response.getText());
                posted = true;
            } catch (TwitterException e) {
                // Only TwitterException is caught; postFailed is called here on the background
                // thread, and posted stays false.
                if (e.getMessage() != null) {
                    listener.postFailed(e.getMessage());
                    Log.d("Failed to post!", e.getMessage());
                }
            }
            return null;
        }

        /**
         * Success is reported only for a status the server took; a failure went to postFailed.
         */
        protected void onPostExecute(Void result) {
            if (posted) {
                listener.onPostSuccess();
            }
        }

    }

    /**
     * Fills the fields that login() and post() build clients from; the constructor calls it before
     * anything else.
     */
    private void initTwitterConfigs() {
        Fragment fragment = fragmentReference.get();
        consumerKey = fragment.getString(R.string.twitter_consumer_key);
        consumerSecret = fragment.getString(R.string.twitter_consumer_secret);
        oAuthVerifier = fragment.getString(R.string.twitter_oauth_verifier);
    }


}
