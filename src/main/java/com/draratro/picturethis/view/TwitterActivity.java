package com.draratro.picturethis.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.picturethis.R;

/**
 * Shows Twitter's sign-in page at EXTRA_URL. When the page goes to the app's callback URL the
 * activity finishes with RESULT_OK and the OAuth verifier under the key
 * R.string.twitter_oauth_verifier; leaving it otherwise gives RESULT_CANCELED.
 */
public class TwitterActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String callbackUrl = getString(R.string.twitter_callback_url);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(callbackUrl)) {
                    return false;
                }
                String verifierKey = getString(R.string.twitter_oauth_verifier);
                Intent data = new Intent();
                data.putExtra(verifierKey, Uri.parse(url).getQueryParameter(verifierKey));
                setResult(RESULT_OK, data);
                finish();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
