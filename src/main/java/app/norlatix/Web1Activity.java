/*
 * Shows one web page in a WebView with JavaScript and built-in zoom enabled, taking the address
 * from the intent extra "WEB1_ACTIVITY_URL_KEY". A busy label stays visible until the first page
 * finishes loading, and the action bar's up button closes the activity.
 */
package app.norlatix;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Web1Activity extends AppCompatActivity {
    WebView webView;
    TextView busyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web1);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.web_view1);
        busyView = findViewById(R.id.tv_webView_busy);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The null check guards onPageFinished, which runs for every page load, not only
                // the first.
                if (busyView != null)
                    busyView.setVisibility(View.GONE);
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String url = extras.getString("WEB1_ACTIVITY_URL_KEY", "");
            int i=url.indexOf('#');
            // When a '#' follows at least one character, the address without its fragment is
            // loaded first and then the full address. For example, "doc.html#intro" gives i=8, so
            // "doc.html" is loaded and then "doc.html#intro". A string starting with '#' or
            // holding none gets only the second load.
            if (i>0) {
                webView.loadUrl(url.substring(0,i));
            }
            webView.loadUrl(url);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
