package com.valmevo.radiobelgium.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a base adapter and shows a header row before the base item at each section's first
 * position. Header rows use view type 0, and base view types are shifted up by one. While the base
 * adapter is empty no headers are shown.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;

    private final LayoutInflater layoutInflater;
    private final int sectionLayoutId;
    private final int sectionTextId;
    private final RecyclerView.Adapter baseAdapter;
    /**
     * Sorted by first position. Each section's sectionedPosition is its row in this adapter.
     */
    private Section[] sections = new Section[0];

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionLayoutId, int sectionTextId, RecyclerView.Adapter baseAdapter) {
        this.layoutInflater = LayoutInflater.from(context);
        this.sectionLayoutId = sectionLayoutId;
        this.sectionTextId = sectionTextId;
        this.baseAdapter = baseAdapter;

        // Any change in the base data moves the sectioned positions, so everything is rebound.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;

        SectionViewHolder(View view, int textId) {
            super(view);
            titleTextView = (TextView) view.findViewById(textId);
        }
    }

    /**
     * Replaces all sections. They are sorted by first position, so the order passed in does not
     * matter.
     */
    public void setSections(Section[] sections) {
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        // Each earlier header pushes the following rows down by one.
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].sectionedPosition = sorted[i].firstPosition + i;
        }
        this.sections = sorted;
        notifyDataSetChanged();
    }

    /**
     * Maps a row of this adapter to the base adapter's position: the row minus the headers above
     * it. A header row maps to the base item it precedes.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (Section section : sections) {
            if (section.sectionedPosition > sectionedPosition) {
                break;
            }
            if (section.sectionedPosition < sectionedPosition) {
                offset++;
            }
        }
        return sectionedPosition - offset;
    }

    private Section findSection(int position) {
        for (Section section : sections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = layoutInflater.inflate(sectionLayoutId, parent, false);
            return new SectionViewHolder(view, sectionTextId);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = findSection(position);
        if (section != null) {
            ((SectionViewHolder) holder).titleTextView.setText(section.title);
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return findSection(position) != null
                ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE, away from the base adapter's ids.
        Section section = findSection(position);
        if (section != null) {
            return Integer.MAX_VALUE - Arrays.asList(sections).indexOf(section);
        }
        return baseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        int baseCount = baseAdapter.getItemCount();
        return baseCount == 0 ? 0 : baseCount + sections.length;
    }
}
