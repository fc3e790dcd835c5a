/*
 * Shows saved routes in a RecyclerView and returns the chosen one to the host activity. Each time
 * a holder is created, the adapter copies every entry of the shared MyApplication.favorites object
 * into a local array, adds each entry's map key to its copy under "key", and sorts the array by
 * "n", highest first. Binding reads the route at the given position from that local array and
 * fills the row's texts. It also colours both station names with their line colours from
 * MyApplication.metroData. A click sends the row's key back as the "fav" extra with RESULT_OK and
 * closes the activity.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.kyiv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> {

    /**
     * Must be a MainFav activity, because the click listener casts it in order to finish it with a
     * result.
     */
    private Context context;

    private final View.OnClickListener itemClickListener = new ItemClickListener();
    /**
     * Sorted local copy of the favourites, each entry carrying its key; rebuilt in
     * onCreateViewHolder and indexed by position in onBindViewHolder.
     */
    private JSONArray favorites;
    private MyApplication app;

    public FavoritesAdapter(Context context) {
        this.context = context;
    }

    // Sorts the objects in descending order of the integer stored under key (missing counts as 0).
    public static JSONArray sortByIntKey(JSONArray arr, final String key) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(arr.getJSONObject(i));
        }
        if (list.size() > 0) {
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int valA = 0;
                    int valB = 0;
                    // A value that exists but is not an int makes getInt throw; the pair is then
                    // treated as equal.
                    try {
                        if (a.has(key))
                            valA = a.getInt(key);
                        if (b.has(key))
                            valB = b.getInt(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                    // Gives descending order: with a.n = 2 and b.n = 5 this returns 3, so b is
                    // placed before a.
                    return valB - valA;
                }
            });
        }


        // Builds a new array from the sorted list; arr itself keeps its original order.
        return new JSONArray(list);
    }

    @Override
    public int getItemCount() {
        // Counts the entries of the shared favourites object, not the local array.
        return MyApplication.favorites.length();
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        Route route = new Route();
        try {
            // A JSONException here is only logged, and the row is still filled from the Route.
            route.fromJson(favorites.getJSONObject(
                    position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.fromView.setText(app.getDisplayString(route.from, "station_name"));
        try {
            // Color.parseColor needs a leading '#', so it is prepended to the stored line_color,
            // e.g. "ff0000" becomes "#ff0000". If the from-colour lookup throws, the to-colour is
            // skipped as well, since both share this try block.
            holder.fromView.setTextColor(Color.parseColor("#" + MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").
                    getJSONObject(route.from.getString("line_id")).getString("line_color")));
            holder.toView.setTextColor(Color.parseColor("#" + MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").
                    getJSONObject(route.to.getString("line_id")).getString("line_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The click listener reads the route key back from this tag.
        holder.itemView.setTag(route.key);
        holder.toView.setText(app.getDisplayString(route.to, "station_name"));
        // Formats with one decimal place, e.g. 12.34 becomes "12.3 km"; the decimal separator
        // follows the default locale.
        holder.distanceView.setText(String.format("%.1f km", route.km));
        holder.timeView.setText(route.time);
        holder.priceView.setText(route.price);


        holder.diagramView.setData(route);
        holder.diagramView.rightToLeft = true;
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cached here for onBindViewHolder, which runs only after a holder has been created.
        app = (MyApplication) parent.getContext().getApplicationContext();

        favorites = new JSONArray();
        try {
            Iterator<String> iter = MyApplication.favorites.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                // Copied through its JSON text so that adding "key" leaves the shared favourites
                // object unchanged.
                JSONObject route = new JSONObject(MyApplication.favorites.getJSONObject(key).toString());
                route.put("key", key);
                favorites.put(route);
            }
            // Any exception in the copy or the sort is ignored. The array then holds the entries
            // added so far, unsorted if the sort itself failed.
            favorites = sortByIntKey(favorites, "n");
        } catch (Exception e) {

        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fav_layout, parent, false);

        // One listener instance serves every row and tells rows apart by the view's tag.
        itemView.setOnClickListener(this.itemClickListener);

        return new FavoriteViewHolder(itemView);
    }

    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public DiagramView diagramView;
        public TextView toView, fromView, arrowView, distanceView, timeView, priceView;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            fromView = itemView.findViewById(R.id.from);
            toView = root.findViewById(R.id.to);
            arrowView = root.findViewById(R.id.arr);

            diagramView = root.findViewById(R.id.diagram);
            distanceView = root.findViewById(R.id.vDist);
            timeView = root.findViewById(R.id.vTime);
            priceView = root.findViewById(R.id.vPrice);
        }

    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            Intent result = new Intent();

            Activity ct = (MainFav) context;
            result.putExtra("fav", v.getTag().toString());
            ct.setResult(Activity.RESULT_OK, result);
            ct.finish();
        }
    }
}
