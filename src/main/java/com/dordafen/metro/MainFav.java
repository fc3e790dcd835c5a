/*
 * Lists the saved favourites in a RecyclerView and lets the user delete one by swiping its row
 * left or right. A swipe removes the row's key from the shared MyApplication.favorites JSON object
 * and writes the whole object back to preferences under "favs" with a synchronous commit. Only
 * after that is the adapter told the row is gone. The up button finishes the screen with RESULT_OK
 * and a "fav" extra set to an empty string.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.kyiv.R;

import org.json.JSONException;

public class MainFav extends BaseActivity {


    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FavoritesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fav);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.favorites);


        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FavoritesAdapter(this);
        recyclerView.setAdapter(adapter);

        // adding swipe to delete action to list rows
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(
                    RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false reports that no move took place, so rows can never be reordered.
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The row's tag holds its favourite key, as the list is sorted by "n", not in
                // the JSON key order.
                int position = viewHolder.getAdapterPosition();
                try {
                    // JSONObject.remove returns null for an absent key, so a key that is already
                    // gone changes nothing.
                    MyApplication.favorites.remove(viewHolder.itemView.getTag().toString());
                    MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                    MyApplication.prefsEditor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs whether or not the preference write succeeded, since any exception is
                // caught above.
                adapter.notifyItemRemoved(position);
            }
        };

        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button is the only case handled, and the call still falls through to the
        // superclass after finish.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent myIntent = new Intent();
                myIntent.putExtra("fav", "");
                setResult(RESULT_OK, myIntent);
                finish();
        }
        return super.onOptionsItemSelected(item);

    }
}
