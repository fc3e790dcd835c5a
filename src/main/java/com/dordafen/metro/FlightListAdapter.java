package com.dordafen.metro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.kyiv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows of the airport board: time (in the airport's time zone, 12- or 24-hour as the device is
 * set), flight, city and status. The rows come from the flight server as {"time": epoch seconds,
 * "flight", "city", "status"}; filter keeps those whose shown texts (time included) contain it.
 */
public class FlightListAdapter extends RecyclerView.Adapter<FlightListAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final SimpleDateFormat timeFormat;
    private JSONArray data;
    private final ArrayList<JSONObject> shown = new ArrayList<>();
    private String filter = "";

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView time, flight, city, status;

        ViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.flight_time);
            flight = view.findViewById(R.id.flight_number);
            city = view.findViewById(R.id.flight_city);
            status = view.findViewById(R.id.flight_status);
        }
    }

    /**
     * arrivals only tells which tab the rows belong to; both tabs show the same columns.
     */
    public FlightListAdapter(Context context, JSONArray data, boolean arrivals) {
        inflater = LayoutInflater.from(context);
        // The pattern is fixed when the adapter is made, so a change of the 24-hour setting shows
        // only in a new adapter.
        timeFormat = new SimpleDateFormat(MyApplication.is24HourFormat() ? "HH:mm" : "h:mm a", Locale.getDefault());
        try {
            // A missing airport or "tz" leaves the device's time zone; an unknown id gives GMT.
            timeFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.config.getJSONObject("airport").getString("tz")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setData(data, arrivals);
    }

    /**
     * Replaces the rows (null empties the list) and shows them through the current filter.
     */
    public void setData(JSONArray data, boolean arrivals) {
        this.data = data;
        filter(filter);
    }

    public void filter(String filter) {
        this.filter = filter;
        shown.clear();
        // null data gives an empty list.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject row = data.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (row == null)
                continue;
            // The time is matched as shown, so "14:" finds the rows at two. The text is
            // lower-cased but filter is compared as given, so callers pass it in lower case. An
            // empty filter keeps every row.
            String text = (time(row) + "\n" + row.optString("flight") + "\n" + row.optString("city") + "\n" + row.optString("status")).toLowerCase();
            if (text.contains(filter))
                shown.add(row);
        }
        // The whole list is refreshed, since any row may come or go.
        notifyDataSetChanged();
    }

    private String time(JSONObject row) {
        // time is in epoch seconds and Date takes milliseconds: 1700000000 becomes 1700000000000.
        // A missing time gives 0, the start of the epoch.
        return timeFormat.format(new Date(row.optLong("time") * 1000));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.flight_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position counts the filtered rows, not data.
        JSONObject row = shown.get(position);
        holder.time.setText(time(row));
        holder.flight.setText(row.optString("flight"));
        holder.city.setText(row.optString("city"));
        holder.status.setText(row.optString("status"));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
