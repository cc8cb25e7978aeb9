/*
 * Runs MainActivity under Robolectric once and prints what happened: the loaded URL, the cookie,
 * the user agent and any toast, instead of asserting. The order of setup matters. The calendar
 * provider, the optional permissions and the paused AsyncTask executor must all be in place before
 * the activity is built. Queued background work is then run and the main looper idled, so the
 * WebView is settled before it is read.
 */
package at.vallezo.app2018;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.CalendarProvider;

/**
 * The start: Robolectric as the app's host opens MainActivity and prints what it did.
 * -Dallow=true grants the calendar permissions first; -Dlink=URL taps that link on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // Sends Robolectric's log output to stdout, so the app's own log lines show up next to the
        // printed values.
        ShadowLog.stream = System.out;
        // Gives webcal links an in-memory calendar to write to, since Robolectric has none.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        if (Boolean.getBoolean("allow")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        }
        // AsyncTasks the activity starts wait in this executor instead of running; runAll below
        // runs them at a known point.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        System.out.println("loaded: " + url);
        System.out.println("cookie: " + CookieManager.getInstance().getCookie(MainActivity.URL));
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());

        // what the WebView does once the page is there
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        // The shadow WebView loads nothing by itself, so the page-lifecycle callbacks are driven
        // by hand with progress at 100.
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        shadow.getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();

        String link = System.getProperty("link");
        if (link != null) {
            System.out.println("link: " + link);
            // The return value is ignored; what the link did shows up only as log output or a
            // toast.
            shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Prints a toast only if one was shown during the run.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
