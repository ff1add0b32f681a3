/*
 * Shows a Playlist in a RecyclerView, one row per item, built from the platform's two-line list
 * layout. Each row shows the item's title, or its uri when the title is null or empty, with the
 * description on the second line. The item at the playlist's current index also gets a mark for
 * the player state and a highlight colour. Taps and long-presses go to the item listener with the
 * row's position at that moment. setPlaylist swaps the data and redraws every row.
 */
package seven.korea.music.sh;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the current track is
 * marked with the player's state. A tap and a long-press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Row events reach the screen through this interface; the position is the adapter position
     * when the event fires, not when the row was bound.
     */
    public interface PlaylistItemListener {
        void onItemClick(int position);

        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    /** A screen whose playlist this adapter shows. */
    public interface PlaylistChangeListener { }

    /**
     * Used to inflate rows and to read the highlight colour.
     */
    private final Context context;
    private final PlaylistItemListener itemListener;
    /**
     * Package-private, so the screen's tests can change items in place; null gives an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistChangeListener changeListener,
                           Playlist playlist) {
        this.context = context;
        this.itemListener = itemListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can differ in size and in its current track, so every row is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never asked to read a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is read when the tap happens, so a holder reused or moved since
                // binding still reports its present row.
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                itemListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // For example, an item with title "" and uri "noon.wav" shows "noon.wav".
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.title.setText(current ? stateMark(playlist.playerState) + " " + title : title);
        holder.description.setText(item.description);
        // Holders are reused, so a non-current row must be set back to transparent or it would
        // keep an earlier highlight.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : Color.TRANSPARENT);
    }

    private static String stateMark(AudioService.State state) {
        switch (state) {
            case Playing:
                return "▶";
            case Paused:
                return "❚❚";
            case Preparing:
                return "…";
            default:
                // Any state other than the three above shows a square.
                return "■";
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            // text1 and text2 are the two TextViews of simple_list_item_2.
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
