/*
 * Builds the WebView for a rendered page when called with a Context. It stores the theme on the
 * renderer and sets up a transparent, JavaScript-enabled view with storage, file, content,
 * geolocation and multiple-window access turned off. It then attaches a RendererViewClient and
 * loads the page for pageKey with an optional scroll marker. Finally it hands the view to
 * onCreated and returns it. All six fields must be set before invoke.
 */
package com.alvitec.app.ui;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.collection.IntIntPair$$ExternalSyntheticOutline0;
import androidx.fragment.app.Fragment$2;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.internal.WebViewFeatureInternal;

import com.alvitec.app.custom.Renderer;
import com.alvitec.app.custom.RendererViewClient;

import kotlin.Pair;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function1;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

public final class WebViewCreator implements Function1 {
    public Renderer renderer;
    public Pair theme;
    public Function1 onEvent;
    public Function1 onCreated;
    public String pageKey;
    public int scrollPx;

    @Override
    public final Object invoke(Object p1) {

        Renderer pThis = renderer;
        Pair t = theme;
        Function1 net = onEvent;
        Function1 failed = onCreated;
        String slug = pageKey;
        int startY = scrollPx;
        Context context = (Context) p1;

        // The theme is written onto the shared renderer before the client that uses that renderer
        // is created.
        pThis.theme = t;
        RootCallback wire = new RootCallback(9);

        WebView web = new WebView(context);
        web.setBackgroundColor(0);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSafeBrowsingEnabled(false);
        s.setBlockNetworkLoads(true);
        // Keep the page's own colors instead of letting the WebView darken them.
        if (EnumEntriesKt.isFeatureSupported("ALGORITHMIC_DARKENING")) {
            WebSettings darkSettings = web.getSettings();
            if (!WebViewFeatureInternal.ALGORITHMIC_DARKENING.isSupportedByWebView()) {
                // The second check guards the compat call: if the library reports the feature but
                // the WebView itself does not, this throws instead of continuing.
                throw WebViewFeatureInternal.getUnsupportedOperationException();
            }
            ((WebSettingsBoundaryInterface) ((Fragment$2) WebSettingsCompat.getAdapter(darkSettings)).this$0)
                    .setAlgorithmicDarkeningAllowed(false);
        }
        web.setWebViewClient(new RendererViewClient(pThis, wire, net));
        // A saved scroll position is passed on as a "#y=" fragment in CSS pixels.
        String marker = startY > 0 ? IntIntPair$$ExternalSyntheticOutline0.m((int) (startY / web.getResources().getDisplayMetrics().density), "#y=") : "";
        web.loadUrl("https://custom.pages.example/p/" + slug + marker);
        // onCreated receives the view only after the load has been started.
        failed.invoke(web);
        return web;
    }
}
