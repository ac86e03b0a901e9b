/*
 * Tests MainActivity under Robolectric, with WebView replaced by a shadow that also records
 * evaluated scripts and stopLoading. Each test first calls start or launch, which fill the shared
 * controller, activity, webView and shadow fields; every other helper reads those fields. The
 * tests then drive the activity through intents, WebView client callbacks, page-bridge calls and
 * touch events. Assertions cover launch, manifest routing, deep links, external links and
 * fallbacks, page progress and script injection, pull-to-refresh, geolocation prompts, back
 * navigation and teardown.
 */
package com.prisaren.saraOfficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    private static final String HOME_URL = "https://app.portal.example/";

    /** Robolectric's WebView, also recording every script evaluated and stopLoading. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Filled in call order, so tests read scripts by index; index 0 is the first script
         * evaluated since the activity started.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Set by stopLoading and never cleared, so the destroy test can see that the call happened
         * at least once.
         */
        boolean stopped;

        /**
         * Records the script before delegating, so the base shadow's handling of the callback
         * still runs.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        /**
         * Only sets the flag and does not call the base implementation.
         */
        @Implementation
        protected void stopLoading() {
            stopped = true;
        }
    }

    /**
     * Set by start; a second start in the same test replaces all four fields with a new activity,
     * as the deep-link test does for each case.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private RecordingWebView shadow;

    private void start(Intent intent) {
        // setup() runs create, start and resume, so the first loadUrl has already happened when
        // start returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // Shadow.extract yields RecordingWebView because @Config registers it as the shadow for
        // WebView.
        shadow = Shadow.extract(webView);
    }

    private void launch() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Adds BROWSABLE, the category a link from a browser carries; the manifest test resolves these
     * intents with MATCH_DEFAULT_ONLY.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Calls a page bridge's method as the page's script does. */
    private void callBridge(String bridge, String method, boolean value) throws Exception {
        // Returns the object the activity registered under that name; with no such bridge it is
        // null and the next line throws.
        Object target = shadow.getJavascriptInterface(bridge);
        // getMethod finds only a public method taking one boolean. setAccessible lets invoke work
        // even when the bridge's own class is not public.
        Method m = target.getClass().getMethod(method, boolean.class);
        m.setAccessible(true);
        m.invoke(target, value);
    }

    /**
     * Stub request where only the URL and the main-frame flag vary; hasGesture is true, as for a
     * user tap.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * True means the client handled the URL itself; false means the WebView loads it. Every call
     * is asked as a main-frame request.
     */
    private boolean override(String url) {
        return shadow.getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true));
    }

    private Intent nextStarted() {
        // Removes and returns the oldest recorded started intent, or null when none is left, so
        // each call consumes one start.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime equals eventTime and metaState is 0; the event is recycled after dispatch
        // because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void launchLoadsHomeUrlWithJavaScriptAndBridges() {
        launch();
        assertEquals(HOME_URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("NativeBridgeTop"));
        assertNotNull(shadow.getJavascriptInterface("NativeBridgeGestures"));
    }

    @Test
    public void manifestRoutesLauncherAndLinksToMainActivity() {
        // setPackage limits resolution to this app's own manifest filters. MATCH_DEFAULT_ONLY also
        // requires each link filter to include the DEFAULT category.
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(launcher, 0).activityInfo.name);
        for (String uri : new String[] {"sara777://upi-callback?status=ok",
                "https://app.portal.example/deeplink/order", "upi://pay?pa=shop@bank"}) {
            ResolveInfo info = pm.resolveActivity(link(uri).setPackage(context.getPackageName()),
                    PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull(uri, info);
            assertEquals(uri, MainActivity.class.getName(), info.activityInfo.name);
        }
        assertEquals(R.mipmap.ic_launcher, context.getApplicationInfo().icon);
        assertNotNull(context.getDrawable(context.getApplicationInfo().icon));
    }

    @Test
    public void deepLinksAtLaunchAreForwarded() {
        // Custom-scheme callback maps to HOME_URL + "deeplink/" + host, with the query carried
        // over.
        start(link("sara777://upi-callback?status=SUCCESS&txnId=42"));
        assertEquals(HOME_URL + "deeplink/upi-callback?status=SUCCESS&txnId=42", shadow.getLastLoadedUrl());
        // The encoded query must pass through unchanged: %26, %3D and %25 stay encoded rather than
        // being decoded.
        start(link("sara777://upi-callback?ref=a%26b%3Dc&note=50%25"));
        assertEquals(HOME_URL + "deeplink/upi-callback?ref=a%26b%3Dc&note=50%25", shadow.getLastLoadedUrl());
        // Upper-case scheme is still recognised; with no query, nothing follows the path.
        start(link("SARA777://upi-callback"));
        assertEquals(HOME_URL + "deeplink/upi-callback", shadow.getLastLoadedUrl());
        // An https link already under deeplink/ on the home host is loaded as is.
        start(link("https://app.portal.example/deeplink/order/7?x=1"));
        assertEquals("https://app.portal.example/deeplink/order/7?x=1", shadow.getLastLoadedUrl());
        // A payment-scheme link is wrapped whole as the raw parameter, fully encoded: ':' becomes
        // %3A, '/' %2F, '?' %3F, '@' %40, '&' %26, '=' %3D.
        start(link("upi://pay?pa=shop@bank&am=10"));
        assertEquals(HOME_URL + "deeplink/upi-callback?raw=upi%3A%2F%2Fpay%3Fpa%3Dshop%40bank%26am%3D10",
                shadow.getLastLoadedUrl());
        // An https link on the home host outside deeplink/ falls back to the home URL.
        start(link("https://app.portal.example/account"));
        assertEquals(HOME_URL, shadow.getLastLoadedUrl());
    }

    @Test
    public void deepLinkWhileRunningLoadsOnlyWhenRecognised() {
        launch();
        // newIntent reaches the running activity. A link on another host leaves the last loaded
        // URL unchanged.
        controller.newIntent(link("https://other.example/deeplink/x"));
        assertEquals(HOME_URL, shadow.getLastLoadedUrl());
        controller.newIntent(link("sara777://upi-callback?status=FAILURE"));
        assertEquals(HOME_URL + "deeplink/upi-callback?status=FAILURE", shadow.getLastLoadedUrl());
    }

    @Test
    public void pageLinksToOtherAppsOpenThem() {
        launch();
        // Web URLs stay in the WebView and start nothing.
        assertFalse(override("https://app.portal.example/next"));
        assertFalse(override("http://example.com/"));
        assertNull(nextStarted());
        // Each of these schemes is expected to start an ACTION_VIEW intent whose data string is
        // the URL exactly as given.
        for (String uri : new String[] {"tel:123", "sms:123", "mailto:a@b.example", "whatsapp://send?text=hi",
                "upi://pay?pa=a@b", "paytm://x", "phonepe://x", "gpay://x", "tez://x", "paytmmp://x"}) {
            assertTrue(uri, override(uri));
            Intent started = nextStarted();
            assertEquals(uri, Intent.ACTION_VIEW, started.getAction());
            assertEquals(uri, started.getDataString());
        }
        // The intent: link names a component and a selector. The started intent must drop both,
        // gain BROWSABLE, and carry only the scheme's data URI.
        assertTrue(override("intent://scan/#Intent;scheme=zxing;action=android.intent.action.VIEW;"
                + "component=com.example/.Secret;SEL;scheme=zxing;end"));
        Intent started = nextStarted();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertNull(started.getSelector());
    }

    @Test
    public void pageLinksWithNoAppFallBack() {
        launch();
        // Makes startActivity throw when nothing resolves, which is what drives every fallback
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Registers one activity that handles only market: views, so store links resolve and the
        // other schemes in this test do not.
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);

        // A javascript: fallback is not loaded: the URL stays HOME_URL, yet the link still counts
        // as handled.
        assertTrue(override("intent://x/#Intent;scheme=none;S.browser_fallback_url=javascript%3Aalert(1);end"));
        assertEquals(HOME_URL, shadow.getLastLoadedUrl());
        // An https fallback is percent-decoded and loaded in the WebView.
        assertTrue(override("intent://x/#Intent;scheme=none;S.browser_fallback_url=https%3A%2F%2Fshop.example%2F;end"));
        assertEquals("https://shop.example/", shadow.getLastLoadedUrl());

        // An uninstalled app's scheme falls back to its store details page.
        assertTrue(override("whatsapp://send?text=hi"));
        assertEquals("market://details?id=com.whatsapp", nextStarted().getDataString());
        // Scheme matching ignores case: mixed case gets the same store fallback.
        assertTrue(override("PhonePe://pay"));
        assertEquals("market://details?id=com.phonepe.app", nextStarted().getDataString());

        // No handler and no store fallback for tel:, so only a toast is shown.
        assertTrue(override("tel:123"));
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
        // The malformed extra is expected to make parsing fail, giving a different toast.
        assertTrue(override("intent:#Intent;X.bad=1;end"));
        assertEquals("Invalid intent link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLoadShowsProgressInjectsScriptsAndReportsMainFrameErrors() {
        launch();
        WebViewClient client = shadow.getWebViewClient();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // Hidden first, so the next VISIBLE check proves that onPageStarted showed the bar.
        bar.setVisibility(View.GONE);

        client.onPageStarted(webView, HOME_URL, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, bar.getProgress());
        // Commit-visible injects the top detector once.
        client.onPageCommitVisible(webView, HOME_URL);
        assertEquals(1, shadow.scripts.size());
        assertTrue(shadow.scripts.get(0).contains("__topDetectorInstalled"));

        client.onPageFinished(webView, HOME_URL);
        assertEquals(View.GONE, bar.getVisibility());
        // The finish callback posts delayed work. Nothing runs at 199 ms; at 200 ms two more
        // scripts run, the top detector again and then the enhancer, so the count goes from 1 to
        // 3.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(1, shadow.scripts.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(3, shadow.scripts.size());
        assertTrue(shadow.scripts.get(1).contains("__topDetectorInstalled"));
        assertTrue(shadow.scripts.get(2).contains("__hzEnhancerInstalled"));

        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Shown first, so the subresource case can prove the bar is left alone.
        bar.setVisibility(View.VISIBLE);
        // An error on a non-main-frame request changes nothing: no toast, and the bar stays
        // visible.
        client.onReceivedError(webView, request(HOME_URL + "logo.png", false), error);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A main-frame error hides the bar and toasts the error's description.
        client.onReceivedError(webView, request(HOME_URL, true), error);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses at y=50, moves in 40 px steps from 80 to 400 (nine moves), then releases: a 350 px
     * drag, far enough that refresh starts when allowed, as the second pull shows.
     */
    private void pull(SwipeRefreshLayout refresh) {
        touch(refresh, MotionEvent.ACTION_DOWN, 100, 50);
        for (int y = 80; y <= 400; y += 40) {
            touch(refresh, MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(refresh, MotionEvent.ACTION_UP, 100, 400);
    }

    @Test
    public void pullRefreshesOnlyAtTop() throws Exception {
        launch();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);
        // The page reports not being at the top, so the pull must not refresh.
        callBridge("NativeBridgeTop", "setAtTop", false);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
        // A touch on the page while not at the top turns refresh off. Reporting the top
        // mid-gesture takes effect when the gesture ends.
        touch(webView, MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(refresh.isEnabled());
        callBridge("NativeBridgeTop", "setAtTop", true);
        touch(webView, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(refresh.isEnabled());
        pull(refresh);
        assertTrue(refresh.isRefreshing());

        // The layout calls its listener once the spinner's animation ends, which needs drawing.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh listener is expected to reload the page exactly once.
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void horizontalGesturesTurnRefreshOffUntilTheyEnd() throws Exception {
        launch();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);
        // A move of 100 px across and 5 px down counts as horizontal and turns refresh off.
        touch(webView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(webView, MotionEvent.ACTION_MOVE, 200, 105);
        assertFalse(refresh.isEnabled());
        // A later large vertical move does not turn it back on; only the gesture's end does.
        touch(webView, MotionEvent.ACTION_MOVE, 205, 300);
        assertFalse(refresh.isEnabled());
        touch(webView, MotionEvent.ACTION_UP, 205, 300);
        assertTrue(refresh.isEnabled());

        // While the page reports a horizontal area, a touch down alone turns refresh off, and
        // CANCEL ends the gesture as UP does.
        callBridge("NativeBridgeGestures", "setInHorizontalArea", true);
        touch(webView, MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(refresh.isEnabled());
        touch(webView, MotionEvent.ACTION_CANCEL, 100, 100);
        assertTrue(refresh.isEnabled());
        // After that gesture ends, a new touch down leaves refresh on.
        touch(webView, MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void geolocationIsGivenOnlyWhenTheUserAllowsIt() {
        launch();
        List<Boolean> answers = new ArrayList<>();
        // The first round clicks allow, the second deny, so the answers must be [true, false].
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        for (int i = 0; i < buttons.length; i++) {
            // The callback expects the prompt's origin to be echoed back and retain to always be
            // false.
            shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME_URL, (origin, allow, retain) -> {
                assertEquals(HOME_URL, origin);
                assertFalse(retain);
                answers.add(allow);
            });
            ShadowLooper.idleMainLooper();
            // Pending work has run but nothing was clicked, so this round has added no answer yet.
            assertEquals("nothing is given before the user answers", i, answers.size());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void backGoesThroughPageHistoryThenLeaves() {
        launch();
        // With page history, back goes back a page and the activity stays open.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Without history, goBack is not called again and the activity finishes.
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyStopsAndDestroysTheWebView() {
        launch();
        // Destroy is expected to stop loading and then destroy the WebView.
        controller.destroy();
        assertTrue(shadow.stopped);
        assertTrue(shadow.wasDestroyCalled());
    }
}
