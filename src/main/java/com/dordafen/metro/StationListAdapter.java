/*
 * Supplies station rows to a list or autocomplete view and keeps favourite stations in the shared
 * MyApplication state. The filter builds a list of JSONObjects: a favourites header with its
 * stations, a nearest-station header with one station, then each line header followed by that
 * line's stations. A header is an object without station_id. getView draws headers as coloured,
 * non-clickable rows and stations with a star button. Tapping a star updates and saves
 * favoriteStations, then runs the filter again with the last query so the list is rebuilt.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dordafen.metro.kyiv.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StationListAdapter extends ArrayAdapter {
	
	public MyApplication app;
	private final int layoutRes;
	public CharSequence lastQuery = "";

	public StationListAdapter(Context context, int layoutResource) {
		super(context, layoutResource);
		layoutRes = layoutResource;
		app = (MyApplication) getContext().getApplicationContext();
		// Each clear and add in publishResults therefore notifies the view.
		setNotifyOnChange(true);
	}
	
	Filter filter = new Filter() {
		// Kept between filter runs. A non-empty query does not recompute it, so it holds the
		// result of the last empty-query run, or null if there was none.
		JSONObject nearest = null;
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Stored so that a favourite toggle in getView can rerun the same query.
			lastQuery = constraint;
			Log.d("filter","performFiltering start " + constraint.toString());
			FilterResults filterResults = new FilterResults();
			String q = constraint.toString().toLowerCase();
			final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
			try {
				if (MyApplication.favoriteStations.length() > 0) {
					list.add(new JSONObject("{\"line_color\":\"999999\",\"line_name\":\""+getContext().getString(R.string.favorites)+"\"}"));
					Iterator<String> ikeys = MyApplication.favoriteStations.keys();
					while (ikeys.hasNext()) {
						String key = ikeys.next();
						// A favourite key that is missing from metro.stations throws here, and the
						// whole run returns empty results.
						list.add(MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(key));
					}
				}
				// The nearest station is searched for only when the query is empty.
				if (q == null || q.length() == 0) {
					if (app.location != null) {
						try {
							@SuppressWarnings({ "unchecked" })
							Iterator<String> keys = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
							// Distances are in metres. For example, a first valid station 1200 m
							// away replaces this start value. The nearest == null test also
							// accepts the first station if it is farther than that.
							double minDist = 99999999;
							while (keys.hasNext())
							{
								String key = keys.next();
								JSONObject jstation = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(key);
								if (jstation.getString("station_name").length() > 0) {
									double lat = jstation.getDouble("lat");
									double lon = jstation.getDouble("lon");
									// Stations with a zero latitude or longitude are skipped.
									if (lat != 0. && lon != 0.) {
										Location stationLocation = new Location("provider");
										stationLocation.setLatitude(lat);
										stationLocation.setLongitude(lon);
										double dist = app.location.distanceTo(stationLocation);
										if (dist < minDist || nearest == null) {
											nearest = jstation;
											minDist = dist;
										}
									}
								}
							}
						} catch (Exception ex) {
							// the nearest-station search stops at the first bad station entry
						}
					}
				}
				// These two entries are added whenever a location is known, even for a typed
				// query. nearest may be null, and such an entry is drawn as an empty, disabled
				// row.
				if (app.location != null) {
					list.add(new JSONObject("{\"line_color\":\"999999\",\"line_name\":\""+getContext().getString(R.string.nearest_station)+"\"}"));
					list.add(nearest);
				}
				// On an empty query each line header is added before its stations. On a typed
				// query only the matches are gathered.
				for (int i=0 ; i<MyApplication.metroData.getJSONArray("jlines").length(); i++) {
					JSONObject line = MyApplication.metroData.getJSONArray("jlines").getJSONObject(i);
					if (q == null || q.length() == 0)
						list.add(line);
					for (int j=0 ; j<line.getJSONArray("stations").length(); j++) {
						JSONObject station = line.getJSONArray("stations").getJSONObject(j);
						if (station.getString("station_name").length() > 0) {
							// This is a prefix match on either name in lower case. The query "li"
							// matches a name starting with "Li" but not a name that contains "li"
							// later.
							if (q != null && q.length() > 0 && (station.getString("station_name").toLowerCase().indexOf(q) == 0 || station.getString("station_name_en").toLowerCase().indexOf(q) == 0))
								resultList.add(station);
							if (q == null || q.length() == 0)
								list.add(station);
						}
					}
				}
				// When nothing matches, the fallback list holds only the favourites and nearest
				// blocks for a typed query.
				if (resultList.size() > 0) {
					filterResults.values = resultList;
					filterResults.count = resultList.size();
				} else {
					filterResults.values = list;
					filterResults.count = list.size();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Returns a count of 0, and publishResults then just clears the adapter.
				return new FilterResults();
			}
			Log.d("filter","performFiltering end " + constraint);
			return filterResults;
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {
			clear();
			
	        if (results.count > 0) {
	            for (JSONObject o : (ArrayList<JSONObject>)results.values)
	            	add(o);
	        }
		}
		@Override
		public String convertResultToString(Object resultValue) {
			JSONObject st = (JSONObject)resultValue;
			if (st.has("station_name"))
				return app.getDisplayString(st, "station_name");
			else
			if (st.has("line_name"))
				return app.getDisplayString(st, "line_name");
			else
				return null;
		}
	};
	
	@Override
	public Filter getFilter() {
	   return filter;
	}
	ViewHolder holder;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(layoutRes, null);
			holder = new ViewHolder();
			holder.nameText = row.findViewById(R.id.station_name);
			holder.nameEnText = row.findViewById(R.id.station_name_en);
			holder.favButton = row.findViewById(R.id.ifav);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		try {
			final JSONObject item = (JSONObject) getItem(position);
			// A null item shows an empty row, not the recycled row's station.
			if (item == null) {
				holder.nameText.setText("");
				holder.nameEnText.setVisibility(View.GONE);
				holder.favButton.setVisibility(View.GONE);
				return row;
			}
			// A header has no station_id. The leading line break puts a blank line above the name,
			// which is coloured with the header's own line_color.
			if (!item.has("station_id")) {
				holder.favButton.setVisibility(View.GONE);
				holder.nameText.setText(" \n" + app.getDisplayString(item, "line_name"));
				holder.nameText.setTextColor(Color.parseColor("#"+item.getString("line_color")));
				holder.nameEnText.setVisibility(View.GONE);
			} else {
				holder.favButton.setVisibility(View.VISIBLE);
				holder.nameText.setText(app.getDisplayString(item, "station_name"));
				// The English name is shown as a second line only when the app is not in English.
				// "A|B" is shown as "A B" and "A/|B" as "A/B".
				if (!app.isEnglish() && item.getString("station_name_en").length() > 0) {
					holder.nameEnText.setText(item.getString("station_name_en").replace("/|", "/").replace("|", " "));
					holder.nameEnText.setVisibility(View.VISIBLE);
				} else
					holder.nameEnText.setVisibility(View.GONE);
				// A station takes its colour from its line in metro.lines, looked up by line_id.
				JSONObject jline = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(item.getString("line_id"));
				holder.nameText.setTextColor(Color.parseColor("#"+jline.getString("line_color")));
				if (MyApplication.favoriteStations.has(item.getString("station_id")))
					holder.favButton.setImageResource(R.drawable.ic_star_filled);
				else
					holder.favButton.setImageResource(R.drawable.ic_star);
				
				// The listener is set again on every bind, so it acts on this row's item even when
				// the row view is recycled.
				holder.favButton.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View view) {
				    	ImageButton b = (ImageButton) view;
								try {
									if (!MyApplication.favoriteStations.has(item.getString("station_id"))) {
										MyApplication.favoriteStations.put(item.getString("station_id"), "1");
										b.setImageResource(R.drawable.ic_star_filled);
									} else {
										MyApplication.favoriteStations.remove(item.getString("station_id"));
										b.setImageResource(R.drawable.ic_star);
									}
									// Favourites are saved as the JSON text of the whole object
									// under "favStations".
									MyApplication.prefsEditor.putString("favStations", MyApplication.favoriteStations.toString());
									MyApplication.prefsEditor.commit();
									// Rebuilds the list so the favourites block reflects the
									// change.
									getFilter().filter(lastQuery);
									notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
				    }
				});
				return row;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return row;
	}
	
	@Override
	public boolean isEnabled(int position) {
		JSONObject item = (JSONObject) getItem(position);
		// Only station objects can be chosen. Headers and null entries cannot.
		return item != null && item.has("station_id");
	}
	
	static class ViewHolder {
		private TextView nameText;
		private TextView nameEnText;
		private ImageButton favButton;
	}
}
