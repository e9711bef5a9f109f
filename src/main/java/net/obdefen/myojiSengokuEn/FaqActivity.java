/*
 * Shows a FAQ page inside a WebView and wires up the shared bottom menu and a button that leaves
 * for the thread-comment screen. An optional "name" extra from the launching intent is added to
 * the address as a URL fragment, so the page opens at that anchor. The extra is read only on a
 * fresh start, not when the activity is rebuilt from saved state. The menu listeners are inherited
 * fields, attached here by view id.
 */
package net.obdefen.myojiSengokuEn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

public class FaqActivity extends TemplateGameMainActivity {
    /**
     * URL fragment added to the FAQ address. It stays empty unless a "name" extra is present, and
     * then the bare page loads.
     */
    String name="";

    // 書き込みボタンのリスナー
    View.OnClickListener createThreadCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing after startActivity takes this screen off the back stack, so Back from the
            // comment screen does not return here.
            Intent intent = new Intent(FaqActivity.this, ThreadCommentCreateActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        if(savedInstanceState == null || savedInstanceState.isEmpty()) {
            // With a "name" extra of "q1", the loaded address ends in "faq.htm#q1".
            if(getIntent().getExtras() != null && getIntent().getExtras().getString("name") != null) {
                name = "#"+ getIntent().getExtras().getString("name");
            }
        }
        WebView webView = (WebView)findViewById(R.id.howToUseWebView);
        // Passing true also clears cached disk files, so each visit fetches the page again.
        webView.clearCache(true);
        webView.loadUrl("https://village-game.example/sengokuEnWeb/faq.htm" + name);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Returning false for every non-null URL lets this WebView load followed links itself
        // instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // null の URL は読み込まず、それ以外はこの WebView 内で表示する
                if(url == null) {
                    return true;
                }else{
                    return false;
                }
            }
        });

        // 書き込みボタンのリスナー
        Button button;
        button = (Button) findViewById(R.id.createThreadCommentButton);
        button.setOnClickListener(createThreadCommentListener);

        // メニューボタンのリスナー
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
        imageButton.setOnClickListener(menuMainListener);
        imageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
        imageButton.setOnClickListener(menuVillageListener);
        imageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
        imageButton.setOnClickListener(menuRankingListener);
        imageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
        imageButton.setOnClickListener(menuChargeListener);
        imageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
        imageButton.setOnClickListener(menuHowToUseListener);
        imageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
        imageButton.setOnClickListener(menuBbsListener);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
