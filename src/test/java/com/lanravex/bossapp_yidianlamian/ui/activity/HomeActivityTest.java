/*
 * Tests HomeActivity as started from the manifest's launcher intent. They cover the loading screen
 * and progress bar while the engine's webview loads, the error layout and reload, back-key
 * handling inside the webview, activity events the engine declines, and the font scale. Page
 * events are simulated by calling the WebViewClient and WebChromeClient registered on the shadow
 * webview, because Robolectric loads no page itself. launch() and webView() are shared with the
 * other test classes, which start the app the same way.
 */
package com.lanravex.bossapp_yidianlamian.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Starts the activity that the manifest's launcher intent names, as Android does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<HomeActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity from the manifest and
        // returns null if none is declared, which would make the next line throw.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the engine's webview
        // exists and its first URL has been requested when this returns. The cast assumes the
        // launcher activity is HomeActivity.
        return (ActivityController<HomeActivity>) Robolectric.buildActivity(cls, intent).setup();
    }

    static WebView webView(HomeActivity activity) {
        return activity.mWebView.obtainWebview();
    }

    @Test
    public void startShowsLoadingThenThePage() throws Exception {
        HomeActivity activity = launch().get();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(View.VISIBLE, activity.mLoadingLayout.getVisibility());
        assertTrue(activity.mGifView.isPlaying());
        assertEquals(0, activity.mProgressBar.getProgress());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Each load URL carries a timestamp query parameter; the reload test relies on it to tell
        // two loads apart.
        assertTrue(shadow.getLastLoadedUrl().startsWith("https://op.bossapp.example/edwebapp2/index.html?timestamp="));

        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, activity.mProgressBar.getProgress());

        // A finished page sets the bar to 100 even though the last progress reported was 40.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertEquals(100, activity.mProgressBar.getProgress());
        assertEquals(View.GONE, activity.mLoadingLayout.getVisibility());
        assertFalse(activity.mGifView.isPlaying());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void loadErrorShowsErrorLayoutAndReloadLoadsAFreshUrl() throws Exception {
        HomeActivity activity = launch().get();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        String first = shadow.getLastLoadedUrl();
        WebResourceRequest request = mock(WebResourceRequest.class);
        // The stub SDK passes an error on to the activity only for the main frame, so the mock
        // must report true here.
        when(request.isForMainFrame()).thenReturn(true);

        shadow.getWebViewClient().onReceivedError(web, request, mock(WebResourceError.class));
        assertEquals(View.GONE, activity.mLoadingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.mLoadingErrorLayout.getVisibility());
        // WebView reports a failed load as finished as well, so the error state must keep the
        // webview hidden through this callback.
        shadow.getWebViewClient().onPageFinished(web, first);
        assertEquals(View.INVISIBLE, web.getVisibility());

        // Moves the clock forward one second so that the reload's timestamp cannot equal the first
        // one; without it, the inequality check below could fail.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.mReloadBtn.performClick();
        assertEquals(View.VISIBLE, activity.mLoadingLayout.getVisibility());
        assertEquals(View.GONE, activity.mLoadingErrorLayout.getVisibility());
        assertNotEquals(first, shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void backKeyGoesBackInTheWebviewHistory() throws Exception {
        HomeActivity activity = launch().get();
        WebView web = webView(activity);
        // Two history entries give the webview a page to go back to.
        shadowOf(web).pushEntryToHistory("https://op.bossapp.example/a");
        shadowOf(web).pushEntryToHistory("https://op.bossapp.example/b");
        // The focused webview's key listener gets the keys first; Robolectric's WebView does not
        // dispatch them, so the test calls the listener as View.dispatchKeyEvent would.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eventsTheEngineDeclinesReachTheActivity() throws Exception {
        ActivityController<HomeActivity> controller = launch();
        HomeActivity activity = controller.get();
        // The engine declines every activity event here, so these calls fall through to the
        // activity's own handling. A null result intent must not throw.
        assertFalse(activity.onCreateOptionsMenu(mock(Menu.class)));
        activity.onActivityResult(1, Activity.RESULT_OK, null);

        // The back key goes through Activity.dispatchKeyEvent, the path of a real key press,
        // instead of through the webview's listener.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void fontScaleIsResetToOne() throws Exception {
        // Raises the font scale before launch; the activity must bring its own configuration back
        // to exactly 1.0, which the zero delta below enforces.
        RuntimeEnvironment.setFontScale(1.5f);
        HomeActivity activity = launch().get();
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);
    }
}
