/*
 * Shows one row per track of a Playlist, with the track's title or, when that is empty, its uri.
 * The row that playlist.isCurrent reports is activated and shows an icon for the playlist's
 * playerState. Rows are inflated from playlist_item. Each ViewHolder turns taps and context-menu
 * creation into adapter positions and passes them to the two listeners. The playlist is a public
 * field shared with callers: setPlaylist redraws every row, while assigning the field directly
 * notifies nothing.
 */
package net.talnevik.soundtrackofpes2015;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of track titles. The current track's row is activated and shows the player state of the
 * list; a tap selects a row and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the adapter position of the tapped row, which is the index passed to playlist.getItem
     * when the row was bound.
     */
    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    /**
     * Gets the menu being built for a long-pressed row, so the listener can add entries for that
     * index.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemSelectListener itemSelectListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports no rows.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectListener itemSelectListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectListener = itemSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new list may differ throughout; without this, visible
        // rows would keep old titles and icons.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With no playlist the title stays null, so setText clears the row's text.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        String title = (item != null) ? item.title : null;
        // A missing or empty title falls back to the track's uri; for example, title "" with uri
        // "a.mp3" shows "a.mp3".
        if ((title == null || title.length() == 0) && item != null) {
            title = item.uri;
        }
        holder.titleView.setText(title);
        boolean current = playlist != null && playlist.isCurrent(position);
        // Set on every bind, both ways, because a recycled holder keeps the activation of the row
        // it showed before.
        holder.itemView.setActivated(current);
        // Rows that aren't current get 0 and hide the icon; a current row whose player is Paused
        // gets ic_row_paused.
        int stateIcon = current ? stateIconOf(playlist.playerState) : 0;
        if (stateIcon != 0) {
            holder.stateView.setImageResource(stateIcon);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Preparing shares the playing icon; every other state, null included, returns 0, meaning no
     * icon.
     */
    private static int stateIconOf(AudioService.PlayerState state) {
        if (state == AudioService.PlayerState.Playing
                || state == AudioService.PlayerState.Preparing) {
            return R.drawable.ic_row_playing;
        }
        if (state == AudioService.PlayerState.Paused) {
            return R.drawable.ic_row_paused;
        }
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final ImageView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            stateView = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            // Lets a long press reach the context-menu listener set above.
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes while the row is being removed or the data changed before the next
            // layout; such taps and menus are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemSelectListener != null) {
                itemSelectListener.onItemSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
