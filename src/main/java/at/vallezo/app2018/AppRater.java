/*
 * Counts app launches in private SharedPreferences and shows a dialog asking the user to rate the
 * app. The dialog appears once there have been at least seven launches and at least three days
 * have passed since the first one. app_launched, called once per launch, saves the new count and
 * first-launch time before it decides. "Jetzt bewerten" and "Nein, danke" set the stop flag that
 * makes every later call return at once; "Später" sets nothing, so the dialog comes back on the
 * next launch that qualifies.
 */
package at.vallezo.app2018;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

    static final String PREFERENCES = "at.vallezo.app.apprater";
    static final String DONT_SHOW_AGAIN = "dontShowAgain";
    static final String LAUNCH_COUNT = "launchCount";
    static final String FIRST_LAUNCH = "firstLaunch";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        long now = System.currentTimeMillis();
        // Zero means nothing was stored yet, so the first counted launch starts the three-day
        // window now.
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).apply();

        // The window is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms; 24L makes the product long.
        // Example: the seventh launch exactly three days after the first passes both tests.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT && now >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name) + " bewerten")
                .setMessage("Gefällt Ihnen die App? Dann nehmen Sie sich bitte einen Moment Zeit, sie zu bewerten. Danke für Ihre Unterstützung!")
                .setPositiveButton("Jetzt bewerten", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        // The flag is stored after the store page is started, so the user is never
                        // asked again once they chose to rate.
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .setNeutralButton("Später", null)
                .setNegativeButton("Nein, danke", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
