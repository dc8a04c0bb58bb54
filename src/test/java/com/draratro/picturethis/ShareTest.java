/*
 * Robolectric tests of the share screen: saving to the phone and posting to Twitter and Facebook,
 * including sign-in, refusals and leaving mid-post. Before each test, local Twitter and Facebook
 * servers start, the Facebook SDK is pointed at the latter, and the activity jumps straight to the
 * share screen with a fresh photo; after each test both servers close. Sign-in runs as on a phone:
 * the share screen starts a sign-in activity for a result, and the test builds that activity and
 * follows the server's redirect into its web view client. The finished activity's result then goes
 * back to BaseActivity.
 */
package com.draratro.picturethis;

import static com.draratro.picturethis.Screens.await;
import static com.draratro.picturethis.Screens.current;
import static com.draratro.picturethis.Screens.start;
import static com.draratro.picturethis.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.picturethis.preferences.PictureThisPreferences;
import com.draratro.picturethis.view.BaseActivity;
import com.draratro.picturethis.view.TwitterActivity;
import com.draratro.picturethis.view.fragment.IntroFragment;
import com.draratro.picturethis.view.fragment.ShareImageFragment;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import standin.FacebookServer;
import standin.TwitterServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    private TwitterServer twitter;
    private FacebookServer facebook;
    private BaseActivity activity;
    private ShareImageFragment share;
    private File photo;

    @Before
    public void openShareScreen() throws Exception {
        // The Twitter server accepts only the app's consumer key and callback URL from resources;
        // the refusal test restarts it with another key.
        twitter = TwitterServer.start(string(R.string.twitter_consumer_key), string(R.string.twitter_callback_url));
        // The Facebook server is built from a keystore whose path comes from a system property.
        facebook = FacebookServer.start(new File(System.getProperty("standin.keystore")), "standin".toCharArray());
        // All Facebook SDK requests then go to localhost at the server's port.
        FacebookSdk.setFacebookDomain("localhost:" + facebook.port());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Any bind to that Google ads identifier action fails, so a lookup of it gets no service.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        photo = Screens.photo();
        // Because the first launch has already passed, start opens no tutorial.
        PictureThisPreferences.setIsFirstLaunch(RuntimeEnvironment.getApplication(), false);
        activity = start();
        activity.onPictureFrameAccepted(photo.getPath());
        share = (ShareImageFragment) current(activity);
        // Clears any Facebook token, so every test begins signed out of Facebook.
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void stopStandIns() {
        twitter.close();
        facebook.close();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String successText() {
        // Returns the success message only while its layout is visible and null otherwise, so a
        // hidden earlier message does not count.
        View layout = share.getView().findViewById(R.id.share_succeeded_layout);
        TextView text = share.getView().findViewById(R.id.share_succeeded_textview);
        return layout.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void saveToPhoneCopiesThePicture() throws Exception {
        tap(share, R.id.save_to_phone);
        // Saving copies the photo into the public Pictures folder, in a directory named after the
        // app, keeping its file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                string(R.string.app_name) + "/" + photo.getName());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(string(R.string.your_image_has_been_saved), successText());
    }

    @Test
    public void twitterSignInAndShare() throws Exception {
        signInTwitter();
        shareWithComment("Framed on Twitter");
        // Posting is asynchronous. The test waits for the shared message, then checks that the
        // server got one post with the comment as its status and image bytes that decode.
        await(() -> string(R.string.your_image_has_been_shared).equals(successText()));
        assertEquals(1, twitter.posts.size());
        assertEquals("Framed on Twitter", twitter.posts.get(0).status);
        byte[] media = twitter.posts.get(0).media;
        assertNotNull(BitmapFactory.decodeByteArray(media, 0, media.length));
    }

    @Test
    public void leavingWhileATweetIsPostedStaysHome() throws Exception {
        signInTwitter();
        ((EditText) share.getView().findViewById(R.id.comment)).setText("Posted after leaving");
        // The photo is decoded and handed to Twitter before the user leaves.
        Screens.leaveWhileWorking(activity, share, R.id.share_image, 1);
        // Although Back was pressed mid-post, the server still gets the tweet and the screen stays
        // on the intro.
        assertEquals("Posted after leaving", twitter.posts.get(0).status);
        assertTrue(current(activity) instanceof IntroFragment);
    }

    @Test
    public void facebookSignInAndShareWithTwitterToo() throws Exception {
        // With both services signed in, one share sends one tweet and one Facebook photo whose
        // caption is the comment.
        signInFacebook();
        signInTwitter();
        shareWithComment("Framed twice");
        await(() -> string(R.string.your_image_has_been_shared).equals(successText()));
        assertEquals(1, twitter.posts.size());
        assertEquals(1, facebook.photos.size());
        assertEquals("Framed twice", facebook.photos.get(0).caption);
        byte[] picture = facebook.photos.get(0).picture;
        assertNotNull(BitmapFactory.decodeByteArray(picture, 0, picture.length));
    }

    @Test
    public void refusedSignInAndPostsShowTheirToasts() throws Exception {
        twitter.close();
        // A server expecting another app's key refuses the sign-in, which ends in the Twitter
        // login toast.
        twitter = TwitterServer.start("another app's key", string(R.string.twitter_callback_url));
        tap(share, R.id.twitter_button);
        await(() -> "Unable to login on Twitter".equals(ShadowToast.getTextOfLatestToast()));

        // The saved token, secret and login state make the app treat Twitter as signed in. The
        // post still fails, ending in the post-failure toast.
        PictureThisPreferences.saveTwitterKeyAuthToken(activity, "42-revoked");
        PictureThisPreferences.saveTwitterKeyAuthSecret(activity, "revoked");
        PictureThisPreferences.saveTwitterLoginState(activity, true);
        tap(share, R.id.twitter_button);
        shareWithComment("Never posted");
        await(() -> "Unable to post picture on Twitter".equals(ShadowToast.getTextOfLatestToast()));
        tap(share, R.id.twitter_button);

        // A Facebook token with publish_actions is set directly; posting the photo with it fails
        // in the same way.
        AccessToken.setCurrentAccessToken(new AccessToken("revoked", string(R.string.facebook_app_id), "42",
                Collections.singleton("publish_actions"), null, null, null, null));
        tap(share, R.id.facebook_button);
        shareWithComment("Never posted");
        await(() -> "Unable to post picture on Facebook".equals(ShadowToast.getTextOfLatestToast()));
        // Runs pending UI work so the final state of the success layout is read; neither server
        // may have stored anything.
        Screens.idle();
        assertEquals(null, successText());
        assertTrue(twitter.posts.isEmpty() && facebook.photos.isEmpty());
    }

    private void shareWithComment(String comment) {
        ((EditText) share.getView().findViewById(R.id.comment)).setText(comment);
        tap(share, R.id.share_image);
    }

    private void signInTwitter() throws Exception {
        tap(share, R.id.twitter_button);
        ShadowActivity.IntentForResult signIn = awaitStarted();
        // The sign-in activity is built from the captured intent, and the first child of its
        // content is the web view.
        ActivityController<TwitterActivity> page = Robolectric.buildActivity(TwitterActivity.class, signIn.intent).setup();
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        follow(webView, shadowOf(webView).getLastLoadedUrl());
        // Once the web view client has handled the redirect, the activity is finishing and its
        // result goes back to BaseActivity. The test then waits until the Twitter button is
        // selected and the login is saved.
        hand(signIn, page.get());
        await(() -> share.getView().findViewById(R.id.twitter_button).isSelected()
                && PictureThisPreferences.isTwitterLogged(activity));
    }

    private void signInFacebook() throws Exception {
        tap(share, R.id.facebook_button);
        ShadowActivity.IntentForResult signIn = awaitStarted();
        ActivityController<FacebookActivity> login = Robolectric.buildActivity(FacebookActivity.class, signIn.intent);
        // The caller is set before setup, so it is already in place when the login activity is
        // created.
        shadowOf(login.get()).setCallingActivity(activity.getComponentName());
        login.setup();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The login page opens in a dialog, and its decor view is searched for the web view.
        WebView webView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The first %3A in the loaded URL is turned back into a colon. This matches the
        // localhost:port domain set before the test.
        follow(webView, shadowOf(webView).getLastLoadedUrl().replaceFirst("%3A", ":"));
        await(() -> login.get().isFinishing());
        hand(signIn, login.get());
        await(() -> share.getView().findViewById(R.id.facebook_button).isSelected());
    }

    private ShadowActivity.IntentForResult awaitStarted() {
        // Peeking leaves the request queued, so the wait does not consume it; the get call then
        // pops it.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The web view's browser part: it loads the sign-in page and follows its redirect. */
    private static void follow(WebView webView, String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // the web view client, as a browser navigating there would do.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
    }

    private void hand(ShadowActivity.IntentForResult request, Activity finished) {
        // The result is delivered only from an activity that has finished, with its result code
        // and intent, matched to the request's intent.
        assertTrue(finished.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /**
     * A depth-first search that returns the first WebView found, or null. For a view that is not a
     * group, the loop ends at once.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
