/*
 * Feeds a RecyclerView with one row per playlist entry, inflated from playlist_item and filled in
 * onBindViewHolder with the item's title and a status label. getStatusLabel builds that label from
 * the playlist's current index and playback state first, and only then from the cache store's
 * state for the item's location. setPlaylist and setCacheStore replace the shared data and redraw
 * every row. ViewHolder turns taps and context-menu requests into adapter positions and passes
 * them to the two listeners given at construction.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev638528.app656216.CacheItem.CacheState;

/**
 * One row per playlist item, in playlist order, showing its title and its state: playing, paused
 * or buffering for the current item, else its download state from the cache.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ItemContextMenuListener itemContextMenuListener;
	/**
	 * Package-visible and may be null; getItemCount then reports 0, so onBindViewHolder is never
	 * reached with a null playlist.
	 */
	Playlist playlist;
	private AudioCacheStore cacheStore;

	/** cacheStore may be null until the cache service is bound. */
	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
						   ItemContextMenuListener itemContextMenuListener, Playlist playlist,
						   AudioCacheStore cacheStore) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.itemContextMenuListener = itemContextMenuListener;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheStore(AudioCacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list instead of failing.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// getItem may give null; the row then has a blank title and, with cache state NONE, a
		// blank status.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		holder.statusView.setText(getStatusLabel(position, item));
	}

	private String getStatusLabel(int position, AudioItem item) {
		// Playback state of the current item wins over its cache state: a cached item that is
		// playing shows the PLAYING label, not its cache label.
		if (playlist.isCurrentIndex(position)) {
			AudioService.PlaybackState state = playlist.playbackState;
			if (state == AudioService.PlaybackState.Playing) {
				return CacheState.PLAYING.getLabel(context);
			}
			if (state == AudioService.PlaybackState.Paused) {
				return CacheState.PAUSED.getLabel(context);
			}
			// A remote item that is not downloaded yet is buffering while it prepares.
			if (state == AudioService.PlaybackState.Preparing && item != null && item.isCacheable()
					&& (cacheStore == null || !cacheStore.isCached(item.location))) {
				return context.getString(R.string.buffering);
			}
		}
		// With no cache store bound yet, or no item, the state stays NONE and the status is blank.
		CacheState status = CacheState.NONE;
		if (cacheStore != null && item != null) {
			status = cacheStore.getStatus(item.location);
		}
		// These are the default states and show no text.
		if (status == CacheState.NONE || status == CacheState.READY || status == CacheState.STOPPED) {
			return "";
		}
		return status.getLabel(context);
	}

	final class ViewHolder extends RecyclerView.ViewHolder
			implements SelectiveDividerItemDecoration.DividerFilter, View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView statusView;

		ViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.item_title);
			statusView = itemView.findViewById(R.id.item_status);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
			// A long press opens the context menu that onCreateContextMenu fills through the
			// listener.
			itemView.setLongClickable(true);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is NO_POSITION while a row is being removed or a data change
			// awaits layout; a tap on such a row is dropped.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				itemClickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				itemContextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}

		@Override
		public boolean shouldShowDivider() {
			return true;
		}
	}
}
