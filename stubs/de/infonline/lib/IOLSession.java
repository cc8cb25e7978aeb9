// Stand-in for the tracking SDK de.infonline.lib (not served by any registry): it sends nothing
// anywhere and only logs what the app hands it, one line a call.
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class IOLSession {

    static final String TAG = "IOLSession";
    private static final Map<IOLSessionType, IOLSession> sessions = new EnumMap<>(IOLSessionType.class);

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        return sessions.computeIfAbsent(type, t -> new IOLSession());
    }

    public void initIOLSession(Context context, String offerId, boolean debug, IOLSessionPrivacySetting privacySetting) {
        Log.i(TAG, "init " + offerId + " " + privacySetting);
    }

    public void logEvent(IOLViewEvent event) {
        Log.i(TAG, event.type + " " + event.category);
    }
}
