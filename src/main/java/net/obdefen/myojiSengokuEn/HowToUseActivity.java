/*
 * onCreate turns the optional extra into a URL fragment, then loads the bundled page into the
 * WebView. The FAQ button and the shared menu buttons pass control to other screens.
 */
package net.obdefen.myojiSengokuEn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * How-to-play screen. It shows the help page from the assets, scrolled to the anchor given in the
 * optional "name" extra, and leads on to the FAQ.
 */
public class HowToUseActivity extends TemplateGameMainActivity {
    /**
     * Empty means no anchor, so the page opens at its top.
     */
    String name = "";

    // FAQボタンのリスナー
    View.OnClickListener faqListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(HowToUseActivity.this, FaqActivity.class);
            startActivity(intent);
            // finish() takes this screen off the back stack, so Back from the FAQ does not return
            // here.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_use);

        // For example, name "specialSeller" loads howToUse.html#specialSeller.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("name") != null) {
            name = "#" + getIntent().getExtras().getString("name");
        }
        WebView webView = (WebView)findViewById(R.id.howToUseWebView);
        // A plain WebViewClient keeps links tapped in the page inside this WebView instead of
        // handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/html/howToUse.html" + name);

        ((Button)findViewById(R.id.faqButton)).setOnClickListener(faqListener);

        // メニューボタンのリスナー
        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
    }

    /**
     * This override and onStop only pass through to the parent; nothing is started or stopped
     * here.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
