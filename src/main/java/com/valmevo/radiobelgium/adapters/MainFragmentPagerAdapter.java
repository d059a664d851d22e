/*
 * Supplies a pager with three tabs in a fixed order: stations, discoveries and history. The
 * constructor registers each fragment class with its title, and the list index is the tab
 * position. getItem creates fragments by reflection when the pager needs them. instantiateItem
 * records whichever fragment ends up at each position, so callers can reach the live fragment
 * through getRegisteredFragment.
 */
package com.valmevo.radiobelgium.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.fragments.DiscoveriesFragment;
import com.valmevo.radiobelgium.fragments.HistoryFragment;
import com.valmevo.radiobelgium.fragments.StationsFragment;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Length 3 matches getCount and the three addItem calls; one position indexes this array and
     * both lists.
     */
    private Fragment[] fragments = new Fragment[3];
    private List<Class> fragmentClasses = new ArrayList<>();
    private List<CharSequence> pageTitles = new ArrayList<>();

    public MainFragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);

        addItem(context, StationsFragment.class, R.string.main_tab_stations_title);
        addItem(context, DiscoveriesFragment.class, R.string.main_tab_discoveries_title);
        addItem(context, HistoryFragment.class, R.string.main_tab_history_title);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass reuses a fragment the FragmentManager already holds, for example after a
        // restore, and calls getItem only otherwise; recording it here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // Requires each registered class to have an accessible no-argument constructor;
            // reflective failures are rethrown unchecked.
            return (Fragment) fragmentClasses.get(position).newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }

    private void addItem(Context context, Class fragmentClass, int titleResourceId) {
        fragmentClasses.add(fragmentClass);
        // Titles are resolved once, with the constructor's context.
        CharSequence title = context.getText(titleResourceId);
        pageTitles.add(title);
    }

    public Fragment getRegisteredFragment(int position) {
        // Returns null for a position the pager has not instantiated yet.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return 3;
    }
}
