/*
 * Binds songs into RecyclerView rows, using a layout id chosen by the caller. Layouts may omit the
 * time or album-cover views, and binding skips those that are missing. Album covers come from the
 * shared cache when present. Otherwise a placeholder is shown while a FetchAlbumCoverTask runs on
 * the supplied executor. A tag on the image view lets a late result be dropped when the holder has
 * since been rebound. Row taps pass the holder's current song to the registered listener.
 */
package com.valmevo.radiobelgium.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.albumcovers.AlbumCoverCache;
import com.valmevo.radiobelgium.albumcovers.AlbumCoverSize;
import com.valmevo.radiobelgium.albumcovers.FetchAlbumCoverTask;
import com.valmevo.radiobelgium.models.Song;

import java.text.DateFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {
    private List<Song> mSongs;
    private int mLayoutId;
    private Context mContext;
    private SongAdapter.OnClickListener onClickListener;
    private DateFormat mTimeFormat;
    private ExecutorService executorService;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mTitleTextView;
        public TextView mArtistTextView;
        public TextView mTimeTextView;
        public ImageView mAlbumCoverImageView;
        /**
         * Reassigned on every bind, so a recycled holder reports the song it shows now, not an
         * earlier one.
         */
        public Song song;

        public ViewHolder(View itemView) {
            super(itemView);
            mTitleTextView = (TextView) itemView.findViewById(R.id.first_title_text_view);
            mArtistTextView = (TextView) itemView.findViewById(R.id.second_title_text_view);
            mTimeTextView = (TextView) itemView.findViewById(R.id.text_view_list_item_song_time);
            mAlbumCoverImageView = (ImageView) itemView.findViewById(R.id.image_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is called without a null check, so setOnClickListener must be called
            // before any row can be tapped.
            onClickListener.onClick(song);
        }
    }

    public interface OnClickListener {
        void onClick(Song song);
    }

    /**
     * The list is kept by reference; the executor runs every album-cover fetch this adapter
     * starts.
     */
    public SongAdapter(int layoutId, List<Song> songs, Context context, ExecutorService executorService) {
        mLayoutId = layoutId;
        mSongs = songs;
        mContext = context;
        this.executorService = executorService;
    }

    public void setOnClickListener(final OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public SongAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View itemView = inflater.inflate(mLayoutId, parent, false);
        SongAdapter.ViewHolder viewHolder = new SongAdapter.ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final SongAdapter.ViewHolder holder, int i) {
        final Song song = mSongs.get(i);

        holder.song = song;
        holder.mTitleTextView.setText(song.getTitle());
        holder.mArtistTextView.setText(song.getArtist());
        // A null artist hides the second line entirely rather than leaving an empty text view.
        holder.mArtistTextView.setVisibility(song.getArtist() != null ? View.VISIBLE : View.GONE);

        // findViewById returned null if the chosen layout has no time view, so this step is
        // skipped.
        if (holder.mTimeTextView != null) {
            holder.mTimeTextView.setText(getTimeFormat().format(song.getDate()));
        }

        if (holder.mAlbumCoverImageView != null) {
            // Clears the bitmap left by the song this recycled view showed before.
            holder.mAlbumCoverImageView.setImageBitmap(null);
            // Records which song the view now belongs to; the fetch callback compares against this
            // tag.
            holder.mAlbumCoverImageView.setTag(song.getTag());

            // A cache hit is shown at once and no background task is started.
            Bitmap cachedAlbumCover = AlbumCoverCache.getInstance().getCachedAlbumCover(song, AlbumCoverSize.SMALL);
            if (cachedAlbumCover != null) {
                holder.mAlbumCoverImageView.setImageBitmap(cachedAlbumCover);
            } else {
                // The placeholder stays until a fetched cover arrives or, if the fetch yields
                // null, for good.
                holder.mAlbumCoverImageView.setImageResource(R.drawable.album_cover_placeholder);
                executorService.execute(new FetchAlbumCoverTask(song, AlbumCoverSize.SMALL,
                        new FetchAlbumCoverTask.Callback() {
                    @Override
                    public void onAlbumCoverFetched(Bitmap albumCover) {
                        if (albumCover == null) {
                            return;
                        }

                        // If the holder was rebound meanwhile, for example from song A to song B,
                        // the tag holds B's tag, A's cover is discarded, and B's own fetch or
                        // cache hit sets the image.
                        if (holder.mAlbumCoverImageView.getTag().equals(song.getTag())) {
                            holder.mAlbumCoverImageView.setImageBitmap(albumCover);
                        }
                    }
                }));
            }
        }
    }

    public void setSongs(List<Song> songs) {
        this.mSongs = songs;

        // Replacing the whole list needs a full refresh, because item-level changes are not known.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mSongs.size();
    }

    private DateFormat getTimeFormat() {
        if (mTimeFormat == null) {
            // Created lazily and reused; the SHORT style gives a locale-dependent time such as
            // hours and minutes only.
            mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        }
        return mTimeFormat;
    }
}
