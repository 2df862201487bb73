/*
 * Backs a RecyclerView pager. Each page is an empty full-size FrameLayout, and binding moves the
 * WebView of the renderer at that position into it, detaching it from wherever it was before. The
 * page list is held as given, so the page count follows that list.
 */
package dortanex.tech.dsp.presentation;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dortanex.tech.dsp.AdWebViewClient;
import dortanex.tech.dsp.presentation.ads.WebViewAdRenderer;

/**
 * Pager pages: each page shows one renderer's WebView, with the activity's WebView client.
 */
public final class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.PageHolder> {
    private final ArrayList<WebViewAdRenderer> pages;
    private final AdWebViewClient webViewClient;

    public AdsAdapter(ArrayList<WebViewAdRenderer> pages, AdWebViewClient webViewClient) {
        this.pages = pages;
        this.webViewClient = webViewClient;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout page = new FrameLayout(parent.getContext());
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(page);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // A recycled page may still hold another page's WebView. Clearing it first keeps one
        // WebView per page.
        holder.page.removeAllViews();
        WebView webView = pages.get(position).getWebView();
        // A renderer without a WebView leaves the page blank.
        if (webView == null) return;
        // A view can have only one parent, and addView fails for a view that already has one. So
        // the WebView is taken out of its old page first.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        if (webViewClient != null) {
            webView.setWebViewClient(webViewClient);
        }
        holder.page.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    static final class PageHolder extends RecyclerView.ViewHolder {
        final FrameLayout page;

        PageHolder(FrameLayout page) {
            super(page);
            this.page = page;
        }
    }
}
