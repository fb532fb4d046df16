/*
 * Binds Song entries to playlist rows, each showing a local-file thumbnail, name, artist, a bottom
 * border and a spinner with three options. A row click reports the Song; a spinner pick reports
 * the Song, the picked string and the holder's current position through onItemOption. A single
 * isSpinnerTouched flag tells user picks apart from selections the spinner reports on its own.
 * Binding clears it, a touch on any spinner sets it, and onItemSelected returns early while it is
 * clear.
 */
package com.evtedor.arosiring.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtedor.arosiring.Entities.Song;
import com.evtedor.arosiring.R;
import com.evtedor.arosiring.Views.MySpinner;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.PlayListViewHolder> {

    public static final String TAG = "PlayListAdapter";

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * The caller's list; positions from bind and click index into it directly.
     */
    private ArrayList<Song> mSongs;

    /**
     * One flag serves every row's spinner. Binding a row sets it back to false.
     */
    private boolean isSpinnerTouched = false;

    private OnItemClickListener listener;

    public PlayListAdapter(Context context, ArrayList<Song> mSongs) {

        this.mContext = context;
        this.mSongs = mSongs;

        mInflater = LayoutInflater.from(context);

    }

    public class PlayListViewHolder extends RecyclerView.ViewHolder {

        private TextView mName_song;
        private TextView mArtist_song;
        private ImageView mIcon_song;
        private ImageView mBorder;

        private MySpinner mSpinner;

        public PlayListViewHolder(View itemView) {
            super(itemView);

            mName_song = itemView.findViewById(R.id.mName_song);
            mArtist_song = itemView.findViewById(R.id.mArtist_song);
            mIcon_song = itemView.findViewById(R.id.mIcon_song);
            mBorder = itemView.findViewById(R.id.mBorder);

            mSpinner = itemView.findViewById(R.id.mSpinner);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = getAdapterPosition();

                    if (listener != null) {
                        listener.onItemClick(mSongs.get(position));
                    }

                }
            });

        }
    }

    @Override
    public PlayListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.list_row_playlist, parent, false);

        return new PlayListViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final PlayListViewHolder holder, int position) {

        final Song song = mSongs.get(position);

        // setupValues installs a fresh spinner adapter before the listeners below are attached, so
        // on a recycled holder each bind replaces both listeners.
        setupValues(holder, song, position);

        holder.mSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                isSpinnerTouched = true;

                // Returning false leaves the touch to the spinner, so it still opens its dropdown.
                return false;
            }

        });

        holder.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The selected view's text is cleared, so the closed spinner shows no option label.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ((TextView) view).setText(null);

                // The spinner reports a selection when it is set up, so only react after a touch
                if (!isSpinnerTouched) {
                    return;
                }

                // The item is one of the strings built in setupSpinner: share, ringtone or delete,
                // in that order.
                Object item = parent.getItemAtPosition(position);

                // song is the one captured at bind time, while the position is read now, so it
                // reflects moves made since binding.
                if (item != null && listener != null)
                    listener.onItemOption(song, item, holder.getAdapterPosition());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public int getItemCount() {
        return mSongs.size();
    }

    private void setupValues(PlayListViewHolder holder, Song song, int position) {

        // The thumbnail is treated as a local file path; the placeholder shows while loading, and
        // the error image shows on failure.
        Picasso.with(mContext)
                .load(new File(song.getThumbnail()))
                .placeholder(R.drawable.thumbnail)
                .error(R.drawable.thumbnail)
                .into(holder.mIcon_song);

        holder.mArtist_song.setText(song.getArtist());
        holder.mName_song.setText(song.getName());

        setupSpinner(holder);

        // Only the last row hides its border. Both branches set visibility because recycled
        // holders keep the previous state.
        if (position == mSongs.size() - 1)
            holder.mBorder.setVisibility(View.INVISIBLE);
        else
            holder.mBorder.setVisibility(View.VISIBLE);

    }

    private void setupSpinner(PlayListViewHolder holder) {

        // The array order fixes the positions onItemSelected receives: 0 share, 1 ringtone, 2
        // delete.
        String[] items = {
                mContext.getString(R.string.share),
                mContext.getString(R.string.ringtone),
                mContext.getString(R.string.delete)
        };

        // Rows inflate the spinner_text layout; onItemSelected casts the selected row to TextView.
        final ArrayAdapter adapter = new ArrayAdapter<>(mContext, R.layout.spinner_text, items);
        // Setting an adapter makes the spinner report an initial selection. Clearing the touch
        // flag set in onBindViewHolder filters that out.
        holder.mSpinner.setAdapter(adapter);
        isSpinnerTouched = false;

    }

    public interface OnItemClickListener {
        void onItemClick(Song song);
        /**
         * object is the picked option string, and position is the holder's adapter position at the
         * time of the pick.
         */
        void onItemOption(Song song, Object object, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
