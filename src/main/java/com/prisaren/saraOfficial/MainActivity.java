/*
 * Hosts a web portal inside a full-screen WebView and adds native behaviour around it:
 * pull-to-refresh, progress display, geolocation prompts, external-app links and deep links. Two
 * injected scripts report page state back through JavaScript bridges: whether every scroll
 * container is at the top, and whether a touch started in a horizontally scrolling element. Those
 * reports land in shared atomic flags. The touch listener and the refresh layout read the flags to
 * decide who gets a gesture. Each page load resets the flags in onPageStarted, and the scripts are
 * injected after the page becomes visible and again after it finishes.
 */
package com.prisaren.saraOfficial;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Deep links are routed through handleDeeplink both on first launch (from onCreate) and when the
 * running activity receives a new intent (onNewIntent).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Deep-link forwards append "deeplink/..." directly to this value, so it must keep its
     * trailing slash.
     */
    private static final String HOME_URL = "https://app.portal.example/";

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    // State flags
    private final AtomicBoolean pageAtTop = new AtomicBoolean(true);
    /**
     * Set true by the page's touchstart handler on a flagged horizontal element and false on
     * touchend or touchcancel; the native touch listener reads it on ACTION_DOWN and clears it
     * when the gesture ends.
     */
    private final AtomicBoolean inHorizontalArea = new AtomicBoolean(false);
    /**
     * Written both from the UI-thread touch listener and from JavaScript bridge calls, which
     * WebView delivers on a background thread; the atomics keep those writes visible across
     * threads.
     */
    private final AtomicBoolean horizontalGestureActive = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // Pads the root view by the system bar insets so the web content is not drawn under
            // the status or navigation bar.
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            // Returning CONSUMED stops the insets from being passed further down to child views,
            // so they are applied only once.
            return WindowInsetsCompat.CONSUMED;
        });

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        // Cookies
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are set per WebView, so this needs the webView found above.
        cm.setAcceptThirdPartyCookies(webView, true);

        // WebView settings
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        s.setAllowContentAccess(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);

        // Lets page scripts call window.open without a user gesture.
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        // Allows audio and video to start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        s.setGeolocationEnabled(true);
        // Lets the WebView render content while it is off screen, which speeds up showing it
        // again.
        s.setOffscreenPreRaster(true);

        // Tidy overscroll
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // JS bridges
        webView.addJavascriptInterface(new TopStateBridge(), "NativeBridgeTop");
        // These names must match the window.NativeBridgeTop and window.NativeBridgeGestures
        // objects that the injected scripts call.
        webView.addJavascriptInterface(new GestureBridge(), "NativeBridgeGestures");

        // SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeColors(
                0xFF6200EE, 0xFF3700B3, 0xFF03DAC5
        );
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        swipeRefreshLayout.setEnabled(true);
        // A reload goes through onPageStarted, which disables the layout and clears the spinner,
        // and later through onPageFinished.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());

        // The refresh layout may start a pull only while the page reports itself at top.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> !pageAtTop.get());

        // Touch gesture guard: decide once whether this is a horizontal gesture
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Touch-down coordinates in view pixels; later moves are measured against them.
            float sx, sy;

            private void setSRLEnabled(boolean enabled) {
                // Writes only on a change, so repeated move events do not call setEnabled again.
                if (swipeRefreshLayout.isEnabled() != enabled) swipeRefreshLayout.setEnabled(enabled);
            }

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getX(); sy = e.getY();
                        // When the page has already flagged the touch as starting inside a
                        // horizontally scrolling element, the gesture is horizontal from the
                        // start: parents may not intercept it and pull-to-refresh is off.
                        if (inHorizontalArea.get()) {
                            horizontalGestureActive.set(true);
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setSRLEnabled(false);
                        } else {
                            // Otherwise a pull may start only if the page last reported itself at
                            // the top.
                            setSRLEnabled(pageAtTop.get());
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(e.getX() - sx);
                        float dy = Math.abs(e.getY() - sy);

                        // Once horizontal, a gesture stays horizontal until the finger lifts.
                        // Example with touchSlop 8: dx=30, dy=10 is horizontal. dx=5, dy=20 takes
                        // the vertical branch below. dx=4, dy=6 is within slop, so nothing
                        // changes.
                        if (horizontalGestureActive.get() || (dx > dy && dx > touchSlop)) {
                            horizontalGestureActive.set(true);
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setSRLEnabled(false);
                        } else if (dy > dx && dy > touchSlop) {
                            // For a vertical drag the parent may intercept again, so the refresh
                            // layout can claim a downward pull when the page is at the top.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            setSRLEnabled(pageAtTop.get());
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Clears both flags so the next touch starts undecided even if the page
                        // never sent touchend.
                        horizontalGestureActive.set(false);
                        inHorizontalArea.set(false);
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        setSRLEnabled(pageAtTop.get());
                        break;
                }
                // Returning false leaves each event to the WebView, so the page still scrolls and
                // its own touch handlers still run.
                return false;
            }
        });

        // WebViewClient
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // A null scheme becomes "", which matches none of the checks below, so such a URL
                // is left to the WebView.
                String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";

                if (scheme.equals("intent")) {
                    try {
                        // Parses an intent: URL into an Intent; a malformed one throws and reaches
                        // the catch below.
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding BROWSABLE and clearing component and selector means only
                            // activities that accept browsable implicit intents can receive the
                            // link, never a named component.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // If no app can handle the intent, the page's fallback URL is
                                // loaded, but only when its scheme is http or https.
                                String fallback = intent.getStringExtra("browser_fallback_url");
                                if (fallback != null && !fallback.isEmpty()) {
                                    String fbScheme = Uri.parse(fallback).getScheme();
                                    if ("https".equalsIgnoreCase(fbScheme) || "http".equalsIgnoreCase(fbScheme)) {
                                        view.loadUrl(fallback);
                                    }
                                }
                            }
                            // The intent link is consumed whether an app opened, the fallback
                            // loaded or nothing happened.
                            return true;
                        }
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Invalid intent link.", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                // The scheme was lowercased above, which is the form isExternalAppScheme compares
                // against.
                if (isExternalAppScheme(scheme)) {
                    openExternalOrStore(uri);
                    return true;
                }

                // False lets the WebView load the URL itself, for example an ordinary https link.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);

                // Refresh stays off during a load. The touch listener turns it back on at the next
                // touch if the page reports itself at the top.
                swipeRefreshLayout.setEnabled(false);
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Assumed true until the newly injected detector reports otherwise.
                pageAtTop.set(true);
                inHorizontalArea.set(false);
                horizontalGestureActive.set(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // The 200 ms delay gives late page scripts time to build the DOM before the
                // detector and enhancer scan it. Both scripts check a window flag, so running them
                // again on the same document does not install them twice.
                view.postDelayed(new Runnable() {
                    @Override public void run() {
                        injectTopDetector();
                        injectHorizontalScrollEnhancer();
                    }
                }, 200);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Installs the top detector as soon as the new page is drawn, before
                // onPageFinished, so pull-to-refresh state is right early.
                enablePageScrollTracking();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for sub-resources such as images are ignored; only a failed main document
                // shows a toast and disables refresh.
                if (request.isForMainFrame()) {
                    Toast.makeText(MainActivity.this, "Error: " + error.getDescription(), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        // WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs 0 to 100, matching the progress bar's range as reset in
                // onPageStarted.
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The user is asked each time a page wants its location; false means the answer is
                // not retained.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(origin + " wants to use your location.")
                        .setPositiveButton("Allow", (d, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton("Deny", (d, which) -> callback.invoke(origin, false, false))
                        .setCancelable(false)
                        .show();
            }
        });

        // Handle deep link at first launch or load default
        if (!handleDeeplink(getIntent())) {
            // Used when the launch intent carries no link that handleDeeplink recognises.
            webView.loadUrl(HOME_URL);
        }
    }

    /**
     * Injects detector that reports whether the page is at top (window + all scrollables).
     */
    private void injectTopDetector() {
        // The script collects scroll containers: elements with common ids and selectors, plus
        // every element whose overflowY is auto or scroll and whose content is taller than its
        // box. It reports true only when the window and all of those containers are at scrollTop
        // 0. Scroll events are coalesced into one report per animation frame. A MutationObserver
        // rebinds on each DOM change, and re-adding the same listener function with the same
        // options does not register it twice.
        final String js =
                "(function(){"
                        + "try{"
                        + "if(window.__topDetectorInstalled){window.__reportTop&&window.__reportTop();return;}"
                        + "function isScrollable(el){if(!el||el===document.body||el===document.documentElement)return false;"
                        + "var cs=getComputedStyle(el);var oy=cs.overflowY;return(oy==='auto'||oy==='scroll')&&el.scrollHeight>el.clientHeight;}"
                        + "function getCandidates(){var list=[];"
                        + "['__next','app','root','main','content','container'].forEach(function(id){var n=document.getElementById(id);if(n)list.push(n);});"
                        + "['main','[role=main]','.scroll','.scrollable','.scroll-container','.content','.page','.wrapper'].forEach(function(sel){document.querySelectorAll(sel).forEach(function(n){list.push(n);});});"
                        + "document.querySelectorAll('*').forEach(function(n){if(isScrollable(n))list.push(n);});"
                        + "return Array.from(new Set(list)).filter(isScrollable);}"
                        + "var scrollables=[];"
                        + "function bind(){scrollables=getCandidates();"
                        + "var opts={passive:true};"
                        + "window.addEventListener('scroll',onAnyScroll,opts);"
                        + "window.addEventListener('touchmove',onAnyScroll,opts);"
                        + "scrollables.forEach(function(n){n.addEventListener('scroll',onAnyScroll,opts);});"
                        + "onAnyScroll();}"
                        + "var ticking=false;"
                        + "function onAnyScroll(){if(ticking)return;ticking=true;"
                        + "requestAnimationFrame(function(){ticking=false;report();});}"
                        + "function atTopWindow(){var de=document.documentElement;var se=document.scrollingElement||de;var st=(se&&typeof se.scrollTop==='number')?se.scrollTop:(window.pageYOffset||de.scrollTop||0);return(st||0)<=0;}"
                        + "function atTopAll(){if(!atTopWindow())return false;for(var i=0;i<scrollables.length;i++){if((scrollables[i].scrollTop||0)>0)return false;}return true;}"
                        + "function report(){try{if(window.NativeBridgeTop&&window.NativeBridgeTop.setAtTop){window.NativeBridgeTop.setAtTop(atTopAll());}}catch(e){}}"
                        + "window.__reportTop=report;"
                        + "var mo=new MutationObserver(function(){bind();});mo.observe(document.documentElement,{childList:true,subtree:true});"
                        + "window.addEventListener('load',bind,{once:true});bind();"
                        + "window.__topDetectorInstalled=true;"
                        + "}catch(e){}"
                        + "})();";

        // The result callback is null because the script reports through the bridge instead of
        // returning a value.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Injects CSS + observer so that wide tables are wrapped/scrollable,
     * and attaches gesture guards for any horizontally overflowing element.
     */
    private void injectHorizontalScrollEnhancer() {
        // The script adds a style sheet once. It wraps each table wider than the viewport in a
        // scrollable div; with a 360 px viewport, a 500 px table is wrapped. It also flags any
        // element overflowing sideways by more than 2 px and gives it capturing touch handlers. A
        // touchmove with dx greater than dy is stopped from reaching later listeners and reported
        // to GestureBridge. Later DOM changes rerun only table wrapping, at most once per frame.
        final String js =
                "(function(){"
                        + "try{"
                        + "if(window.__hzEnhancerInstalled) return;"
                        // 0) Inject CSS
                        + "var HEAD=document.head||document.getElementsByTagName('head')[0];"
                        + "if(HEAD){var id='__hz_css__';if(!document.getElementById(id)){ "
                        + "var css='.__sara_tbl_wrap{position:relative;display:block;max-width:100%!important;overflow-x:auto!important;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x;scrollbar-width:thin;}"
                        + ".__sara_tbl_wrap>table{width:auto!important;max-width:none!important;border-collapse:collapse;}"
                        + "table.__sara_no_wrap td,table.__sara_no_wrap th{white-space:nowrap!important;}"
                        + ".__hz_x{overflow-x:auto;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x;scrollbar-width:thin;}';"
                        + " var st=document.createElement('style');st.id=id;st.type='text/css';if(st.styleSheet){st.styleSheet.cssText=css;}else{st.innerHTML=css;}HEAD.appendChild(st);}}"
                        // 1) wrap wide tables
                        + "function wrapTables(scope){(scope||document).querySelectorAll('table').forEach(function(t){ "
                        + "if(t.closest('.__sara_tbl_wrap')) return; var vw=Math.max(document.documentElement.clientWidth,window.innerWidth||0); var rect=t.getBoundingClientRect(); var looksWide=rect.width>vw || t.scrollWidth>t.clientWidth; if(!looksWide) return; "
                        + "var w=document.createElement('div'); w.className='__sara_tbl_wrap'; t.parentNode.insertBefore(w,t); w.appendChild(t); t.classList.add('__sara_no_wrap'); markHorizontal(w);});}"
                        // 2) flag any horizontally overflowing element
                        + "function markHorizontal(n){try{ var cs=getComputedStyle(n); var ox=cs.overflowX; var needs=((ox==='auto'||ox==='scroll')&&n.scrollWidth>n.clientWidth)||(n.scrollWidth>n.clientWidth+2); if(needs){ n.classList.add('__hz_x'); attachGestureGuards(n); }}catch(_e){}}"
                        // 3) per-element gesture guards
                        + "function attachGestureGuards(node){ var sx=0, sy=0; "
                        + "node.addEventListener('touchstart',function(e){var t=e.touches[0];sx=t.clientX;sy=t.clientY;   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(true);}catch(_e){} },{passive:true,capture:true}); "
                        + "node.addEventListener('touchmove',function(e){var t=e.touches[0];var dx=Math.abs(t.clientX-sx),dy=Math.abs(t.clientY-sy);   if(dx>dy){ e.stopImmediatePropagation(); try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setHorizontalGestureActive(true);}catch(_e){} } },{passive:false,capture:true}); "
                        + "node.addEventListener('touchend',function(){   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){} },{passive:true,capture:true}); "
                        + "node.addEventListener('touchcancel',function(){   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){} },{passive:true,capture:true});}"
                        // 4) initial pass + observer
                        + "wrapTables(document);document.querySelectorAll('*').forEach(function(n){  try{ if(n!==document.documentElement && n!==document.body){    var cs=getComputedStyle(n); if((cs.overflowX==='auto'||cs.overflowX==='scroll')||n.scrollWidth>n.clientWidth+2){ markHorizontal(n); }  }}catch(_e){}});"
                        + "if(!window.__hzObs){ window.__hzObs=new MutationObserver(function(){   if(window.__hzTick) return; window.__hzTick=true; requestAnimationFrame(function(){ window.__hzTick=false; wrapTables(document); }); }); window.__hzObs.observe(document.documentElement,{childList:true,subtree:true});}"
                        + "window.__hzEnhancerInstalled=true;"
                        + "}catch(e){}"
                        + "})();";

        // Must run on the UI thread; it is called from a posted Runnable, from onPageCommitVisible
        // and from enableHorizontalGestureEnhancer.
        webView.evaluateJavascript(js, null);
    }

    /**
     * JS → Native bridge for the top state.
     */
    private class TopStateBridge {
        @JavascriptInterface
        public void setAtTop(boolean atTop) {
            // Called from page script on the WebView's bridge thread. The refresh layout's
            // scroll-up callback and the touch listener read this flag.
            pageAtTop.set(atTop);
        }
    }

    /**
     * JS → Native bridge: gestures intended for horizontal scroll.
     */
    private class GestureBridge {
        @JavascriptInterface
        public void setInHorizontalArea(boolean inHz) {
            // Called from the injected touchstart, touchend and touchcancel handlers; the native
            // ACTION_DOWN branch reads the value.
            inHorizontalArea.set(inHz);
        }

        @JavascriptInterface
        public void setHorizontalGestureActive(boolean active) {
            // Called when the injected touchmove handler sees more horizontal than vertical
            // movement, and cleared on touchend or touchcancel.
            horizontalGestureActive.set(active);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this link, not the launch
        // intent.
        setIntent(intent);
        // The result is ignored here: an unrecognised link leaves the current page as it is,
        // unlike at launch.
        handleDeeplink(intent);
    }

    /**
     * Handles deep links:
     * 1) sara777://upi-callback?...
     * 2) https links on the home host under /deeplink
     * 3) upi://pay?...
     */
    private boolean handleDeeplink(Intent intent) {
        // False makes onCreate load HOME_URL instead.
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;

        // 1) Custom scheme callback
        if ("sara777".equalsIgnoreCase(data.getScheme()) && "upi-callback".equalsIgnoreCase(data.getHost())) {
            // The query is forwarded still encoded. Example: "?status=ok&id=7" becomes HOME_URL +
            // "deeplink/upi-callback?status=ok&id=7".
            String forwardUrl = HOME_URL + "deeplink/upi-callback";
            String q = data.getEncodedQuery();
            if (q != null && !q.isEmpty()) {
                forwardUrl += "?" + q;
            }
            webView.loadUrl(forwardUrl);
            return true;
        }

        // 2) App link
        if ("https".equalsIgnoreCase(data.getScheme())
                && "app.portal.example".equalsIgnoreCase(data.getHost())
                && data.getPath() != null
                && data.getPath().startsWith("/deeplink")) {
            // Only https links on the portal host whose path begins with /deeplink are loaded as
            // they are; other https links fall through to false.
            webView.loadUrl(data.toString());
            return true;
        }

        // 3) UPI intent
        if ("upi".equalsIgnoreCase(data.getScheme())) {
            webView.loadUrl(HOME_URL + "deeplink/upi-callback?raw=" + encode(data.toString()));
            return true;
        }

        return false;
    }

    /**
     * Compares exact lowercase strings, so callers pass a lowercased scheme. "intent" is not
     * listed because shouldOverrideUrlLoading handles it before this check.
     */
    private static boolean isExternalAppScheme(String scheme) {
        if (scheme == null) return false;
        switch (scheme) {
            case "tel":
            case "sms":
            case "mailto":
            case "whatsapp":
            case "upi":
            case "paytm":
            case "phonepe":
            case "gpay":
            case "tez":
            case "paytmmp":
                return true;
            default:
                return false;
        }
    }

    private void openExternalOrStore(Uri uri) {
        try {
            // Opens the URI in whichever app handles its scheme; with no handler, the catch falls
            // back.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // tel, sms, mailto and upi have no mapped package, so a missing handler for them only
            // shows the toast.
            String pkg = mapPackageForScheme(uri.getScheme(), uri.getHost());
            if (pkg != null) {
                openInPlayStore(pkg);
            } else {
                Toast.makeText(this, "No app found to open this link.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openInPlayStore(String pkg) {
        try {
            // Tries the store app's market: URI first; if no app handles it, the store's web page
            // is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    private static String mapPackageForScheme(String scheme, String host) {
        if (scheme == null) return null;
        // Lowercases the scheme itself, so it matches in any case; schemes not listed return null.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "whatsapp":
                return "com.whatsapp";
            case "paytm":
            case "paytmmp":
                return "com.paytm.android";
            case "phonepe":
                return "com.phonepe.app";
            case "gpay":
            case "tez":
                return "com.google.android.apps.nbu.paisa.user";
            default:
                return null;
        }
    }

    private static String encode(String s) {
        try {
            // UTF-8 is always supported, so the fallback of returning the input unencoded is not
            // expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private boolean isPageAtTop() {
        return pageAtTop.get();
    }

    private void enablePullToRefresh(SwipeRefreshLayout swipeRefreshLayout, boolean hardReload) {
    }

    /**
     * Runs the same idempotent detector injection as onPageFinished, only earlier in the load.
     */
    private void enablePageScrollTracking() {
        injectTopDetector();
    }

    private void enableHorizontalGestureEnhancer() {
        injectHorizontalScrollEnhancer();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Stops any pending load before destroy() releases the WebView, and both run before
            // super.onDestroy().
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
