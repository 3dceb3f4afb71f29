package com.belvatix.gamemaster5.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;

/**
 * Takes a title and either an HTML file name or a URI and presents that page.
 * An HTML file given by name has to be in assets/ in the app itself.
 */
public class WebActivity extends AppCompatActivity {

    /**
     * Back and up both close with RESULT_CANCELED. This screen never returns data.
     */
    private void closeWithoutResult() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        closeWithoutResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the views inflate
        // with the manifest theme.
        setTheme(AppManager.getOption(AppManager.Option.DARK_MODE) ? R.style.MainTheme_Dark : R.style.MainTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Grab the item to set as the title (if any).
        Intent intent = getIntent();
        // Missing extras leave the title empty, the page empty and the URI null.
        String name = "";
        if (intent.hasExtra("TITLE")) name = intent.getStringExtra("TITLE");
        String page = "";
        if (intent.hasExtra("PAGE")) page = intent.getStringExtra("PAGE");
        Uri uri = null;
        if (intent.hasExtra("URI")) uri = Uri.parse(intent.getStringExtra("URI"));

        // Set up the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppManager.applyStatusBarPadding(this, toolbar);

        // Load our page into the WebView.
        WebView webView = findViewById(R.id.webview);
        String link;
        if (!page.isEmpty())
            link = "file:///android_asset/" + page + ".html";
        else if (uri != null) {
            // Zoom and wide-viewport settings apply only to URI pages. Asset pages keep the
            // WebView defaults.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            link = uri.toString();
        } else {
            // With neither extra given, the activity stays open with an empty WebView.
            return; // Namely we got no page and no uri.
        }

        webView.loadUrl(link);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppManager.setContext(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        closeWithoutResult();
        return false;
    }
}
