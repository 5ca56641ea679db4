/*
 * Shows one web page: it reads the "url" extra from the launching intent, hides the agree and
 * disagree text views that the activity_webview layout holds, and loads the address into the
 * WebView with focus on it.
 */
package com.dralador.virtuallauncher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class DialogWebViewActivity extends AppCompatActivity {

    private WebView webView;
    private String url;
    private TextView tvAgree;
    private TextView tvUnagree;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Bundle bundle = getIntent().getExtras();
        // getExtras() returns null when the intent has no extras, so a caller must always put a
        // "url" extra or this line throws.
        url = bundle.getString("url");

        tvAgree = findViewById(R.id.tvAgree);
        tvUnagree = findViewById(R.id.tvUnAgree);
        tvAgree.setVisibility(View.GONE);
        tvUnagree.setVisibility(View.GONE);

        webView = findViewById(R.id.web);
        webView.loadUrl(url);
        webView.requestFocus();
    }



}
