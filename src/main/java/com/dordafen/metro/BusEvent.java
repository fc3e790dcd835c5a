package com.dordafen.metro;

/**
 * The same event under the name some screens post it by; subscribers of NavigationEvent get it too.
 */
public class BusEvent extends NavigationEvent {
    public BusEvent(String message) {
        super(message);
    }
}
