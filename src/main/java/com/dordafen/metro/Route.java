/*
 * Holds one route as plain fields and converts it to and from JSON. fromJson reads lists, sets and
 * numbers from fixed keys, and parse does the same from text. toJson writes the same keys back, so
 * text from toJsonString can be restored with parse. Every key except key and n must be present; a
 * missing key defaults to an empty string and a missing n to 1.
 */
package com.dordafen.metro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route {

	public JSONObject from;
	public JSONObject to;
	public ArrayList rawRoute;
	public Set rawRouteLabels;
	public Set routeSet;
	public ArrayList path;
	public ArrayList routeSteps;
	String key;
	long n;

	String price;
	int routeTime;
	String time;
	int transfers;
	double km;

	public int diagramTotal;
	public ArrayList diagramCounts;
	public ArrayList diagramColors;

    /**
     * Reads the fields in order. The first missing or mistyped key throws and is logged, and every
     * field after it keeps its old value, e.g. a missing price leaves price, routeTime, time,
     * transfers, km, diagramTotal, key and n as they were.
     */
    public void fromJson(JSONObject jRoute) {
		try {
			from = jRoute.getJSONObject("from");
			to = jRoute.getJSONObject("to");

			rawRoute = new ArrayList();
			JSONArray jRawRoute = jRoute.getJSONArray("rawRoute");
			if (jRawRoute != null) {
				for (int i= 0; i < jRawRoute.length(); i++) {
					// Entries are read with getString, so numbers in the array are kept as their
					// text.
					rawRoute.add(jRawRoute.getString(i));
				}
			}

			// Sets drop duplicate labels and lose the array order.
			rawRouteLabels = new HashSet();
			JSONArray jRawRouteLabels = jRoute.getJSONArray("rawRouteLabels");
			if (jRawRouteLabels != null) {
				for (int i= 0; i < jRawRouteLabels.length(); i++) {
					rawRouteLabels.add(jRawRouteLabels.getString(i));
				}
			}

			routeSet = new HashSet();
			JSONArray jRouteSet = jRoute.getJSONArray("routeSet");
			if (jRouteSet != null) {
				for (int i= 0; i < jRouteSet.length(); i++) {
					routeSet.add(jRouteSet.getString(i));
				}
			}

			path = new ArrayList();
			JSONArray jPath = jRoute.getJSONArray("path");
			if (jPath != null) {
				for (int i= 0; i < jPath.length(); i++) {
					path.add(jPath.getString(i));
				}
			}

			routeSteps = new ArrayList();
			JSONArray jRouteSteps = jRoute.getJSONArray("route");
			if (jRouteSteps != null) {
				for (int i= 0; i < jRouteSteps.length(); i++) {
					// Each step is kept as its own JSON object, not copied into fields.
					routeSteps.add(jRouteSteps.getJSONObject(i));
				}
			}

			diagramCounts = new ArrayList();
			JSONArray jDiagramCounts = jRoute.getJSONArray("diagramCount");
			if (jDiagramCounts != null) {
				for (int i= 0; i < jDiagramCounts.length(); i++) {
					diagramCounts.add(jDiagramCounts.getInt(i));
				}
			}

			diagramColors = new ArrayList();
			JSONArray jDiagramColors = jRoute.getJSONArray("diagramColor");
			if (jDiagramColors != null) {
				for (int i= 0; i < jDiagramColors.length(); i++) {
					diagramColors.add(jDiagramColors.getString(i));
				}
			}

			price = jRoute.getString("price");
			routeTime = jRoute.getInt("routetime");
			time = jRoute.getString("time");
			transfers = jRoute.getInt("transfers");
			km = jRoute.getDouble("km");

			diagramTotal = jRoute.getInt("diagramTotal");

			// These two are optional: a missing key becomes an empty string and a missing n
			// becomes 1.
			key = jRoute.has("key") ? jRoute.getString("key") : "";
			if (jRoute.has("n")) {
				n = jRoute.getLong("n");
			} else {
				n = 1;
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Writes under the same key names fromJson reads, including routetime in lower case and route
	 * for routeSteps, so a round trip keeps the values, with the three sets in hash order.
	 */
	public JSONObject toJson() {
    	JSONObject jRoute = new JSONObject();
    	try {
			jRoute.put("from", from);
			jRoute.put("to", to);
			jRoute.put("rawRoute", new JSONArray(rawRoute));
			jRoute.put("rawRouteLabels", new JSONArray(rawRouteLabels));
			jRoute.put("routeSet", new JSONArray(routeSet));
			jRoute.put("path", new JSONArray(path));
			jRoute.put("route", new JSONArray(routeSteps));
			jRoute.put("key", key);
			jRoute.put("n", n);

			jRoute.put("price", price);
			jRoute.put("routetime", routeTime);
			jRoute.put("time", time);
			jRoute.put("transfers", transfers);
			jRoute.put("km", km);

			jRoute.put("diagramCount", new JSONArray(diagramCounts));
			jRoute.put("diagramColor", new JSONArray(diagramColors));
			jRoute.put("diagramTotal", diagramTotal);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jRoute;
	}

	/**
	 * Text that is not a JSON object is logged and leaves the route unchanged.
	 */
	public void parse(String routeString) {
		try {
			fromJson(new JSONObject(routeString));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
