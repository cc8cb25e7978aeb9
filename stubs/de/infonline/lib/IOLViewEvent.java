// Stand-in for the tracking SDK de.infonline.lib (not served by any registry): a page view to log.
package de.infonline.lib;

public class IOLViewEvent {

    public enum IOLViewEventType {
        Appeared
    }

    final IOLViewEventType type;
    final String category;

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        this.type = type;
        this.category = category;
    }
}
