/*
 * Hosts a full-screen WebView that shows a TV guide site, with a state overlay covering it while a
 * page loads or after a failure. onCreate configures the WebView, its Chrome and view clients, a
 * cookie and a JavaScript bridge. loadContent then picks a start URL with a background HEAD
 * request and loads it. The shared error field links the callbacks: onPageStarted sets it to 1,
 * onReceivedError stores the negative WebViewClient error code, and the finish and progress
 * handlers hide the overlay only while it is still positive. While offline, a Timer polls
 * connectivity and reloads the page once a network returns.
 */
package at.vallezo.app2018;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    static final String LAST_LOAD = "lastLoad";
    static final String PREFERENCES = "at.vallezo.app.preferences";
    static final String COOKIE = "android2018";

    /**
     * Devices from Android M on use HTTPS and older ones plain HTTP; the same value is the
     * fallback page, the cookie target and the base of the probed start page.
     */
    static final String URL = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? "https://tvguide.example/" : "http://tvguide.example/";

    private WebView wv;
    private SharedPreferences preferences;
    /**
     * Connectivity poller created by showConnectionError while offline; it is cancelled on
     * destroy, when Back leaves the activity, and by its own task once online.
     */
    private Timer checkTimer;
    /**
     * Full-screen cover that shows a spinner or an error text; tapping it reloads the WebView.
     */
    private Overlay stateOverlay;
    /**
     * Holds 0 before the first page starts, 1 while a page loads without fault, or the negative
     * WebViewClient error code of the last failure; the "> 0" tests in the progress and finish
     * handlers rely on those codes being below zero.
     */
    private int error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IOLSession sessionObj = IOLSession.getSessionForType(IOLSessionType.OEWA);
        // Initialize the tracking session
        sessionObj.initIOLSession(getApplicationContext(),
                "YOUR_IOL_OFFER_ID", false, IOLSessionPrivacySetting.LIN);
        // The boolean resource decides whether rotation is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        setContentView(R.layout.activity_main);

        wv = findViewById(R.id.webView);
        stateOverlay = new Overlay(findViewById(R.id.stateOverlay));
        // Tapping the overlay reloads the current page, which restarts the start/finish cycle that
        // hides the overlay again.
        stateOverlay.setReloadListener(new Runnable() {
            @Override
            public void run() {
                wv.reload();
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSupportMultipleWindows(true);
        wv.getSettings().setDomStorageEnabled(true);
        // Appends a fixed app marker to the stock user agent, so the server sees it on every
        // request.
        wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString() + " / vallezoAppAndroid v2018");
        // Exposes WebViewJavaScriptInterface to page scripts as the global jsInterface object;
        // only its @JavascriptInterface methods are callable.
        wv.addJavascriptInterface(new WebViewJavaScriptInterface(this), "jsInterface");

        // Hardware layer on KitKat and later, software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The top progress bar follows page load progress and fades in and out with the two
        // animators below.
        final ProgressBar pb = findViewById(R.id.progressbar);
        final Animator fadeIn = AnimatorInflater.loadAnimator(this, android.R.animator.fade_in);
        fadeIn.setTarget(pb);
        final Animator fadeOut = AnimatorInflater.loadAnimator(this, android.R.animator.fade_out);
        fadeOut.setTarget(pb);

        wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Fades in only while a load is under way, the bar is not fully shown and not
                // already fading in; cancelling fadeOut first keeps the two animations from
                // fighting over alpha.
                if (newProgress < 100 && !fadeIn.isRunning() && pb.getAlpha() < 1) {
                    fadeOut.cancel();
                    fadeIn.start();
                }
                pb.setProgress(newProgress);
                // At 100 percent the bar fades out and the overlay is hidden, but only when online
                // and no error code has been stored since the page started.
                if (newProgress == 100 && isOnline() && error > 0) {
                    fadeIn.cancel();
                    fadeOut.start();
                    hideConnectionError();
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new-window request carries no URL, so the link is taken from the last hit
                // test; returning false refuses the window when there is no link or no app to open
                // it.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                if (data == null) {
                    return false;
                }
                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The page signals that it has loaded by writing this exact text to the console;
                // matching it hides the overlay, and returning true marks the message handled.
                if ("vallezo:loaded".equals(consoleMessage.message())) {
                    hideConnectionError();
                    return true;
                }
                return false;
            }
        });
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // webcal links become calendar reminders instead of navigations; start and stop
                // must use MM/dd/yyyy HH:mm:ss, and Title, Description and Location are passed on
                // as given.
                if (url != null && url.startsWith("webcal://")) {
                    Uri uri = Uri.parse(url);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    try {

                        Calendar from = Calendar.getInstance();
                        from.setTime(dateFormat.parse(uri.getQueryParameter("start")));

                        Calendar to = Calendar.getInstance();
                        to.setTime(dateFormat.parse(uri.getQueryParameter("stop")));

                        ReminderHelper.getInstance(MainActivity.this).addReminder(from, to, uri.getQueryParameter("Title"), uri.getQueryParameter("Description"), uri.getQueryParameter("Location"));
                    }
                    catch (Exception e) {
                        // A missing or malformed start or stop ends up here, as does any exception
                        // from ReminderHelper, and the user sees a short German error toast.
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "Fehler beim hinzufügen des Reminder", Toast.LENGTH_SHORT).show();
                    }

                    // Returning true for every webcal link, even a failed one, stops the WebView
                    // from trying to load that scheme.
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only failures of URLs containing the guide host name switch to the error
                // overlay; errors from other hosts are ignored.
                if (failingUrl.contains("tvguide")) {
                    error = errorCode;
                    showConnectionError();
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webError) {
                // The newer callback also fires for subresources, so only main-frame failures are
                // forwarded to the handler above.
                if (request.isForMainFrame()) {
                    onReceivedError(view, webError.getErrorCode(), webError.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                // Marks the new load as error-free so far; onReceivedError may overwrite this with
                // a negative code before onPageFinished runs.
                error = 1;


            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Skips failed and blank pages; for any other page the overlay goes away, the
                // asset script runs and one view event is logged.
                if (error > 0 && !"about:blank".equals(url)) {
                    hideConnectionError();
                    injectScript(view, "script.js");
                    String trackingPath = "Service/Homepage/Homepage/vallezo.at";
                    // The site root keeps the homepage path, pages under referenz/ get their own
                    // path, and every other page gets the TV programme path.
                    if (url.endsWith("tvguide.example/")) {
                        trackingPath = "Service/Homepage/Homepage/vallezo.at";
                    }
                    else if (url.contains("tvguide.example/referenz/")) {
                        trackingPath = "Service/Unternehmenskommunikation/Unternehmenskommunikation/vallezo.at";
                    }
                    else {
                        trackingPath = "Service/ProgrammeUndLokalfuehrer/Tvprogramme/vallezo.at";
                    }

                    IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(
                            new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, trackingPath, "")
                    );
                }
            }

        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Sets the app cookie for the base URL before the first load, so the server receives it on
        // the initial request.
        cookieManager.setCookie(URL, "app=" + COOKIE);


        // Must be assigned before loadContent, because AsyncLoader.onPostExecute writes the load
        // time here.
        preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        loadContent();
        AppRater.app_launched(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        long now = new Date().getTime();
        // Reloads when the last load is more than 30 minutes old (1000 * 60 * 30 = 1,800,000 ms);
        // with no stored time the default 0 makes the gap huge, so the check passes. The overlay
        // is shown without text and the WebView is hidden until the new page finishes.
        if (now - preferences.getLong(LAST_LOAD, 0L) > 1000 * 60 * 30) {
            stateOverlay.setMessage("");
            stateOverlay.show();
            wv.setVisibility(View.GONE);
            loadContent();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the poller so its task no longer schedules reloads after the activity is gone.
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        super.onDestroy();
    }

    private void hideConnectionError() {
        stateOverlay.hide();
        wv.setVisibility(View.VISIBLE);
    }

    private void showConnectionError() {


        // Defaults to the server-failure text; the no-connection text replaces it only when the
        // device has no network.
        String message = getResources().getString(R.string.error_server_failed);

        if (!isOnline()) {
            message = getResources().getString(R.string.error_no_connection);
            // Cancels any earlier poller so repeated errors leave only one; the new one checks
            // every 2000 ms after an initial 2000 ms delay.
            if (this.checkTimer != null) {
                this.checkTimer.cancel();
            }
            this.checkTimer = new Timer();
            this.checkTimer.scheduleAtFixedRate(getCheckTask(), 2000, 2000);
        }
        stateOverlay.setMessage(message);
        stateOverlay.show();
        wv.setVisibility(View.GONE);
    }

    /**
     * Uses the active network's connected-or-connecting state, so a network still being set up
     * counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held Back key is handled here; repeats go to the default
        // handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // History is used only while the WebView is shown; behind the error overlay, Back
            // leaves the activity instead.
            if (wv.canGoBack() && wv.getVisibility() == View.VISIBLE) {
                wv.goBack();
            }
            else {
                if (checkTimer != null) {
                    checkTimer.cancel();
                    checkTimer.purge();
                }
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * A name containing .js after its first character is read as an asset file; any other string
     * is taken as script text itself. Asset lines are joined without separators, so the script
     * must not depend on line breaks, for example through // comments. The code then runs inside
     * an anonymous function through a javascript: URL, and read errors are only printed.
     */
    private void injectScript(WebView view, String url) {
        try
        {
            StringBuilder buf=new StringBuilder();
            if (url.indexOf(".js") > 0) {
                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(getAssets().open(url), "UTF-8"));

                String str;
                while ((str=reader.readLine())!=null) {
                    buf.append(str);
                }
                reader.close();
            }
            else {
                buf.append(url);
            }
            view.loadUrl("javascript:(function() { " +
                    buf.toString() +
                    " })();");
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The task runs on the Timer thread; once online it switches to the UI thread to reload the
     * page and stop the poller that scheduled it.
     */
    private TimerTask getCheckTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (isOnline()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wv.reload();
                            checkTimer.cancel();
                        }
                    });
                }
            }
        };
    }

    /**
     * Probes the start page before loading it: a HEAD request answered with exactly 200, with
     * redirects not followed, selects it, and any other status or exception falls back to the base
     * URL.
     */
    private class AsyncLoader extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                // setFollowRedirects is static, so this turns off redirect following for every
                // HttpURLConnection created afterwards in the process.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
                con.setRequestMethod("HEAD");
                System.out.println(con.getResponseCode());
                // A 301 redirect or a 404, for example, throws into the catch below and yields
                // URL.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return urls[0];
                }
                else {
                    throw new Exception();
                }

            } catch (Exception e) {
                return URL;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            // Runs on the UI thread: clears the cache, loads the chosen URL and stores the time
            // used by onResume's 30-minute check.
            wv.clearCache(true);
            wv.loadUrl(url);
            preferences.edit().putLong(LAST_LOAD, new Date().getTime()).apply();
        }
    }

    private void loadContent() {
        // The probed page is the base URL plus a fixed path; AsyncLoader chooses between that page
        // and the base URL.
        new AsyncLoader().execute(URL + "TV-Programm-App-Retire/");
    }


    /**
     * Methods that page scripts call through jsInterface; WebView invokes them on a background
     * thread, not on the UI thread.
     */
    public class WebViewJavaScriptInterface {

        private Context context;

        /**
         * Instantiate the interface and set the context
         */
        public WebViewJavaScriptInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void beforeLoaded() {

        }

        /**
         * Log a page view from the web page
         */
        @JavascriptInterface
        public void track(String url) {
            // Ignores the url argument and always logs the TV programme path.
            IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(
                    new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, "Service/ProgrammeUndLokalfuehrer/Tvprogramme/vallezo.at", "")
            );
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void syncCookies() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Writes cookies to persistent storage; before Lollipop nothing is flushed.
                CookieManager.getInstance().flush();
            }
        }

    }

}
