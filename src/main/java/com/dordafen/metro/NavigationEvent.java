package com.dordafen.metro;

/**
 * The one event the screens post to each other on the bus: a command text such as "route",
 * "setFrom.<id>" or "reloadMap".
 */
public class NavigationEvent {
    /**
     * Arguments follow a dot. Receivers split on ".", so an id must not contain one.
     */
    public final String message;

    public NavigationEvent(String message) {
        this.message = message;
    }
}
