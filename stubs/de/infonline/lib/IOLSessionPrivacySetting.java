// Stand-in for the tracking SDK de.infonline.lib (not served by any registry).
package de.infonline.lib;

public enum IOLSessionPrivacySetting {
    LIN
}
