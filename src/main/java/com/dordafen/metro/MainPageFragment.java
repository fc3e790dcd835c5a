/*
 * Inflates the main page and, on a fresh start only, fills its two containers with the search
 * toolbar and the tabs as child fragments.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.kyiv.R;

/**
 * The main page after the intro: the station search toolbar above the tabs.
 */
public class MainPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a restore the child fragment manager already brings these children back, so adding
        // them again would stack a second toolbar and tab set.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.main_toolbar_container, new MetroToolbar())
                    .add(R.id.main_tabs_container, new MainTabsFragment())
                    .commit();
        }
    }
}
