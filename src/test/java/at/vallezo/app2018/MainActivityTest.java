/*
 * Robolectric tests of MainActivity's WebView shell, its JavaScript bridge, the path that turns a
 * webcal link into a calendar reminder, AppRater's prompt rules and TopCropImageView's matrix.
 * Before each test, start() registers the in-memory calendar provider, reroutes AsyncTask work to
 * a paused executor, builds the activity, runs the queued work and idles the main looper for three
 * seconds. The static URL handler answers every https connection with siteAnswer, so a test sets
 * that field before it triggers work that asks the site. Page views are checked through the lines
 * the IOLSession stub logs under its tag.
 */
package at.vallezo.app2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Start and stop are MM/dd/yyyy HH:mm:ss with %20 for spaces. The calendar test expects the
     * event from 20:15 on 24 Dec 2026 until 22:00 the same day.
     */
    private static final String LINK = "webcal://tvguide.example/reminder?start=12/24/2026%2020:15:00"
            + "&stop=12/24/2026%2022:00:00&Title=Tatort&Description=Krimi&Location=ORF%202";

    /** What the site answers to HEAD requests; it stands in for the site, which can't be reached. */
    private static int siteAnswer;

    static {
        // The JDK lets a stream handler factory be set only once per JVM and throws an Error after
        // that.
        try {
            // Returning null for any protocol but https leaves the JDK's default handlers in
            // charge of those protocols.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    // Each https URL gets this connection. connect and disconnect do nothing, so
                    // no request goes out, and the response code is whatever siteAnswer holds at
                    // that moment.
                    return new HttpURLConnection(url) {
                        @Override
                        public int getResponseCode() {
                            return siteAnswer;
                        }

                        @Override
                        public void connect() {
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public boolean usingProxy() {
                            return false;
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier load of this class; it reads the same field
        }
    }

    /**
     * Each test instance has its own executor. runAll returns how many tasks it ran, which the
     * resume test counts.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void start() {
        // Reset before each test so an HTTP_OK set by an earlier test does not reach this one's
        // site checks.
        siteAnswer = 0;
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // This must come before buildActivity so that tasks started during the activity's setup
        // are queued here rather than run.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        background.runAll();
        // Runs main-looper posts that fall due within three seconds of the paused clock.
        idle(Duration.ofSeconds(3));
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
    }

    @Test
    public void startSetsUpWebViewAndLoadsSite() {
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" / vallezoAppAndroid v2018"));
        assertNotNull(web.getJavascriptInterface("jsInterface"));
        assertEquals("app=android2018", CookieManager.getInstance().getCookie(MainActivity.URL));
        assertEquals(MainActivity.URL, web.getLastLoadedUrl());
        // The first load clears the cache and writes LAST_LOAD, the time that a later resume
        // compares against.
        assertTrue(web.wasClearCacheCalled());
        assertTrue(activity.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE).getLong(MainActivity.LAST_LOAD, 0) > 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void resumeReloadsAfterHalfAnHourPreferringRetirePage() {
        controller.pause().resume();
        // No task is queued here because LAST_LOAD was written moments ago by the first load.
        assertEquals(0, background.runAll());

        siteAnswer = HttpURLConnection.HTTP_OK;
        // Moving LAST_LOAD 31 minutes back (1,860,000 ms) puts it past the half hour, so the next
        // resume reloads.
        activity.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(MainActivity.LAST_LOAD, new Date().getTime() - 31 * 60 * 1000).apply();
        controller.pause().resume();
        // While the reload is pending, the WebView is hidden behind the state overlay.
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // Exactly one task, the site check, runs; the fake handler answers it with HTTP_OK, which
        // leads the activity to load the retire page.
        assertEquals(1, background.runAll());
        idle(Duration.ZERO);
        assertEquals(MainActivity.URL + "TV-Programm-App-Retire/", web.getLastLoadedUrl());
    }

    @Test
    public void progressFillsBarAndHidesOverlayWhenDone() {
        ProgressBar bar = activity.findViewById(R.id.progressbar);
        client().onPageStarted(webView, MainActivity.URL, null);
        chrome().onProgressChanged(webView, 40);
        // Idling lets the activity's posted view updates run before the bar and overlay are read.
        idle(Duration.ofSeconds(1));
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, overlay().getVisibility());

        chrome().onProgressChanged(webView, 100);
        idle(Duration.ofSeconds(1));
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void connectionErrorShowsOverlayUntilOnlineAgain() throws InterruptedException {
        // The page's "vallezo:loaded" console line is consumed (true) and hides the overlay.
        assertTrue(chrome().onConsoleMessage(new ConsoleMessage("vallezo:loaded", "", 0, ConsoleMessage.MessageLevel.LOG)));
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay().getVisibility());
        // An error for another host must not bring the overlay back.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://ads.example/");
        // A proxy implementing WebResourceRequest: isForMainFrame answers false, and every other
        // method, getUrl included, answers the logo's Uri. An error for a sub-resource like this
        // also leaves the overlay hidden.
        WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> "isForMainFrame".equals(method.getName()) ? false : Uri.parse(MainActivity.URL + "logo.png"));
        client().onReceivedError(webView, picture, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            @Override
            public CharSequence getDescription() {
                return "";
            }
        });
        assertEquals(View.GONE, overlay().getVisibility());

        // A connect error on the site's own main URL, followed by page finish, shows the overlay
        // with the server-failed text and hides the WebView.
        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "", MainActivity.URL);
        client().onPageFinished(webView, MainActivity.URL);
        idle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(activity.getString(R.string.error_server_failed), errorText());
        // A tap on the overlay reloads the page exactly once.
        overlay().performClick();
        assertEquals(1, web.getReloadInvocations());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, a host-lookup error shows the no-connection text instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", MainActivity.URL);
        assertEquals(activity.getString(R.string.error_no_connection), errorText());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, 2.5 s of real time plus a looper pass is enough for the
        // activity to reload again by itself.
        Thread.sleep(2500);
        idle(Duration.ZERO);
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void finishedPageGetsScriptAndPageView() {
        // Each pair is a page URL and the tracking category it must map to. The stub logs "<type>
        // <category>", so each finish must leave "Appeared <category>" as the last line.
        String[][] pages = {
                {MainActivity.URL, "Service/Homepage/Homepage/vallezo.at"},
                {MainActivity.URL + "referenz/impressum", "Service/Unternehmenskommunikation/Unternehmenskommunikation/vallezo.at"},
                {MainActivity.URL + "sender/orf1", "Service/ProgrammeUndLokalfuehrer/Tvprogramme/vallezo.at"}};
        for (String[] page : pages) {
            client().onPageStarted(webView, page[0], null);
            client().onPageFinished(webView, page[0]);
            assertEquals("Appeared " + page[1], lastLog());
        }
        // After a finish, the last loaded URL is a javascript: URL whose script logs the
        // "vallezo:loaded" marker; the test requires it to be a single line.
        String script = web.getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:(function() { console.log('vallezo:loaded');"));
        assertFalse(script.contains("\n"));
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void webcalLinkAddsReminderOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // true means the WebView does not navigate; the activity handles the link itself.
        assertTrue(client().shouldOverrideUrlLoading(webView, LINK));
        assertEquals("Reminder hinzugefügt", ShadowToast.getTextOfLatestToast());

        ContentResolver resolver = activity.getContentResolver();
        Cursor calendar = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME}, null, null, null);
        // The reminder went into a calendar the activity created under this name.
        assertTrue(calendar.moveToFirst());
        assertEquals("ValleZo Reminder", calendar.getString(1));
        Cursor event = resolver.query(Events.CONTENT_URI, new String[]{Events._ID, Events.CALENDAR_ID, Events.TITLE,
                Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND}, null, null, null);
        assertTrue(event.moveToFirst());
        // The event belongs to that calendar.
        assertEquals(calendar.getLong(0), event.getLong(1));
        assertEquals("Tatort|Krimi|ORF 2", event.getString(2) + "|" + event.getString(3) + "|" + event.getString(4));
        Calendar start = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so start is 20:15:00.000 on 24 Dec 2026 in
        // the default time zone, the zone the link's dates are read in.
        start.clear();
        start.set(2026, Calendar.DECEMBER, 24, 20, 15);
        assertEquals(start.getTimeInMillis(), event.getLong(5));
        // 22:00 minus 20:15 is 105 minutes, or 6,300,000 ms.
        assertEquals(start.getTimeInMillis() + 105 * 60 * 1000, event.getLong(6));
        Cursor reminder = resolver.query(Reminders.CONTENT_URI,
                new String[]{Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD}, null, null, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(event.getLong(0), reminder.getLong(0));
        // The reminder is an alert 10 minutes before the start.
        assertEquals(10, reminder.getInt(1));
        assertEquals(Reminders.METHOD_ALERT, reminder.getInt(2));

        // The same link a second time finds its event already there: a different toast and still
        // one event.
        assertTrue(client().shouldOverrideUrlLoading(webView, LINK));
        assertEquals("Reminder bereits hinzugefügt", ShadowToast.getTextOfLatestToast());
        assertEquals(1, resolver.query(Events.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void webcalLinkWithoutPermissionOrDateAddsNothing() {
        assertTrue(client().shouldOverrideUrlLoading(webView, LINK));
        // Without calendar permission, WRITE_CALENDAR is the first permission the activity asks
        // for, and nothing is written.
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Benötige Zugriff auf Kalender", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getContentResolver().query(Events.CONTENT_URI, null, null, null, null).getCount());

        // A start that does not parse as a date gives the error toast but is still consumed
        // (true).
        assertTrue(client().shouldOverrideUrlLoading(webView, "webcal://tvguide.example/reminder?start=morgen"));
        assertEquals("Fehler beim hinzufügen des Reminder", ShadowToast.getTextOfLatestToast());
        // A normal site link is not a webcal link, so false lets the WebView load it.
        assertFalse(client().shouldOverrideUrlLoading(webView, MainActivity.URL + "sender/orf1"));
    }

    @Test
    public void newWindowOpensInBrowser() {
        // The anchor's URL comes from the hit test result. onCreateWindow opens it with an
        // ACTION_VIEW intent and returns true.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://partner.example/"));
        assertTrue(chrome().onCreateWindow(webView, false, true, null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://partner.example/", intent.getDataString());

        // With activity checks on, Robolectric finds no activity for the intent, and
        // onCreateWindow then returns false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(chrome().onCreateWindow(webView, false, true, null));
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // An unknown hit type with no URL opens nothing.
        assertFalse(chrome().onCreateWindow(webView, false, false, null));
    }

    @Test
    public void backGoesBackInPageElseFinishes() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.setCanGoBack(true);
        chrome().onConsoleMessage(new ConsoleMessage("vallezo:loaded", "", 0, ConsoleMessage.MessageLevel.LOG));
        // The back key is consumed in both cases: it goes back in the WebView while there is
        // history, and otherwise finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void javaScriptBridgeShowsToastAndTracks() {
        // The bridge is the object registered under the name "jsInterface".
        MainActivity.WebViewJavaScriptInterface bridge = (MainActivity.WebViewJavaScriptInterface) web.getJavascriptInterface("jsInterface");
        bridge.showToast("Merkliste gespeichert");
        assertEquals("Merkliste gespeichert", ShadowToast.getTextOfLatestToast());
        // track maps a URL to the same category that a page finish would log for it.
        bridge.track(MainActivity.URL + "sender/orf1");
        assertEquals("Appeared Service/ProgrammeUndLokalfuehrer/Tvprogramme/vallezo.at", lastLog());
    }

    @Test
    public void rateDialogAfterSevenLaunchesOverThreeDaysUntilDeclined() {
        // Launches are numbered from 2 because the test relies on the activity's setup having
        // counted launch 1. Seven launches within the first three days show no dialog.
        for (int launch = 2; launch <= 7; launch++) {
            AppRater.app_launched(activity);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog prompt = promptAfterThreeDays();
        // "Später" stores nothing, so the next launch (the ninth) builds a new dialog.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(Duration.ZERO);
        AppRater.app_launched(activity);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(prompt, again);
        // "Nein, danke" stores the stop flag, so the following launch returns early and the latest
        // dialog stays the same one.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ZERO);
        AppRater.app_launched(activity);
        assertSame(again, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void rateButtonOpensStorePage() {
        // Setup, five launches here and the one in promptAfterThreeDays make 7, exactly the
        // threshold.
        for (int launch = 2; launch <= 6; launch++) {
            AppRater.app_launched(activity);
        }
        promptAfterThreeDays().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store URI carries the app's package name.
        assertEquals("market://details?id=at.vallezo.app2018", intent.getDataString());
    }

    @Test
    public void topCropImageCoversViewFromTopLeft() {
        TopCropImageView view = new TopCropImageView(activity);
        // A 100×50 drawable in a 300×300 view gets the larger of the two ratios, max(300/100,
        // 300/50) = 6, so it covers the view. The translation stays 0, 0, so the picture is
        // anchored top-left.
        view.layout(0, 0, 300, 300);
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(100);
        picture.setIntrinsicHeight(50);
        view.setImageDrawable(picture);
        float[] values = new float[9];

        // The layout is repeated after the drawable is set, and the matrix is read only after this
        // second layout.
        view.layout(0, 0, 300, 300);
        view.getImageMatrix().getValues(values);
        assertEquals("6.0 6.0 0.0 0.0", values[Matrix.MSCALE_X] + " " + values[Matrix.MSCALE_Y] + " "
                + values[Matrix.MTRANS_X] + " " + values[Matrix.MTRANS_Y]);
        // For a 300×60 view the ratios are 3 and 1.2, so the scale is 3.
        view.layout(0, 0, 300, 60);
        view.getImageMatrix().getValues(values);
        assertEquals(3f, values[Matrix.MSCALE_X], 0f);
    }

    /**
     * Moves FIRST_LAUNCH back exactly three days (259,200,000 ms), which meets AppRater's >= test,
     * then counts one more launch.
     */
    private AlertDialog promptAfterThreeDays() {
        activity.getSharedPreferences(AppRater.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(AppRater.FIRST_LAUNCH, new Date().getTime() - Duration.ofDays(3).toMillis()).apply();
        AppRater.app_launched(activity);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        return prompt;
    }

    private void idle(Duration duration) {
        // Advances the paused main looper's clock and runs posts that fall due by then;
        // Duration.ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private WebViewClient client() {
        return web.getWebViewClient();
    }

    private WebChromeClient chrome() {
        return web.getWebChromeClient();
    }

    private View overlay() {
        return activity.findViewById(R.id.stateOverlay);
    }

    private String errorText() {
        return ((TextView) activity.findViewById(R.id.errorText)).getText().toString();
    }

    private static String lastLog() {
        // The IOLSession stub logs under this tag. This throws if no line has been logged yet.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("IOLSession");
        return logs.get(logs.size() - 1).msg;
    }
}
