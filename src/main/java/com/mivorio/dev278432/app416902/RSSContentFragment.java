/*
 * Builds one WebView page from the arguments that newInstance stores. onCreateView either loads
 * the link directly or renders an HTML block made from title, date and content. Only the link mode
 * turns on the options menu, so only that mode gets the refresh item.
 */
package com.mivorio.dev278432.app416902;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One page of RSSClassicContentActivity: a WebView that shows the entry's title, date and
 * content, or loads its link in the app (then the refresh item reloads it).
 */
public class RSSContentFragment extends Fragment {
    private WebView webView;

    /**
     * The values go into an argument Bundle rather than fields, so the system can recreate the
     * fragment with the same values.
     */
    public static Fragment newInstance(String title, String link, String content, String pubDate, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("pubDate", pubDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String link = args.getString("link");
        webView = new WebView(getActivity());
        // Link mode needs both the flag and a non-empty link; with the flag set but no link, the
        // HTML block is shown.
        if (args.getBoolean("openLinkInApp") && !TextUtils.isEmpty(link)) {
            // Setting a WebViewClient keeps followed links inside this WebView.
            setHasOptionsMenu(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            // Title and date are escaped but content is appended as given. String.valueOf turns a
            // null title into the text "null".
            String html = "<h3>" + TextUtils.htmlEncode(String.valueOf(args.getString("title"))) + "</h3><p>"
                    + TextUtils.htmlEncode(args.getString("pubDate")) + "</p>" + args.getString("content");
            // The link is the base URL, so relative links in the content resolve against it.
            webView.loadDataWithBaseURL(link, html, "text/html", "utf-8", null);
        }
        return webView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
