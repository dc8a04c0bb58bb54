/*
 * Shows a saved photo for sharing, lets the user pick Facebook and/or Twitter, posts the photo
 * with a typed comment, and can copy the photo to external storage. onCreate builds both services
 * with listeners that hop back to the UI thread, and onCreateView wires the buttons, whose
 * selection flags enable the share button and decide which services get a PostPhotoTask. Each task
 * decodes the file off the UI thread and hands the bitmap to its service, whose success callback
 * calls displaySuccessText. That method shows the shared overlay only once every selected platform
 * has reported success. The preview is loaded at the image view's measured width just before it
 * first draws, and the host activity must implement Callback, which onAttach enforces.
 */
package com.draratro.picturethis.view.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.picturethis.BitmapUtils;
import com.draratro.picturethis.ImageUtils;
import com.draratro.picturethis.R;
import com.draratro.picturethis.service.SocialNetworkService;
import com.draratro.picturethis.service.SocialNetworkServiceFactory;
import com.draratro.picturethis.service.SocialNetworkServiceListener;

import java.lang.ref.SoftReference;

public class ShareImageFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the photo path and onCreate reads it back, so the
     * path survives the fragment being recreated from its arguments.
     */
    private static final String PHOTO_PATH = "photo_path";
    private Callback mListener;
    private EditText editText;
    private ImageView imageView;
    private String photoPath;
    private SocialNetworkService facebookService;
    private SocialNetworkService twitterService;
    private Button facebookButton;
    private Button twitterButton;
    /**
     * Selection flags are set by the platform buttons and by login-success callbacks, and are read
     * by the share click, disableShareButtonIfNecessary and displaySuccessText.
     */
    private boolean twitterIsSelected;
    private boolean facebookIsSelected;
    private Button shareButton;
    private RelativeLayout loadingLayout;
    private RelativeLayout successLayout;
    private TextView successTextView;
    private View rootView;
    /**
     * Post results are written by the service callbacks before the hop to the UI thread, then read
     * by displaySuccessText.
     */
    private boolean isFacebookPostSucceded;
    private boolean isTwitterPostSucceded;

    public ShareImageFragment() {
    }

    public static ShareImageFragment newInstance(String photoPath) {
        final ShareImageFragment fragment = new ShareImageFragment();
        final Bundle args = new Bundle();
        args.putString(PHOTO_PATH, photoPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            mListener = (Callback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PicturePreviewFragment.Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Service callbacks that arrive after this point still reach runOnUiThread, which drops
        // them because there is no activity or the fragment is no longer added.
        mListener = null;
        facebookService = null;
        twitterService = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The services are built here, before any view exists, so their callbacks must
            // tolerate null views.
            photoPath = getArguments().getString(PHOTO_PATH);
            // Service callbacks are moved to the UI thread with runOnUiThread before they show
            // toasts or touch views, and are dropped once the user has left the screen.
            twitterService = SocialNetworkServiceFactory.createTwitterService(this, new SocialNetworkServiceListener() {
                @Override
                public void onLoginFailed(String reason) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Unable to login on Twitter", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onLoginSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Successfully logged on Twitter", Toast.LENGTH_SHORT).show();
                            // A login can finish before onCreateView has run, since the fragment
                            // is added after onAttach and before its views exist, so the buttons
                            // are checked for null first.
                            if (twitterButton != null) {
                                twitterIsSelected = true;
                                twitterButton.setSelected(true);
                            }
                            if (shareButton != null) {
                                disableShareButtonIfNecessary();
                            }
                        }
                    });
                }

                @Override
                public void postFailed(String message) {
                    // Set on the callback's own thread, so the result is recorded even when the UI
                    // work below is dropped.
                    isTwitterPostSucceded = false;
                    // Called on the posting thread: views are touched on the UI thread only.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(getContext(), "Unable to post picture on Twitter", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onPostSuccess() {
                    isTwitterPostSucceded = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displaySuccessText();
                        }
                    });
                }
            });
            facebookService = SocialNetworkServiceFactory.createFacebookService(this, new SocialNetworkServiceListener() {
                @Override
                public void onLoginFailed(final String reason) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Unable to login on Facebook", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onLoginSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A Facebook login success is accepted only if the service also
                            // reports being logged in; otherwise the permission toast is shown and
                            // the button stays unselected.
                            if (facebookService.isLogged()) {
                                Toast.makeText(getContext(), R.string.facebook_login_successful, Toast.LENGTH_SHORT).show();
                                if (facebookButton != null) {
                                    facebookIsSelected = true;
                                    facebookButton.setSelected(true);
                                }
                                if (shareButton != null) {
                                    disableShareButtonIfNecessary();
                                }
                            } else {
                                Toast.makeText(getContext(), R.string.facebook_no_permission, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void postFailed(String message) {
                    isFacebookPostSucceded = false;
                    loadingLayout.setVisibility(View.GONE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Unable to post picture on Facebook", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onPostSuccess() {
                    isFacebookPostSucceded = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displaySuccessText();
                        }
                    });
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        rootView = inflater.inflate(R.layout.fragment_share_image, null, false);
        imageView = (ImageView) rootView.findViewById(R.id.preview);
        editText = (EditText) rootView.findViewById(R.id.comment);
        successLayout = (RelativeLayout) rootView.findViewById(R.id.share_succeeded_layout);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.progress_bar_layout);
        // Kept hidden until a PostPhotoTask starts; the failure callbacks and displaySuccessText
        // hide it again.
        loadingLayout.setVisibility(View.GONE);
        // Tapping the success overlay dismisses it.
        successLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successLayout.setVisibility(View.GONE);
            }
        });
        successTextView = (TextView) rootView.findViewById(R.id.share_succeeded_textview);

        shareButton = (Button) rootView.findViewById(R.id.share_image);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both platforms are selected, two independent tasks run in parallel on the
                // thread pool, each decoding the file itself; the comment text is captured at
                // click time.
                if (facebookIsSelected) {
                    new PostPhotoTask(facebookService, editText.getText().toString())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{photoPath});
                }
                if (twitterIsSelected) {
                    new PostPhotoTask(twitterService, editText.getText().toString())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{photoPath});
                }
                if (!facebookIsSelected && !twitterIsSelected) {
                    Toast.makeText(getContext(), R.string.no_platform_selected, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Both flags start false, so the share button starts disabled until a platform is
        // selected.
        disableShareButtonIfNecessary();

        ImageView homeButton = (ImageView) rootView.findViewById(R.id.home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onHomePage();
            }
        });

        facebookButton = (Button) rootView.findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // login() is called on every tap, even one that deselects. Trace: unselected + tap
                // gives selected, which is kept only if isLogged() is already true; selected + tap
                // gives unselected. A login that finishes later selects the button from
                // onLoginSuccess.
                facebookService.login();
                v.setSelected(!v.isSelected());
                facebookIsSelected = v.isSelected();
                if (!facebookIsSelected || !facebookService.isLogged()) {
                    v.setSelected(false);
                    facebookIsSelected = false;
                } else {
                    v.setSelected(true);
                }
                disableShareButtonIfNecessary();
            }
        });
        twitterButton = (Button) rootView.findViewById(R.id.twitter_button);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterService.login();
                v.setSelected(!v.isSelected());
                twitterIsSelected = v.isSelected();
                if (!twitterIsSelected || !twitterService.isLogged()) {
                    v.setSelected(false);
                    twitterIsSelected = false;
                } else {
                    v.setSelected(true);
                }
                disableShareButtonIfNecessary();
            }
        });

        Button localSaveButton = (Button) rootView.findViewById(R.id.save_to_phone);
        localSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the same success overlay and growing-text animation as a finished share.
                ImageUtils.copyImageToExternalDir(getContext(), photoPath);
                successLayout.setVisibility(View.VISIBLE);
                successTextView.setText(R.string.your_image_has_been_saved);
                animateText();
            }
        });

        ViewTreeObserver observer = imageView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {

                // If the fragment is not yet added, the listener stays registered and the check
                // repeats on the next pre-draw pass.
                if (isAdded()) {
                    // Removed so the preview is decoded only once; the measured width is only
                    // known at this stage, which is why loading waits for it.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    final DisplayPhotoTask task = new DisplayPhotoTask(imageView, imageView.getMeasuredWidth());
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{photoPath});
                }

                // Returning true lets the current frame draw.
                return true;
            }
        });

        return rootView;
    }

    /**
     * Runs a service callback's work on the UI thread while the fragment is attached: a post or a
     * login can end after the user has left the screen.
     */
    private void runOnUiThread(final Runnable action) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        action.run();
                    }
                }
            });
        }
    }

    /**
     * Ends with the button enabled exactly when at least one platform flag is true, and disabled
     * otherwise.
     */
    private void disableShareButtonIfNecessary() {
        shareButton.setClickable(false);
        shareButton.setEnabled(false);
        if (facebookIsSelected || twitterIsSelected) {
            shareButton.setClickable(true);
            shareButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to both services with the same arguments.
        twitterService.handleResult(requestCode, resultCode, data);
        facebookService.handleResult(requestCode, resultCode, data);
    }

    /**
     * Synchronized on the fragment instance. Example: with both platforms selected, Facebook
     * succeeding first leaves allPostSucceeded false because Twitter has not succeeded yet; when
     * Twitter then succeeds, both flags are true and the overlay appears. With only Twitter
     * selected, the first and second tests fail and the third decides.
     */
    private synchronized void displaySuccessText() {
        boolean allPostSucceeded = false;
        if (facebookIsSelected && twitterIsSelected) {
            if (isFacebookPostSucceded && isTwitterPostSucceded) {
                allPostSucceeded = true;
            }
        } else if (facebookIsSelected && isFacebookPostSucceded) {
            allPostSucceeded = true;
        } else if (twitterIsSelected && isTwitterPostSucceded) {
            allPostSucceeded = true;
        }
        if (allPostSucceeded) {
            loadingLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
            successTextView.setText(R.string.your_image_has_been_shared);
            animateText();
        }
    }

    private void animateText() {
        // Grows the success text from 20 to 40 over 600 ms; setTextSize(float) interprets each
        // value in scaled pixels.
        ValueAnimator textSizeAnimator = ValueAnimator.ofFloat(20, 40);
        textSizeAnimator.setDuration(600);
        textSizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                successTextView.setTextSize(animatedValue);
            }
        });
        textSizeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        textSizeAnimator.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The preview bitmap is recycled before the view tree is taken apart, while imageView
        // still refers to it.
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        // Detaches background drawables and empties every view group so the inflated tree can be
        // released.
        unbindDrawables(rootView);
        imageView = null;
        rootView = null;
        successLayout = null;
    }

    private void unbindDrawables(View view) {
        // Clearing the callback stops the drawable from keeping a reference to its view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView subclasses are skipped because their removeAllViews throws
        // UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * This callback is intended for this Fragment to notify the hosting Activity of navigation
     * requests from the share screen.
     */
    public interface Callback {

        /**
         * Called when the home button is tapped. Receiving end should take the user back to the app
         * home page.
         */
        void onHomePage();
    }

    /**
     * Shows the loading overlay, decodes the full-size file in the background, then posts the
     * result to one service with the comment captured when the task was made.
     */
    private class PostPhotoTask extends AsyncTask<String, Void, Bitmap> {

        private SocialNetworkService socialNetworkService;
        private String comment;

        private PostPhotoTask(SocialNetworkService socialNetworkService, String comment) {
            this.socialNetworkService = socialNetworkService;
            this.comment = comment;
        }

        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // decodeFile yields null for an unreadable file, and that null is passed to post
            // unchanged.
            return BitmapFactory.decodeFile(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The post is skipped if the user left the screen while decoding, and the loading
            // overlay then stays as it was.
            if (isAdded()) {
                socialNetworkService.post(bitmap, comment);
            }
        }
    }

    private class DisplayPhotoTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Derived from targetWidth in the constructor rather than measured from the view.
         */
        private int targetHeight;
        /**
         * A SoftReference keeps the task from strongly holding the view; once cleared, get()
         * returns null, which fails the instanceof check in onPostExecute.
         */
        private final SoftReference<View> imageViewReference;
        private int targetWidth;

        /**
         * Example: a measured width of 1080 gives 1080 × 9 / 16 = 607.5, truncated to a height of
         * 607.
         */
        public DisplayPhotoTask(View imageView, int targetWidth) {
            this.targetWidth = targetWidth;
            // 16:9 aspect ratio
            targetHeight = (int) (targetWidth * 9f / 16f);

            this.imageViewReference = new SoftReference<View>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            final String path = params[0];

            // Decodes and resizes toward the computed width and height on the pool thread, keeping
            // the full-size decode off the UI thread.
            return BitmapUtils.getResizedImage(path, targetWidth, targetHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap is set only if the fragment is still added and the view reference has not
            // been cleared.
            if (isAdded() && imageViewReference.get() instanceof ImageView) {
                ((ImageView) imageViewReference.get()).setImageBitmap(bitmap);
            }
        }
    }
}
