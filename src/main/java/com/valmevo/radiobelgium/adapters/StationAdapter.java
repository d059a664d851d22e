/*
 * Shows stations from a StationDAO in a grid and lets the user filter them and reorder them by
 * dragging. setQuery swaps the backing list between all stations and a search result, then
 * redraws. onItemMove reorders that list in memory. saveOrder writes the order back through the
 * DAO only while no query is active. The adapter keeps the RecyclerView it is attached to, so
 * drags can reach its GridLayoutManager.
 */
package com.valmevo.radiobelgium.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.models.Station;

import java.util.Collections;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.ViewHolder> {
    private Context mContext;
    private List<Station> mStations;
    /**
     * Null means unfiltered; only then is the shown list the full one whose order saveOrder may
     * store.
     */
    private String mQuery;
    private StationAdapter.OnClickListener mOnClickListener;
    /**
     * Assigned in onAttachedToRecyclerView; onItemMove needs it set and needs its layout manager
     * to be a GridLayoutManager.
     */
    private RecyclerView recyclerView;
    private StationDAO mStationDAO;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mTextView;
        public ImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.text_view);
            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                // If there's no adapter position, we don't handle the click
                return;
            }

            // The adapter position is valid
            Station station = mStations.get(getAdapterPosition());
            // The listener is called without a null check, so it must be set before rows are
            // tapped.
            mOnClickListener.onClick(station);
        }
    }

    public interface OnClickListener {
        void onClick(Station station);
    }

    public StationAdapter(Context context, StationDAO stationDAO) {
        mContext = context;
        mStationDAO = stationDAO;

        // setQuery(null) on the next line loads all stations again and replaces this list.
        mStations = stationDAO.getAllStations();
        this.setQuery(null);
    }

    public void setOnClickListener(final StationAdapter.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public StationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View itemView = inflater.inflate(R.layout.grid_item_station, parent, false);
        StationAdapter.ViewHolder viewHolder = new StationAdapter.ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StationAdapter.ViewHolder viewHolder, int i) {
        final Station station = mStations.get(i);
        final Drawable drawable = station.getLogo(mContext, Station.StationLogoSize.SMALL);

        viewHolder.mTextView.setText(station.getName());
        viewHolder.mImageView.setImageDrawable(drawable);
    }

    @Override
    public int getItemCount() {
        return mStations.size();
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;

        if (query == null) {
            // Reloading from the DAO drops any drag order not yet passed to saveOrder.
            mStations = mStationDAO.getAllStations();
        } else {
            mStations = mStationDAO.searchStations(query);
        }

        this.notifyDataSetChanged();
    }

    public void saveOrder() {
        // A search result holds only matching stations, so order is saved only from the full list.
        if (mQuery == null) {
            mStationDAO.saveOrder(mStations);

        }
    }

    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift the items between the two positions; moving 1 to 3 swaps (1,2) then
        // (2,3), so the dragged item ends at 3 and the former items at 2 and 3 move to 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mStations, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mStations, i, i - 1);
            }
        }
        // A single move notification lets RecyclerView animate the drag instead of rebinding every
        // row.
        notifyItemMoved(fromPosition, toPosition);


        // Request a new layout for every visible item view
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        for (int i = layoutManager.findFirstVisibleItemPosition(); i <= layoutManager.findLastVisibleItemPosition(); i++) {
            final View itemView = layoutManager.findViewByPosition(i);
            // Posting defers each relayout to the view's message queue, so it runs after this move
            // has been handled.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    itemView.requestLayout();
                }
            });
        }

        // Every move is accepted.
        return true;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onItemMove can reach the layout manager and the visible item views.
        this.recyclerView = recyclerView;
    }
}
