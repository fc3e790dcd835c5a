/*
 * Holds display strings for one route and its line; every field starts null and is set directly.
 */
package com.dordafen.metro;

public class RouteSummary {
    public String name, subtitle, distance, time;
    public String lineName, lineColor;

    RouteSummary() {}
}
