/*
 * Finds up to four alternative metro routes between two station ids over the JSON network in
 * MyApplication.metroData and publishes them, with fare, time, distance and diagram data, in
 * MyApplication.itemList. buildRoute gathers start and end hub sets, then repeats a lazy
 * shortest-path search in which getOrAddNode creates nodes and expandNode adds their ride and
 * transfer edges. Each found path adds exclusion sets to planSets, and these steer later searches
 * away from its paid transfers. The stations, lines, nodes, usedStations and toGroups fields are
 * shared by all three methods, so buildRoute must set them before the other two run.
 */
package com.dordafen.metro;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dordafen.metro.kyiv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

/**
 * One planner holds one origin and destination pair; each buildRoute call rebuilds all search
 * fields from scratch and overwrites the shared route list.
 */
public class RoutePlanner {
    /**
     * Used for localized names through getDisplayString and for turning rule data into arrays
     * through toJsonArray.
     */
    private final MyApplication app;
    /**
     * Supplies the string resources for transfer labels and the minutes unit.
     */
    private final Context context;
    /**
     * Keys into the "stations" object; they are read only when buildRoute runs.
     */
    public String fromStationId;
    public String toStationId;
    /**
     * Station objects keyed by station id and line objects keyed by line id, both assigned at the
     * start of buildRoute; getOrAddNode and expandNode read them and fail with JSONException if
     * called earlier.
     */
    JSONObject stations;
    JSONObject lines;
    /**
     * fromStations and toStations hold the origin or destination plus the hub stations reachable
     * through "cross" lists; toGroups holds the non-"0" line groups of the end set, which
     * expandNode uses to prefer transfers toward the destination.
     */
    LinkedHashSet fromStations, toStations, toLines,toGroups;
    /**
     * Exclusion set for the current attempt: its stations are neither seeded as starts nor taken
     * as transfer targets in expandNode.
     */
    Set usedStations;
    /**
     * Graph built lazily during one attempt; a node's list position is its id in
     * RouteEdge.nodeIndex and RouteNode.prevIndex, so entries are only appended and the list is
     * cleared between attempts.
     */
    ArrayList<RouteNode> nodes;
    /**
     * Exclusion sets produced by found paths; attempt k (k at least 1) runs with element k-1, so
     * this list growing is what lets further attempts run.
     */
    ArrayList planSets;
    /**
     * Transfer penalty in minutes, multiplied by 60 wherever it meets the second-based distances.
     */
    int transferTime = 5;

    /**
     * Number of nodes created so far; it stays equal to nodes.size() as long as each node creation
     * succeeds.
     */
    int nodeCount=0;
    /**
     * Position of the node being relaxed in the current pass over nodes.
     */
    int scanIndex = 0;

    /**
     * Only stores the endpoints; no metro data is read until buildRoute.
     */
    public RoutePlanner(Context context, String from, String to) {
        fromStationId = from;
        toStationId = to;
        this.context = context;
        // The cast requires the application object to be a MyApplication, otherwise construction
        // throws ClassCastException.
        app = (MyApplication) context.getApplicationContext();
    }

    /**
     * Returns the index of the node for a station, creating it if absent; the lookup is a linear
     * scan, so each call costs time proportional to the node count.
     */
    int getOrAddNode(String stationID) {
        RouteNode node;
        int i;
        for (i = 0; i < nodeCount; i++) {
            if (nodes.get(i).stationId.equals(stationID)) return i;
        }
        try {
            JSONObject stationData = stations.getJSONObject(stationID);
            JSONObject lineData = lines.getJSONObject(stationData.getString("line_id"));
            node = new RouteNode();
            node.lineId = stationData.getString("line_id");
            // A nonzero "nocross" marks the node as noCross, which expandNode uses to make moves
            // between noCross and regular nodes free.
            node.noCross = stationData.getInt("nocross") == 0 ? false : true;
            node.lineGroup = lineData.getString("line_group");
            node.stationId = stationID;
            // New nodes start unreached, and prevIndex -1 ends the backward walk in buildRoute if
            // it ever reaches them.
            node.distance = Integer.MAX_VALUE;
            node.prevIndex = -1;
            nodes.add(node);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Pre-increment then subtract: with nodeCount 3 it becomes 4 and 3 is returned, the
        // position the add just gave the new node.
        return ++nodeCount-1;
    }

    /**
     * Builds the outgoing edges of one node once; the scan in buildRoute calls it lazily, and any
     * nodes getOrAddNode appends here are reached later in the same pass because that scan
     * re-reads nodeCount.
     */
    void expandNode(int nodeIndex) {
        RouteNode currentNode = nodes.get(nodeIndex);
        JSONObject sourceStation;
        String nextStationID,parentStationID;
        int stationType;
        RouteEdge newEdge;
        try {
            sourceStation = stations.getJSONObject(currentNode.stationId);
            // The "m" value picks ride directions: 0 allows both neighbours, 1 only the next one,
            // 2 only the parent; any other value gives the station transfer edges only.
            stationType = sourceStation.getInt("m");

            nextStationID = sourceStation.getString("next_station_id");

            // The neighbour ids are strings and "0" means there is no neighbour in that direction.
            if ((stationType == 0 || stationType == 1) && !(nextStationID.equals("0"))) {
                newEdge = new RouteEdge();
                newEdge.stationId = nextStationID;
                // A forward ride costs the source station's own time_sec.
                newEdge.time = sourceStation.getInt("time_sec");
                newEdge.nodeIndex = getOrAddNode(nextStationID);
                currentNode.edges.add(newEdge);
                currentNode.edgeCount++;
            }

            parentStationID = sourceStation.getString("parent_station_id");
            if ((stationType == 0 || stationType == 2) && !(parentStationID.equals("0"))) {
                newEdge = new RouteEdge();
                newEdge.stationId = parentStationID;
                // A backward ride reads time_sec from the parent station, not from this one, so
                // the cost comes from the station the ride arrives at.
                newEdge.time = stations.getJSONObject(parentStationID).getInt("time_sec");
                newEdge.nodeIndex = getOrAddNode(parentStationID);
                currentNode.edges.add(newEdge);
                currentNode.edgeCount++;
            }

            // Transfer edges are added only when the source's tunnel flag is 0; otherwise the node
            // has ride edges alone.
            if (sourceStation.getInt("tunnel") == 0) {
                Set connectedGroup,allTransfers;
                allTransfers = new HashSet();
                connectedGroup = new HashSet();
                if (sourceStation.has("cross")) {
                    JSONArray crossArray = sourceStation.getJSONArray("cross");
                    int i;
                    for (i = 0; i < crossArray.length(); i++) {
                        // Skipping targets in usedStations is how an exclusion set removes a paid
                        // transfer from the next attempt; targets whose "d" is 1 are skipped as
                        // well.
                        if (usedStations.contains(crossArray.getString(i))) continue;
                        JSONObject crossStation = stations.getJSONObject(crossArray.getString(i));
                        if (crossStation.getInt("d") == 1) continue;
                        allTransfers.add(crossArray.getString(i));
                        JSONObject crossLine = lines.getJSONObject(crossStation.getString("line_id"));
                        String crossGroup = crossLine.getString("line_group");
                        if (toGroups.contains(crossGroup)) connectedGroup.add(crossArray.getString(i));
                    }
                }
                Set connectedStations;
                // If any transfer leads into a destination group, only those transfers are kept:
                // with cross [X, Y] and only Y's group in toGroups, just the edge to Y is added.
                connectedStations = connectedGroup.size() > 0 ? connectedGroup : allTransfers;
                for (Object station: connectedStations) {
                    String crossStationID = (String) station;
                    newEdge = new RouteEdge();
                    newEdge.stationId = crossStationID;
                    // Default transfer cost in seconds, 300 for the default five minutes, marked
                    // as a paid transfer.
                    newEdge.time = transferTime*60;
                    newEdge.charged = 1;
                    if (sourceStation.has("ct")) {
                        JSONObject customTransfers = sourceStation.getJSONObject("ct");
                        if (customTransfers.has(crossStationID)) {
                            // A "ct" entry keyed by the target id overrides the cost in minutes:
                            // ct {Y: 3} makes the move to Y cost 180 seconds.
                            newEdge.time = customTransfers.getInt(crossStationID)*60;
                        }
                    }
                    int crossStationNodeIndex = getOrAddNode(crossStationID);
                    boolean destinationNoCross = nodes.get(crossStationNodeIndex).noCross;
                    // When exactly one side is noCross the move is free and unpaid; buildRoute
                    // adds transfer minutes back for such steps when it lays out the path.
                    if (currentNode.noCross && !destinationNoCross || !currentNode.noCross && destinationNoCross) {
                        newEdge.time = 0;
                        newEdge.charged = 0;
                    }
                    // Moving between two station records on the same line id is also free and
                    // unpaid.
                    if (currentNode.lineId.equals(nodes.get(crossStationNodeIndex).lineId)) {
                        newEdge.time = 0;
                        newEdge.charged = 0;
                    }
                    newEdge.nodeIndex = crossStationNodeIndex;
                    currentNode.edges.add(newEdge);
                    currentNode.edgeCount++;
                }
            }
            // Marks the node so later passes relax its existing edges without building them again.
            currentNode.expanded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds MyApplication.itemList with up to four routes and returns nothing; any exception
     * reaching the outer catch ends the build, keeping the routes added so far but skipping the
     * final sort.
     */
    public void buildRoute() {
        Log.d(logTag,"Route begin");
        // Listeners are told to reset before the old selection and list are cleared and refilled.
        EventBus.getDefault().post(new NavigationEvent("resetRoute"));
        MyApplication.selectedIndex = -1;
        MyApplication.itemList.clear();
        try {
            // The config "transfer" value, in minutes, replaces the default; a read failure leaves
            // the current value.
            if (MyApplication.config.has("transfer")) transferTime = MyApplication.config.getInt("transfer");
        } catch (JSONException ignored) {
        }
        try {
            lines = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines");
            stations = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");
            JSONObject fromStation = stations.getJSONObject(fromStationId);
            // line_color is written into the shared station objects themselves, so metroData is
            // changed in place before the objects are cached.
            fromStation.put("line_color", lines.getJSONObject(fromStation.getString("line_id")).getString("line_color"));
            MyApplication.cachedFromStation = fromStation;
            JSONObject toStation = stations.getJSONObject(toStationId);
            toStation.put("line_color", lines.getJSONObject(toStation.getString("line_id")).getString("line_color"));
            MyApplication.cachedToStation = toStation;
            JSONObject stationByID = stations.getJSONObject(fromStationId);
            JSONObject lineData = lines.getJSONObject(stationByID.getString("line_id"));
            Iterator iterator;
            String stationID;
            fromStations = new LinkedHashSet();
            toStations = new LinkedHashSet();
            toLines = new LinkedHashSet();
            toGroups = new LinkedHashSet();
            fromStations.add(fromStationId);
            // The start set takes the origin, its cross stations and their cross stations, each
            // level only when that station's tunnel flag is 0: A with cross [B] and B with cross
            // [A, C] give {A, B, C}; the LinkedHashSet drops repeats and keeps insertion order.
            if (stations.getJSONObject(fromStationId).has("cross") && stations.getJSONObject(fromStationId).getInt("tunnel") == 0) {
                JSONArray crossArray;
                int i;
                crossArray = stations.getJSONObject(fromStationId).getJSONArray("cross");
                for (i = 0; i < crossArray.length(); i++) {
                    fromStations.add(crossArray.getString(i));
                    if (stations.getJSONObject(crossArray.getString(i)).has("cross")) {
                        if (stations.getJSONObject(crossArray.getString(i)).getInt("tunnel") == 0) {
                            JSONArray crossAcross = stations.getJSONObject(crossArray.getString(i)).getJSONArray("cross");
                            for (int j = 0; j < crossAcross.length(); j++) {
                                fromStations.add(crossAcross.getString(j));
                            }
                        }
                    }
                }
            }
            Log.d(logTag,"allFrom = "+fromStations.toString());

            // The end set is gathered the same way from the destination.
            toStations.add(toStationId);
            if (stations.getJSONObject(toStationId).has("cross")) {
                JSONArray crossArray;
                int i;
                crossArray = stations.getJSONObject(toStationId).getJSONArray("cross");
                // As for the origin, the end set takes the destination's hub only when the
                // destination's own tunnel flag is 0.
                if (stations.getJSONObject(toStationId).getInt("tunnel") == 0) {
                    for (i = 0; i < crossArray.length(); i++) {
                        toStations.add(crossArray.getString(i));
                        if (stations.getJSONObject(crossArray.getString(i)).has("cross")) {
                            if (stations.getJSONObject(crossArray.getString(i)).getInt("tunnel") == 0) {
                                JSONArray crossAcross = stations.getJSONObject(crossArray.getString(i)).getJSONArray("cross");
                                for (int j = 0; j < crossAcross.length(); j++) {
                                    toStations.add(crossAcross.getString(j));
                                }
                            }
                        }
                    }
                }
            }
            Log.d(logTag,"allTo = "+toStations.toString());

            // Collects the end stations' line ids and line groups; group "0" is left out of
            // toGroups so that it never steers transfers in expandNode.
            iterator = toStations.iterator();
            while (iterator.hasNext()) {
                stationID = (String) iterator.next();
                stationByID = stations.getJSONObject(stationID);
                toLines.add(stationByID.getString("line_id"));
                String group = lines.getJSONObject(stationByID.getString("line_id")).getString("line_group");
                if (!group.equals("0")) {
                    toGroups.add(group);
                }
            }
            Log.d(logTag,"toLines = "+toLines.toString());
            Log.d(logTag,"toGroups = "+toGroups.toString());

            // The first attempt runs with an empty exclusion set.
            usedStations = new HashSet();
            nodes = new ArrayList<>();
            planSets = new ArrayList();
            // bestTime holds the fastest end time found, planIndex the attempt whose exclusion set
            // is in use, and firstPlanStops the paid-transfer count of the first accepted route.
            int bestTime = Integer.MAX_VALUE;
            int planIndex = -1;
            int firstPlanStops = -1;
            // At most 16 searches run; each uses a fresh graph with a different exclusion set.
            for (int attempt = 0; attempt < 16; attempt++) {
                nodes.clear();
                planIndex++;
                if (planIndex > 0) {
                    // Stops once every exclusion set has been tried: if attempt 0 added two sets,
                    // attempts 1 and 2 use them and attempt 3 ends the loop unless those attempts
                    // added more.
                    if (planIndex > planSets.size()) {
                        break;
                    }
                    usedStations = (Set) planSets.get(planIndex - 1);
                }
                Log.d(logTag,"Plan step "+planIndex+" X:"+usedStations.toString());
                // The counters restart because the node list was just cleared.
                nodeCount = 0;
                scanIndex = 0;
                int i;
                RouteNode node;
                Iterator iterator2 = fromStations.iterator();
                while (iterator2.hasNext()) {
                    String fromID = (String) iterator2.next();
                    // Seeds every start station that is not excluded at distance 0; excluding a
                    // start station is how a transfer-free route is pushed aside.
                    if (!usedStations.contains(fromID)) {
                        i = getOrAddNode(fromID);
                        node = nodes.get(i);
                        node.stationId = fromID;
                        node.distance = 0;
                        node.queued = true;
                    }
                }
                // relax all edges repeatedly (at most 10 passes) until no distance improves
                for (i = 0; i < 10; i++) {
                    boolean changed = false;
                    scanIndex = 0;
                    // The bound is re-read every step, since expandNode can append nodes during
                    // the pass.
                    while (scanIndex < nodeCount) {
                        if (!nodes.get(scanIndex).expanded) {
                            expandNode(scanIndex);
                        }
                        // queued marks a node as reached and is never cleared, so each reached
                        // node relaxes its edges in every pass.
                        if (nodes.get(scanIndex).queued) {
                            int currentDistance = nodes.get(scanIndex).distance;
                            for (int index = 0; index < nodes.get(scanIndex).edgeCount; index++) {
                                RouteEdge edge = nodes.get(scanIndex).edges.get(index);
                                int newDistance = currentDistance + nodes.get(scanIndex).edges.get(index).time;
                                // On an improvement the target keeps its best incoming edge,
                                // prevIndex for the backward walk and chargedIn for whether that
                                // edge was a paid transfer.
                                if (newDistance < nodes.get(edge.nodeIndex).distance) {
                                    nodes.get(edge.nodeIndex).distance = newDistance;
                                    nodes.get(edge.nodeIndex).queued = true;
                                    nodes.get(edge.nodeIndex).prevIndex = scanIndex;
                                    nodes.get(edge.nodeIndex).chargedIn = nodes.get(scanIndex).edges.get(index).charged;
                                    changed = true;
                                }
                            }
                        }
                        scanIndex++;
                    }
                    // Passes end when one changes nothing, and at most ten run; the distances used
                    // are those the passes reached.
                    if (!changed) break;
                }

                int minDistance = Integer.MAX_VALUE;
                int bestNodeIndex = -1;
                iterator2 = toStations.iterator();
                while (iterator2.hasNext()) {
                    // getOrAddNode may add an end station the search never touched; such a node is
                    // not queued and is ignored.
                    int nodeIndex = getOrAddNode((String) iterator2.next());
                    if (nodes.get(nodeIndex).queued && minDistance > nodes.get(nodeIndex).distance) {
                        minDistance = nodes.get(nodeIndex).distance;
                        bestNodeIndex = nodeIndex;
                    }
                }
                // No end station was reached; the next attempt still advances planIndex.
                if (minDistance == Integer.MAX_VALUE) {
                    continue;
                }
                // Paths much slower than the best end all attempts: with bestTime 1200 s, a 1900 s
                // path (700 s more) stops the loop, while 1800 s (600 s more, ratio 1.5) passes;
                // on the first hit bestTime is MAX_VALUE and both tests fail.
                if ((minDistance - bestTime > 660) ||
                        (float) minDistance / bestTime > 1.7) {
                    break;
                }
                if (bestTime > minDistance) bestTime = minDistance;
                if (bestNodeIndex < 0) {
                    continue;
                }
                int routeTime = nodes.get(bestNodeIndex).distance;
                ArrayList pathNodeIds = new ArrayList();
                boolean firstPath = true;
                int stops = 0;
                // Walks prevIndex back from the end node, so pathNodeIds lists stations from end
                // to start.
                while (true) {
                    // Each paid transfer on the path gives a new exclusion set, the current one
                    // plus the station entered: usedStations {X} and a paid transfer into Y give
                    // {X, Y}; it is dropped if an existing set already contains all of it.
                    if (nodes.get(bestNodeIndex).chargedIn > 0) {
                        Set newSet = new HashSet(usedStations);
                        newSet.add(nodes.get(bestNodeIndex).stationId);
                        boolean existing = false;
                        Iterator<Set> iterator3 = planSets.iterator();
                        while (iterator3.hasNext()) {
                            if (iterator3.next().containsAll(newSet)) {
                                existing = true;
                                break;
                            }
                        }
                        if (!existing) {
                            planSets.add(newSet);
                        }
                        if (firstPath) {
                            firstPath = false;
                        }
                        // stops counts the paid transfers on this path.
                        stops++;
                    }
                    pathNodeIds.add(nodes.get(bestNodeIndex).stationId);
                    // Distance 0 means a seeded start station, where the path begins.
                    if (nodes.get(bestNodeIndex).distance == 0)
                        break;
                    bestNodeIndex = nodes.get(bestNodeIndex).prevIndex;
                    if (bestNodeIndex < 0)
                        break;
                }
                // A single id means start and end lie in the same hub, so no route is built.
                if (pathNodeIds.size() < 2) {
                    continue;
                }
                Set pathSet = new HashSet(pathNodeIds);
                boolean redundantPath = false;
                for (i = 0; i < MyApplication.itemList.size(); i++) {
                    // A path containing every station of an earlier route adds nothing: with an
                    // earlier set {A, B, C}, a new path {A, B, C, D} is dropped.
                    if (pathSet.containsAll(((Route) MyApplication.itemList.get(i)).routeSet)) {
                        redundantPath = true;
                        break;
                    }
                }
                if (!redundantPath) {
                    if (firstPlanStops < 0) firstPlanStops = stops;
                    // A path with no paid transfer can only be varied by excluding its start
                    // station, the last id in pathNodeIds.
                    if (stops == 0) {
                        Set transferSet = new HashSet();
                        transferSet.add((String) pathNodeIds.get(pathNodeIds.size() - 1));
                        planSets.add(transferSet);
                    }
                    // Routes with more paid transfers than the first accepted one are not built,
                    // though their exclusion sets were already added.
                    if (stops <= firstPlanStops) {

                        Route routeEntry = new Route();
                        routeEntry.routeSet = pathSet;
                        routeEntry.from = stations.getJSONObject(fromStationId);
                        routeEntry.to = stations.getJSONObject(toStationId);
                        routeEntry.rawRoute = new ArrayList();
                        routeEntry.path = new ArrayList();

                        // rawRoute keeps every station id in travel order, start first.
                        for (i = pathNodeIds.size() - 1; i >= 0; i--) {
                            routeEntry.rawRoute.add((String) pathNodeIds.get(i));
                        }
                        // build the station sequence, inserting "-1" where a transfer happens
                        String previousLineId = null;
                        // True when the previously added station had a nonzero "nocross".
                        boolean skipDuplicateStation = false;
                        // Runs i downward, so stations come in travel order and index i-1 is the
                        // station after the current one.
                        for (i = pathNodeIds.size() - 1; i >= 0; i--) {
                            String currentStationId = (String) pathNodeIds.get(i);
                            boolean currentStationTransfer = stations.getJSONObject(currentStationId).getInt("nocross") > 0 ? true : false;
                            if (previousLineId != null) {
                                if (!stations.getJSONObject(currentStationId).getString("line_id").equals(previousLineId)) {
                                    boolean transferTest = false;
                                    if (i > 0) {
                                        String prevStationId = (String) pathNodeIds.get(i - 1);
                                        transferTest = stations.getJSONObject(prevStationId).getInt("nocross") > 0 ? true : false;
                                        // For the pattern nocross, regular, nocross, one marker
                                        // stands for the whole move, the following station is
                                        // jumped over by i--, and the transfer minutes are added
                                        // to routeTime, 300 s by default, since those moves cost
                                        // nothing in the search.
                                        if (transferTest && !currentStationTransfer) {
                                            if (skipDuplicateStation) {
                                                routeEntry.path.add("-1");
                                                previousLineId = stations.getJSONObject(prevStationId).getString("line_id");
                                                routeTime += transferTime * 60;
                                                i--;
                                                routeEntry.path.add(currentStationId);
                                                skipDuplicateStation = false;
                                                continue;
                                            }
                                        }
                                    }
                                    // The condition holds exactly when the current and previous
                                    // stations share the same nocross status, so a marker appears
                                    // then and not when only one of them is nocross.
                                    if ((!currentStationTransfer || skipDuplicateStation) && (currentStationTransfer || !skipDuplicateStation)) {
                                        routeEntry.path.add("-1");
                                    }
                                }
                            }
                            skipDuplicateStation = stations.getJSONObject(currentStationId).getInt("nocross") > 0 ? true : false;
                            previousLineId = stations.getJSONObject(currentStationId).getString("line_id");
                            routeEntry.path.add(currentStationId);
                        }
                        Log.d("rawRoute",routeEntry.rawRoute.toString());
                        routeEntry.routeSteps = new ArrayList();
                        JSONObject previousStation,referenceStation;
                        String previousGroup = "0";
                        int stopCount = 0;
                        // Steps, distance and fare are built only when the path has more than one
                        // element.
                        if (routeEntry.path.size() > 1) {
                            Iterator iterator4;
                            HashMap<Integer, Integer> zoneStops;
                            HashMap<Integer, String> zoneByStation,zoneLastStation;
                            HashMap<Integer, Double> stopsByZoneKm;
                            Set<Integer> uniqueZones;
                            // Per zone the loop keeps stop counts, kilometres, the first and last
                            // station ids and the set of zones touched, plus the first and last
                            // zone of the trip, all later read by the fare rules.
                            int zone = 0, pathIndex = 0, lastZone = 0, firstZone = -1;
                            int totalTransfers = 0;
                            boolean first = true;
                            zoneStops = new HashMap<>();
                            stopsByZoneKm = new HashMap<>();
                            uniqueZones = new HashSet<>();
                            zoneByStation = new HashMap<>();
                            zoneLastStation = new HashMap<>();

                            JSONObject currentStation = stations.getJSONObject((String) routeEntry.path.get(0));
                            // loc1 starts at the first station and follows the last stop with
                            // known coordinates, so each step is measured from there.
                            Location loc1 = new Location("");
                            loc1.setLatitude(currentStation.getDouble("lat"));
                            loc1.setLongitude(currentStation.getDouble("lon"));
                            // MyApplication.referenceStationId must name a station with
                            // coordinates, otherwise the whole build stops in the outer catch.
                            referenceStation = stations.getJSONObject(MyApplication.referenceStationId);
                            Location referenceLocation = new Location("");
                            referenceLocation.setLatitude(referenceStation.getDouble("lat"));
                            referenceLocation.setLongitude(referenceStation.getDouble("lon"));

                            // Kilometres from the reference station to the start; only the "kmi"
                            // fare unit reads it.
                            double referenceDistance = referenceLocation.distanceTo(loc1) / 1000.0F;

                            previousStation = null;

                            iterator4 = routeEntry.path.iterator();
                            boolean transferPrevious = false;
                            double stopDistanceKm = 0;

                            while (iterator4.hasNext()) {
                                String entryId = (String) iterator4.next();
                                // Incremented before use, so pathIndex is the index of the element
                                // after entryId.
                                pathIndex++;
                                // Elements below zero are the "-1" transfer markers.
                                if (Integer.parseInt(entryId) < 0) {
                                    totalTransfers++;
                                    // transfer to
                                    JSONObject nextStation = stations.getJSONObject((String) routeEntry.path.get(pathIndex));
                                    lineData = lines.getJSONObject(nextStation.getString("line_id"));
                                    if (lineData.getInt("line_link") != 0) {
                                        // A nonzero line_link sends the label and colour to the
                                        // linked line instead.
                                        lineData = lines.getJSONObject(lineData.getString("line_link"));
                                    }
                                    String lineName = app.getDisplayString(lineData,"line_name");
                                    RouteSummary summary = new RouteSummary();
                                    summary.name = context.getString(R.string.Transfer);
                                    summary.subtitle = "";
                                    summary.lineName = lineName;
                                    summary.lineColor = lineData.getString("line_color");

                                    // currentStation still holds the last station before the
                                    // marker, so its "ct" entry for the next station sets the
                                    // minutes shown.
                                    int transferCost = transferTime;
                                    if (currentStation.has("ct")) {
                                        JSONObject customTransfers = currentStation.getJSONObject("ct");
                                        if (customTransfers.has(nextStation.getString("station_id"))) {
                                            transferCost = customTransfers.getInt(nextStation.getString("station_id"));
                                        }
                                    }
                                    // The step is built from a JSON text, so names and colours are
                                    // inserted into the quoted values as they are.
                                    routeEntry.routeSteps.add(new JSONObject("{station_name:\"" + context.getString(R.string.Transfer) + "\",station_name_en:\"\",transfer_time:\"" + transferCost + " " + context.getString(R.string.m) + "\",line_name: \"" + lineName + "\",line_color: \"" + lineData.getString("line_color") + "\"}"));
                                    transferPrevious = true;
                                    // Clearing previousStation makes the next stop's distance come
                                    // from coordinates only, and first asks for a new direction
                                    // label.
                                    previousStation = null;
                                    first = true;
                                    continue;
                                }
                                currentStation = stations.getJSONObject(entryId);
                                String currentLineGroup = lines.getJSONObject(currentStation.getString("line_id")).getString("line_group");
                                if (first) {
                                    // direction label: a line hint, or else the terminal station in the travel direction
                                    String junctionName = "";
                                    // Scans the following elements while they stay in the same
                                    // line group; each one on another line id of that group sets
                                    // the label to its line_hint, the last such wins, and a marker
                                    // or a group change ends the scan.
                                    for (int k = pathIndex; k < routeEntry.path.size(); k++) {
                                        String nextStationID = (String) routeEntry.path.get(k);
                                        if (Integer.parseInt(nextStationID) < 0) break;
                                        JSONObject nextStationData = stations.getJSONObject(nextStationID);
                                        JSONObject nextLineData = lines.getJSONObject(nextStationData.getString("line_id"));
                                        if (nextLineData.getString("line_group").equals(currentLineGroup)) {
                                            if (!nextStationData.getString("line_id").equals(currentStation.getString("line_id")))
                                                junctionName = nextLineData.getString("line_hint");

                                        } else
                                            break;
                                    }
                                    if (junctionName.length() == 0) {
                                        // Without a hint the label becomes the terminal in the
                                        // travel direction; any failure here, such as the current
                                        // station being the last element, is caught and leaves the
                                        // label empty.
                                        try {
                                            JSONObject followingStation = stations.getJSONObject((String) routeEntry.path.get(pathIndex));
                                            if (currentStation.getString("line_id").equals(followingStation.getString("line_id"))) {
                                                lineData = lines.getJSONObject(followingStation.getString("line_id"));
                                                boolean adjacent;
                                                boolean forward;
                                                // The travel direction comes from which neighbour id
                                                // of the current station equals the following
                                                // station's id.
                                                if (currentStation.getInt("next_station_id") == followingStation.getInt("station_id")) {
                                                    adjacent = true;
                                                    forward = true;
                                                } else {
                                                    adjacent = currentStation.getInt("parent_station_id") == followingStation.getInt("station_id");
                                                    forward = false;
                                                }
                                                if (adjacent) {
                                                    String stationName = app.getDisplayString(followingStation,"station_name");
                                                    // Walks to the end of the line in that direction,
                                                    // keeping the last non-empty name: names P, empty, Q
                                                    // end with Q.
                                                    while (true) {
                                                        if (stationName.length() > 0) {
                                                            junctionName = stationName;
                                                        }
                                                        if (followingStation.getInt(forward ? "next_station_id" : "parent_station_id") == 0) {
                                                            break;
                                                        }
                                                        followingStation = stations.getJSONObject(followingStation.getString(forward ? "next_station_id" : "parent_station_id"));
                                                        stationName = app.getDisplayString(followingStation,"station_name");
                                                    }
                                                    String terminalName = app.getDisplayString(followingStation,"station_name");
                                                    if (terminalName.length() > 0) {
                                                        junctionName = terminalName;
                                                    }
                                                    // If the terminal crosses into a line of the same
                                                    // non-"0" group, that line is walked on to its end
                                                    // too, so the label names where the continuing
                                                    // service finishes.
                                                    if (followingStation.has("cross")) {
                                                        if (!(currentLineGroup.equals("0"))) {
                                                            JSONArray crossArray = followingStation.getJSONArray("cross");
                                                            for (int j = 0; j < crossArray.length(); j++) {
                                                                JSONObject transferStation = stations.getJSONObject(crossArray.getString(j));
                                                                if (lines.getJSONObject(transferStation.getString("line_id")).getString("line_group").equals(currentLineGroup)) {
                                                                    String crossName = app.getDisplayString(transferStation,"station_name");
                                                                    while (true) {
                                                                        if (crossName.length() > 0) {
                                                                            junctionName = crossName;
                                                                        }
                                                                        if (transferStation.getInt(forward ? "next_station_id" : "parent_station_id") == 0) {
                                                                            String lastName = app.getDisplayString(transferStation,"station_name");
                                                                            if (lastName.length() > 0) {
                                                                                junctionName = lastName;
                                                                            }
                                                                            break;
                                                                        }
                                                                        transferStation = stations.getJSONObject(transferStation.getString(forward ? "next_station_id" : "parent_station_id"));
                                                                        crossName = app.getDisplayString(transferStation,"station_name");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    // The direction label goes into routeSteps just before the
                                    // first station of the segment.
                                    if (junctionName.length() > 0) {
                                        routeEntry.routeSteps.add(new JSONObject("{station_name:\"" + junctionName + "\",station_name_en:\"\",line_color: \"" + lineData.getString("line_color") + "\"}"));
                                    }
                                    first = false;
                                }
                                // A station with "loop" above 0 and a name is shown as its first
                                // cross station, unless that station is already on the path.
                                if (currentStation.getInt("loop") > 0) {
                                    if (currentStation.has("cross") && currentStation.getString("station_name").length() > 0) {
                                        String crossID = currentStation.getJSONArray("cross").getString(0);
                                        if (!routeEntry.path.contains(crossID)) currentStation = stations.getJSONObject(crossID);
                                    }
                                }
                                // Stations with an empty name are not listed as steps.
                                boolean showStation = currentStation.getString("station_name").length() > 0;
                                if (showStation) {
                                    lineData = lines.getJSONObject(currentStation.getString("line_id"));
                                    currentStation.put("line_color", lineData.getString("line_color"));
                                    boolean hideStation = false;
                                    // A stop repeating the previous one's name and colour is
                                    // hidden; it skips the distance and counter updates below.
                                    if (previousStation != null && previousStation.getString("station_name").equals(currentStation.get("station_name")) && previousStation.getString("line_color").equals(currentStation.get("line_color")))
                                        hideStation = true;
                                    if (!hideStation) {
                                        stopCount++;
                                        routeEntry.routeSteps.add(currentStation);
                                        lastZone = currentStation.getInt("z");
                                        // On the first stop after a transfer, a transfer inside
                                        // one non-"0" group is not counted, and in the same zone
                                        // the arrival stop cancels out: zone 1 with 4 stops goes
                                        // to 3 here and back to 4 below, and stopCount ends
                                        // unchanged.
                                        if (transferPrevious) {
                                            if (previousGroup.equals(currentLineGroup) && Integer.parseInt(previousGroup) > 0)
                                                totalTransfers--;
                                            if (zone == lastZone) {
                                                if (zoneStops.get(lastZone) > 0)
                                                    zoneStops.put(lastZone, zoneStops.get(lastZone) - 1);
                                                stopCount--;
                                            }
                                            transferPrevious = false;
                                        }
                                        if (firstZone < 0) firstZone = lastZone;
                                        uniqueZones.add(lastZone);
                                        if (!zoneByStation.containsKey(lastZone))
                                            zoneByStation.put(lastZone, currentStation.getString("station_id"));
                                        zoneLastStation.put(lastZone, currentStation.getString("station_id"));

                                        // The first stop in a zone starts its tally at 1 and its
                                        // kilometres at 0.
                                        if (!zoneStops.containsKey(lastZone)) {
                                            zoneStops.put(lastZone, 1);
                                            stopsByZoneKm.put(lastZone, 0.0);
                                        } else {
                                            zoneStops.put(lastZone, zoneStops.get(lastZone) + 1);
                                        }
                                        zone = lastZone;
                                    } else {
                                        previousGroup = currentLineGroup;
                                        continue;
                                    }
                                } else if (pathIndex == routeEntry.path.size()) {
                                    routeEntry.routeSteps.add(stations.getJSONObject(toStationId));
                                }

                                // Written on every step, so the route keeps the count reached
                                // after the last one.
                                routeEntry.transfers = totalTransfers;
                                double stopLat = currentStation.getDouble("lat"), stopLon = currentStation.getDouble("lon");
                                double distanceM;
                                // Coordinates of 0,0 count as unknown: no distance, and loc1 stays
                                // at the last known stop.
                                if (stopLat == 0 && stopLon == 0) {
                                    distanceM = 0;
                                } else {
                                    Location stopLocation = new Location("");
                                    stopLocation.setLatitude(stopLat);
                                    stopLocation.setLongitude(stopLon);
                                    distanceM = stopLocation.distanceTo(loc1);
                                    loc1 = stopLocation;
                                }
                                double distanceByData = 0;
                                // Stored distances win when the stops are neighbours: if the
                                // previous stop is the parent, its distance_m is used and the
                                // current zone credited; if it is the next one, the current
                                // distance_m is used and the previous zone credited.
                                if (previousStation != null) {
                                    int parentStationID = currentStation.getInt("parent_station_id");
                                    int nextStationID = currentStation.getInt("next_station_id");
                                    int previousId = previousStation.getInt("station_id");
                                    if (parentStationID == previousId) {
                                        distanceByData = previousStation.getDouble("distance_m");
                                        zone = currentStation.getInt("z");
                                    }
                                    if (nextStationID == previousId) {
                                        distanceByData = currentStation.getDouble("distance_m");
                                        zone = previousStation.getInt("z");
                                    }
                                }
                                // Without a stored distance the coordinate distance between the
                                // stops is used.
                                if (distanceByData == 0 && distanceM > 0) {
                                    distanceByData = distanceM;
                                }
                                if (distanceByData > 0) {
                                    if (!stopsByZoneKm.containsKey(zone)) {
                                        stopsByZoneKm.put(zone, 0.0);
                                    }

                                    // Kilometres go to the zone chosen above and to the route
                                    // total.
                                    stopsByZoneKm.put(zone, stopsByZoneKm.get(zone) + distanceByData / 1000.0);
                                    stopDistanceKm += distanceByData / 1000.0;
                                }
                                previousStation = currentStation;
                                previousGroup = currentLineGroup;

                            }
                            routeEntry.km = stopDistanceKm;
                            // Labels cover every route station plus all their cross stations, so
                            // each hub is represented by all its station ids.
                            routeEntry.rawRouteLabels = new HashSet();
                            iterator2 = routeEntry.rawRoute.iterator();
                            while (iterator2.hasNext()) {
                                String code = (String) iterator2.next();
                                routeEntry.rawRouteLabels.add(code);
                                JSONObject station = stations.getJSONObject(code);
                                if (!station.has("cross")) continue;
                                for (int j = 0; j < station.getJSONArray("cross").length(); j++) {
                                    routeEntry.rawRouteLabels.add(station.getJSONArray("cross").getString(j));
                                }
                            }

                            // fare calculation from the "rules" table
                            double priceA = 0;
                            JSONArray rules;
                            JSONArray zonesArray;
                            String currency = "";
                            try {
                                // Each rule is an array of zone names, price entries and an
                                // optional object of zone limits; zone names may carry a "#"
                                // prefix, stripped before parsing.
                                rules = app.toJsonArray(MyApplication.metroData.get("rules"));

                                for (i = 0; i < rules.length(); i++) {
                                    JSONArray zonesWithTransfers = rules.getJSONArray(i).getJSONArray(0);
                                    zonesArray = app.toJsonArray(rules.getJSONArray(i).get(1));
                                    // First pass: a rule with one zone and one "p" price, for a
                                    // zone on the trip, sets priceA and removes that zone; priceA
                                    // is assigned, not added, so the last such rule in order wins.
                                    if (zonesWithTransfers.length() == 1 && zonesArray.length() == 1) {
                                        int rule_z = Integer.parseInt(zonesWithTransfers.getString(0).replace("#", ""));
                                        if (uniqueZones.contains(rule_z) && zonesArray.getJSONObject(0).getString("t").equals("p")) {
                                            priceA = zonesArray.getJSONObject(0).getDouble("1");
                                            uniqueZones.remove(rule_z);
                                        }
                                    }
                                }
                                // Zone 0 is dropped when other zones remain.
                                if (uniqueZones.size() > 1) {
                                    uniqueZones.remove(0);
                                }
                                ArrayList<Double> availablePrices = new ArrayList<>();
                                HashMap<Integer, Double> priceMap = new HashMap<>();
                                HashMap<String, Double> priceMapKeys = new HashMap<>();
                                for (i = 0; i < rules.length(); i++) {
                                    JSONArray rule = rules.getJSONArray(i);
                                    // "#n" rules apply only when the trip covers exactly n zones
                                    boolean zoneCountRule;
                                    // A "#" prefix on the first zone name marks a rule that
                                    // applies when the count of remaining zones equals the number
                                    // after it.
                                    if (rule.getJSONArray(0).getString(0).indexOf("#") >= 0) {
                                        if (Integer.parseInt(rule.getJSONArray(0).getString(0).replace("#", "")) != uniqueZones.size()) {
                                            continue;
                                        }
                                        zoneCountRule = true;
                                    } else {
                                        zoneCountRule = false;
                                    }

                                    JSONArray zonesWithTransfers = rule.getJSONArray(0);
                                    zonesArray = app.toJsonArray(rule.get(1));
                                    Set<Integer> foundZones = new HashSet<>();
                                    String zonesWithT = "";
                                    for (int j = 0; j < zonesWithTransfers.length(); j++) {
                                        // Builds the rule's key by joining its zone names with a
                                        // trailing bar: ["1","2"] gives "1|2|".
                                        zonesWithT = zonesWithT + zonesWithTransfers.getString(j) + "|";
                                        foundZones.add(Integer.parseInt(zonesWithTransfers.getString(j).replace("#", "")));
                                    }
                                    ArrayList<Double> availablePricesOnCondition = new ArrayList<>();
                                    int ruleStops = 0;
                                    double ruleKm = 0;
                                    // Sums kilometres and stops over the rule's zones only.
                                    for (int j = 0; j < zonesWithTransfers.length(); j++) {
                                        if (stopsByZoneKm.containsKey(Integer.parseInt(zonesWithTransfers.getString(j).replace("#", "")))) {
                                            ruleKm += stopsByZoneKm.get(Integer.parseInt(zonesWithTransfers.getString(j).replace("#", "")));
                                        }
                                        if (zoneStops.containsKey(Integer.parseInt(zonesWithTransfers.getString(j).replace("#", "")))) {
                                            ruleStops += zoneStops.get(Integer.parseInt(zonesWithTransfers.getString(j).replace("#", "")));
                                        }
                                    }
                                    double linkedPrice = 0;
                                    double priceValue = 0;
                                    for (int k = 0; k < zonesArray.length(); k++) {
                                        JSONObject priceRule = zonesArray.getJSONObject(k);
                                        // A "l" entry adds the price an earlier rule stored under
                                        // the key in its "0" value, so a rule can refer only to
                                        // rules listed before it.
                                        boolean linear = priceRule.getString("t").equals("l");
                                        if (linear) {
                                            if (priceMapKeys.containsKey(priceRule.getString("0"))) {
                                                linkedPrice += priceMapKeys.get(priceRule.getString("0"));
                                            }
                                        } else if (priceRule.has("0") && priceRule.getString("0").length() != 0) {
                                            double limit = priceRule.has("0") ? priceRule.getDouble("0") : 0.0;
                                            String o = priceRule.has("m") ? priceRule.getString("m") : "";
                                            String u = priceRule.has("u") ? priceRule.getString("u") : "";
                                            double value;
                                            if (u.equals("transfer")) {
                                                // Per-transfer charge: with 3 transfers, limit 2 and
                                                // "<", the count is capped at 1 and 1 times "1" is
                                                // added.
                                                value = totalTransfers;
                                                if (o.equals("<") && value >= limit) value = limit - 1.0;
                                                priceValue += value * priceRule.getDouble("1");
                                                continue;
                                            }
                                            if (u.equals("st")) {
                                                value = ruleStops;
                                                if (zoneCountRule) value = stopCount;
                                            } else {
                                                // Any unit other than "st" starts from this large
                                                // value, which then stays for units not handled
                                                // below, so "<" never matches and ">" matches
                                                // ordinary limits.
                                                value = 9.999999E06;
                                            }
                                            if (u.equals("min")) {
                                                // Whole minutes, by integer division of seconds.
                                                value = routeTime / 60;
                                            }
                                            if (u.equals("km")) {
                                                value = ruleKm;
                                            }
                                            if (u.equals("mi")) {
                                                // Converts kilometres to miles.
                                                value = 0.621371192 * ruleKm;
                                            }
                                            if (u.equals("kmi")) {
                                                // Averages the trip kilometres with the reference
                                                // distance and converts the result to miles.
                                                value = (ruleKm + referenceDistance) * 0.5 * 0.621371192;
                                            }
                                            if (o.equals("<") && value < limit)
                                                availablePricesOnCondition.add(priceRule.getDouble("1"));
                                            if (o.equals(">") && value > limit) {
                                                // Over a km limit a "p" entry charges per started
                                                // step of "d" km: ruleKm 12.5, limit 10, d 1 and
                                                // price 0.5 add floor(2.5) times 0.5, which is 1.0;
                                                // a "d" of 0 counts as 1.
                                                if (priceRule.getString("t").equals("p") && u.equals("km")) {
                                                    double step = priceRule.getDouble("d");
                                                    double over = ruleKm - priceRule.getDouble("0");
                                                    if (step == 0.0) step = 1.0;
                                                    priceValue += Math.floor(over / step) * priceRule.getDouble("1");
                                                } else {
                                                    availablePricesOnCondition.add(priceRule.getDouble("1"));
                                                }
                                            }
                                            // A range charges per step for the kilometres between
                                            // "0" and the smaller of "3" and ruleKm: limit 5,
                                            // upper 20, ruleKm 12.3 and d 5 give ceil(7.3 / 5) = 2
                                            // steps.
                                            if (o.equals("...")) {
                                                double upper = priceRule.getDouble("3");
                                                if (value >= limit && priceRule.getString("t").equals("p")) {
                                                    double step = priceRule.getDouble("d");
                                                    if (!(ruleKm > upper))
                                                        upper = ruleKm;
                                                    double span = upper - limit;
                                                    if (step == 0.0) step = 1.0;
                                                    priceValue += Math.ceil(span / step) * priceRule.getDouble("1");
                                                }
                                            }
                                        } else if (priceRule.get("t").equals("p")) {
                                            // A fixed "p" price is added directly; without a "1"
                                            // value the candidate is the sum of the stored
                                            // single-zone prices of the rule's zones.
                                            if (priceRule.has("1") && priceRule.getString("1").length() > 0) {
                                                priceValue += priceRule.getDouble("1");
                                            } else {
                                                double zoneSum = 0;
                                                for (int z = 0; z < zonesWithTransfers.length(); z++) {
                                                    int zID = Integer.parseInt(zonesWithTransfers.getString(z).replace("#", ""));
                                                    if (priceMap.get(zID) != null)
                                                        zoneSum += priceMap.get(zID);
                                                }
                                                availablePricesOnCondition.add(zoneSum);
                                            }
                                        } else if (priceRule.has("1") && priceRule.getString("1").equals("free")) {
                                            // "free" offers a large negative candidate, which
                                            // makes the total negative and the price "Free".
                                            availablePricesOnCondition.add(-1E06);
                                        } else if (priceRule.has("1") && priceRule.getString("1").equals("TABLE")) {
                                            // "TABLE" looks up the pricetable entry from the first
                                            // to the last station the trip used in the rule's
                                            // first zone.
                                            int zoneID = Integer.parseInt(zonesWithTransfers.getString(0).replace("#", ""));
                                            String st_from = zoneByStation.get(zoneID);
                                            String st_to = zoneLastStation.get(zoneID);
                                            if (st_from != null && st_to != null) {
                                                if (MyApplication.metroData.getJSONObject("pricetable").has(st_from)
                                                        && MyApplication.metroData.getJSONObject("pricetable").getJSONObject(st_from).has(st_to)) {
                                                    availablePricesOnCondition.add(MyApplication.metroData.getJSONObject("pricetable").getJSONObject(st_from).getDouble(st_to));
                                                }
                                            }
                                        } else {
                                            availablePricesOnCondition.add(priceRule.getDouble("1"));
                                        }
                                    }
                                    if (linkedPrice > 0.0) {
                                        availablePricesOnCondition.add(linkedPrice);
                                    }
                                    // The cheapest candidate of the rule, or 0 when it has none.
                                    double minPrice = availablePricesOnCondition.size() > 0 ? Collections.min(availablePricesOnCondition) : 0.0;
                                    // Limit entries of "start" or "stop" zero the rule unless the
                                    // trip starts, or ends, in that zone.
                                    if (!zoneCountRule && uniqueZones.containsAll(foundZones)) {
                                        if (rule.length() >= 3) {
                                            for (int z = 0; z < rule.getJSONObject(2).names().length(); z++) {
                                                String zoneKey = rule.getJSONObject(2).names().getString(z);
                                                int limitZone = Integer.parseInt(zoneKey);
                                                JSONObject zoneLimit = rule.getJSONObject(2).getJSONObject(zoneKey);
                                                if (zoneLimit.has("1")) {
                                                    zoneLimit.getDouble("1");
                                                }
                                                if (zoneLimit.has("m")) {
                                                    zoneLimit.getString("m");
                                                }
                                                if (zoneLimit.has("u")) {
                                                    zoneLimit.getString("u");
                                                }
                                                if (zoneLimit.getString("1").equals("start") && limitZone != firstZone) {
                                                    minPrice = 0.0;
                                                    priceValue = 0.0;
                                                }
                                                if (zoneLimit.getString("1").equals("stop") && limitZone != lastZone) {
                                                    minPrice = 0.0;
                                                    priceValue = 0.0;
                                                }
                                            }
                                        }
                                        // A nonzero result is stored by key, and also by zone for
                                        // one-zone rules, so later "l" entries and zone sums can
                                        // use it.
                                        if (minPrice != 0.0) {
                                            if (zonesWithTransfers.length() == 1) {
                                                priceMap.put(zonesWithTransfers.getInt(0), minPrice + priceValue);
                                            }
                                            priceMapKeys.put(zonesWithT, minPrice + priceValue);
                                        }
                                    }
                                    // Apart from zone-count rules, only a rule whose zones exactly
                                    // match the trip's remaining zones adds to the fare.
                                    if (!zoneCountRule && !uniqueZones.equals(foundZones)) {
                                        continue;
                                    }
                                    if (minPrice != 0.0) {
                                        availablePrices.add(minPrice);
                                    }
                                    priceA += priceValue;
                                }
                                // The cheapest matching price plus the accumulated charges:
                                // candidates 8.0 and 6.5 with priceA 1.5 give 8.00.
                                double totalPrice = (availablePrices.size() > 0 ? Collections.min(availablePrices) : 0.0) + priceA;
                                if (MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).has("currency") && totalPrice > 0.0) {
                                    // String.format uses the default locale, so the decimal
                                    // separator follows the device settings.
                                    currency = String.format("%.2f %s", totalPrice, MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getString("currency"));
                                }
                                if (MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).has("currency") && totalPrice < 0.0) {
                                    currency = "Free";
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                currency = "";
                            }

                            routeEntry.price = currency;
                            routeEntry.routeTime = routeTime;
                            // Seconds become hh:mm with seconds dropped: 4530 s gives 1 hour and
                            // (4530 - 3600) / 60 = 15 minutes, "01:15".
                            int hours = routeTime / 3600;
                            int minutes = (routeTime - hours * 60 * 60) / 60;
                            routeEntry.time = String.format("%02d:%02d", hours, minutes);
                            routeEntry.diagramCounts = new ArrayList();
                            routeEntry.diagramColors = new ArrayList();

                            // segment lengths per line colour for the route diagram
                            int counter = 0;
                            String lastLine = "";
                            int diagramTotal = 0;
                            for (i = 0; i < routeEntry.routeSteps.size(); i++) {
                                JSONObject step = (JSONObject) routeEntry.routeSteps.get(i);
                                // Transfer and label steps are built without a line_id, so they
                                // are not counted.
                                if (!step.has("line_id")) {
                                    continue;
                                }
                                String ln = step.getString("line_id");
                                if (!ln.equals(lastLine)) {
                                    if (lastLine.length() > 0) {
                                        String cc, cc1;
                                        cc = lines.getJSONObject(lastLine).getString("line_color");
                                        cc1 = lines.getJSONObject(ln).getString("line_color");
                                        if (!cc.equals(cc1)) {
                                            routeEntry.diagramCounts.add(counter);
                                            routeEntry.diagramColors.add(cc);
                                            counter = 0;
                                        }
                                    }
                                    lastLine = ln;
                                }
                                counter++;
                                diagramTotal++;
                            }
                            if (counter > 0 && lastLine.length() > 0) {
                                routeEntry.diagramCounts.add(counter);
                                routeEntry.diagramColors.add(lines.getJSONObject(lastLine).getString("line_color"));
                            }

                            routeEntry.diagramTotal = diagramTotal;

                            MyApplication.itemList.add(routeEntry);
                            // The first added route becomes the selected one at index 0.
                            if (MyApplication.selectedIndex < 0) {
                                MyApplication.selectedIndex++;
                            }

                            Log.d(logTag, "Route: "+routeEntry.rawRoute.toString());

                            // Four routes end the attempt loop.
                            if (MyApplication.itemList.size() >= 4) {
                                break;
                            }
                        }
                    }
                }
            }
            // A route with more transfers goes after one with fewer unless it is over three
            // minutes faster; otherwise the faster goes first: 2 transfers at 1500 s follow 1
            // transfer at 1600 s, but at 1400 s they come first.
            Collections.sort(MyApplication.itemList,new Comparator<Route>(){
                @Override
                public int compare(Route a, Route b) {
                    return (a.transfers> b.transfers&&b.routeTime-3*60<=a.routeTime) ? 1 : (b.transfers> a.transfers&&a.routeTime-3*60<=b.routeTime) ? -1 : a.routeTime- b.routeTime;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(logTag,"Route end");

    }

    /**
     * Search state of one station record; every field is reset only by clearing the whole node
     * list.
     */
    class RouteNode {
        String stationId;
        String lineId;
        String lineGroup;
        /**
         * Kept equal to edges.size() as edges are added, and used as the loop bound when relaxing.
         */
        int edgeCount;
        /**
         * True once the node has a finite distance; it is never set back to false.
         */
        boolean queued;
        boolean noCross;
        ArrayList<RouteEdge> edges = new ArrayList<>();
        /**
         * Best time found from a start station, in seconds.
         */
        int distance;
        /**
         * Index of the node this best time came from, or -1.
         */
        int prevIndex;
        boolean expanded;
        /**
         * The charged flag of the edge that gave the current best distance.
         */
        int chargedIn;

        @Override
        public String toString() {
            // Prints the queued flag under the label "done".
            return "#" + stationId + ", done: " + queued;
        }
    }

    /**
     * One directed move from a node, either a ride to a neighbour or a transfer.
     */
    class RouteEdge {
        String stationId;
        /**
         * Position of the target in nodes.
         */
        int nodeIndex;
        /**
         * Cost in seconds; 0 for free moves.
         */
        int time;
        /**
         * 1 marks a paid transfer, which creates an exclusion set when the path uses it.
         */
        int charged;
    }

    static String logTag = "route";
}
