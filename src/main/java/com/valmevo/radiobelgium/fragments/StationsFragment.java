/*
 * Lists stations in a four-column grid that can be reordered by dragging and filtered from a
 * toolbar search. StationAdapter holds the query and the order, and the fragment saves that order
 * on stop, before each query change and when data changes, then reloads through setQuery. While
 * the search is expanded, dragging is off, the toolbar is pinned, and the tabs and other menu
 * items are hidden; collapsing restores all of these. A query still open when state is saved is
 * reapplied the next time the menu is created. Tapping a station asks the media session to play
 * its identifier.
 */
package com.valmevo.radiobelgium.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.Html;
import android.text.InputType;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.adapters.StationAdapter;
import com.valmevo.radiobelgium.database.AbstractDAO;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.models.Station;

/**
 * Registered as a data listener on the DAO only between onResume and onPause.
 */
public class StationsFragment extends Fragment implements AbstractDAO.DataChangeListener {

    private static final String STATE_QUERY = "STATE_QUERY";

    /**
     * Holds a query restored from saved state until onCreateOptionsMenu reapplies it and clears
     * it.
     */
    private CharSequence savedQuery;
    private MenuItem searchViewMenuItem;
    private SearchView searchView;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private StationAdapter mAdapter;
    private TextView noResultsFoundTextView;
    private StationDAO stationDAO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu would not be called, and the search would never be
        // set up.
        setHasOptionsMenu(true);
        savedQuery = savedInstanceState != null ? savedInstanceState.getCharSequence(STATE_QUERY) : null;
        stationDAO = new StationDAO(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Relies on onCreateView having created mAdapter, so a reordered grid is saved each time
        // the fragment stops.
        mAdapter.saveOrder();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Database changes reach dataChanged only while the fragment is resumed.
        stationDAO.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        stationDAO.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The query is saved only while the search is expanded, so a collapsed search leaves the
        // key absent and savedQuery null on restore.
        if (searchViewMenuItem != null && searchViewMenuItem.isActionViewExpanded()) {
            outState.putCharSequence(STATE_QUERY, searchView.getQuery());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyOptionsMenu() {
        if (searchViewMenuItem != null) {
            // Collapsing here runs onMenuItemActionCollapse, which clears the query and restores
            // the toolbar and tabs before the menu goes away.
            searchViewMenuItem.collapseActionView();
        }
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without an activity no menu is set up and searchViewMenuItem stays null, which keeps
        // drag disabled.
        if (getActivity() == null) {
            return;
        }
        inflater.inflate(R.menu.menu_stations, menu);
        searchViewMenuItem = menu.findItem(R.id.menu_item_stations_search);
        searchView = (SearchView) searchViewMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.stations_search_hint));
        // An unlimited width lets the expanded search fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(true);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search(s);
                // Returning false leaves SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                search(s);
                return false;
            }

            public void search(String query) {
                Bundle bundle = new Bundle();
                // Each text change, not only each submit, logs a search event to Firebase
                // Analytics.
                bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
                FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
                // The current order is persisted before the adapter switches to the new query. An
                // empty query, as collapsing sends after onMenuItemActionCollapse, means no search.
                mAdapter.saveOrder();
                // An empty query becomes null, which removes the filter.
                mAdapter.setQuery(TextUtils.isEmpty(query) ? null : query);
                // The message is shown only for an empty result, but its text is set on each
                // search, for example to include the query "xyz".
                noResultsFoundTextView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                noResultsFoundTextView.setText(getText(R.string.all_no_results_found_for, query));
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchViewMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Scroll flags of 0 pin the toolbar so it stays on screen while searching.
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setScrollFlags(0);
                toolbar.setLayoutParams(params);
                final View tabLayout = getActivity().findViewById(R.id.tab_layout);
                tabLayout.setVisibility(View.GONE);
                // Only the search item itself stays visible in the toolbar.
                for (int i = 0; i < toolbar.getMenu().size(); i++) {
                    MenuItem item = toolbar.getMenu().getItem(i);
                    if (item != menuItem) {
                        item.setVisible(false);
                    }
                }
                MainActivity activity = (MainActivity) getActivity();
                // setShouldHideBar(true) here is set back to false by the collapse handler.
                activity.setShouldHideBar(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The query is reset only when one is set, which avoids a reload when none was
                // active.
                if (mAdapter.getQuery() != null) {
                    mAdapter.setQuery(null);
                }
                noResultsFoundTextView.setVisibility(View.GONE);
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                // Scroll with enter-always lets the toolbar scroll away and return on any upward
                // scroll.
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                toolbar.setLayoutParams(params);
                final TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
                tabLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < toolbar.getMenu().size(); i++) {
                    toolbar.getMenu().getItem(i).setVisible(true);
                }
                MainActivity activity = (MainActivity) getActivity();
                activity.setShouldHideBar(false);
                return true;
            }
        });
        if (savedQuery != null) {
            // Expanding first, then setting the query with submit true, runs search through
            // onQueryTextSubmit. Clearing savedQuery keeps a later menu rebuild from applying it
            // again.
            searchViewMenuItem.expandActionView();
            searchView.setQuery(savedQuery, true);
            savedQuery = null;
            System.out.println("--------- Restoring query");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stations, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_stations);
        mRecyclerView.setHasFixedSize(true);
        // Four columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        mLayoutManager = gridLayoutManager;
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mAdapter = new StationAdapter(getActivity(), stationDAO);
        mRecyclerView.setAdapter(mAdapter);

        // Dragging works in all four directions, and the 0 swipe flags turn swiping off.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                        // Only the adapter's in-memory order changes here; it is persisted later
                        // by saveOrder.
                        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
                        return true;
                    }

                    @Override
                    public boolean isLongPressDragEnabled() {
                        // Dragging is off until the menu exists and while the search is expanded.
                        if (searchViewMenuItem == null) {
                            return false;
                        }
                        return !searchViewMenuItem.isActionViewExpanded();
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    }
                };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mAdapter.setOnClickListener(new StationAdapter.OnClickListener() {
            @Override
            public void onClick(Station station) {
                MainActivity activity = (MainActivity) getActivity();
                MediaControllerCompat mediaControllerCompat = activity.getMediaControllerCompat();
                if (mediaControllerCompat != null) {
                    // The station identifier is used as the media id, with no extras, and nothing
                    // happens while MainActivity has no controller.
                    mediaControllerCompat.getTransportControls().playFromMediaId(station.getIdentifier(), null);
                }
            }
        });
        noResultsFoundTextView = (TextView) view.findViewById(R.id.text_view_stations_no_results_found);
        // Touching the list hides the soft keyboard. Returning false lets the touch still scroll
        // the list and start drags.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView == null) {
                    return false;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return false;
            }
        });
        return view;
    }

    /**
     * String arguments are HTML-escaped and then formatted inside the HTML form of the styled
     * resource, which is parsed back, so the resource's styling survives. A query "a<b" goes in as
     * "a&lt;b" and still displays as "a<b". Other argument types pass through unchanged.
     */
    private CharSequence getText(int id, Object... args) {
        // The caller's varargs array is overwritten with the escaped values.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof String) {
                arg = TextUtils.htmlEncode((String) arg);
            }
            args[i] = arg;
        }
        // The single-argument call resolves to Fragment.getText(int), which returns the styled
        // resource text, not to this varargs method.
        SpannedString formatString = new SpannedString(getText(id));
        return Html.fromHtml(String.format(Html.toHtml(formatString), args));
    }

    @Override
    public void dataChanged() {
        if (mAdapter.getQuery() == null) {
            mAdapter.saveOrder();
            mAdapter.setQuery(null);
        }
    }
}
