/*
 * Holds one podcast's episode list and the playback cursor over it: position is an index into
 * items, and trackOrder lists the indexes in play order, shuffled once at construction for
 * SHUFFLE. next and previous move position by stepping through trackOrder and applying the repeat
 * mode. PlaylistBuilder gathers the fields and items, possibly on another thread where the build
 * can be cancelled, and build creates the playlist. PlaylistFile saves a playlist as JSON and
 * loads a builder back. The playlist shares its builder's items list.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A podcast's episodes with a current index, a play order and a repeat mode. Playlists are built
 * with a PlaylistBuilder or read back from a PlaylistFile.
 */
public class Playlist {

	public enum PlayOrder {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistType {
		MANUAL
	}

	/** Why the current index moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL,
		TRACK_COMPLETED
	}

	/**
	 * One Random shared by all playlists, created lazily by checkInitialized.
	 */
	private static Random random;

	public final String id;
	public final String title;
	public final String author;
	public final String image;
	public final String description;
	public final String link;
	/** The class name of the screen that shows one item. */
	public final String name;
	/** The screens' common class-name prefix, the part of the id before '/'. Never null. */
	public final String classPrefix;
	public final String detailClassName;
	/** The asset folder of ASSET items, may be null. */
	public final String folder;
	public final PlaylistType type;
	public PlayOrder playOrder;
	public RepeatMode repeatMode;
	/** The order in which the indexes are played. */
	public final List<Integer> trackOrder;
	/** The current index, -1 when there is none. */
	public int position = -1;
	public final List<AudioItem> items;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private Playlist(PlaylistBuilder b) {
		id = b.id;
		title = b.title;
		author = b.author;
		image = b.image;
		description = b.description;
		link = b.link;
		detailClassName = b.detailClassName;
		name = b.detailClassName;
		// e.g. id "feeds/abc" gives "feeds"; a null id, an id without '/' or one that starts with
		// '/' gives "".
		classPrefix = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
		folder = b.folder;
		// Unset builder fields fall back to MANUAL, SEQUENTIAL and OFF, so these fields are never
		// null after construction.
		type = b.type != null ? b.type : PlaylistType.MANUAL;
		playOrder = b.playOrder != null ? b.playOrder : PlayOrder.SEQUENTIAL;
		repeatMode = b.repeatMode != null ? b.repeatMode : RepeatMode.OFF;
		items = b.items;
		// An out-of-range saved position, including any position on an empty list, becomes -1.
		position = isValidIndex(b.position) ? b.position : -1;
		// Built once from the size at construction as 0..size-1, then shuffled below for SHUFFLE.
		trackOrder = new ArrayList<Integer>();
		for (int i = 0; i < size(); ++i) {
			trackOrder.add(i);
		}
		if (playOrder == PlayOrder.SHUFFLE) {
			// Must run before the shuffle so that random is not null.
			checkInitialized();
			Collections.shuffle(trackOrder, random);
		}
	}

	/** A playlist read back from its file. */
	public Playlist(PlaylistFile file, Context context) {
		// The file must have finished load. The saved position is kept, but trackOrder is not
		// saved, so a SHUFFLE playlist gets a fresh order.
		this(file.contents);
	}

	/** Prepares the shared state the playlists use (the shuffle's random source). */
	static synchronized void checkInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/** Whether this app's playlist is built by the playlist manager (expanded and saved). */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_is_expandable);
	}

	public int size() {
		// A null items list, as addTracks leaves for mismatched arrays, acts as empty.
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** Null for an index with no item. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getLocation(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.location : null;
	}

	public int getCurrentIndex() {
		return position;
	}

	public void setCurrentIndex(int index) {
		// An invalid index clears the current item rather than keeping the old one.
		position = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check means -1 is never current, even for isCurrentIndex(-1).
		return position != -1 && position == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	/** -1 when no item has that location. */
	public int indexOf(String location) {
		for (int i = 0; i < size(); ++i) {
			// Compared null-safely, so a null location matches the first item whose location is
			// null.
			if (ObjectUtils.equal(items.get(i).location, location)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: the same id. */
	public boolean isSame(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/**
	 * Moves to the next index in play order. At the end of a finished track ONE_TRACK stays on
	 * it and OFF stops; ALL_TRACKS and a manual move wrap around to the first. Returns false when
	 * there is no next item.
	 */
	public boolean next(AdvanceReason reason) {
		if (size() == 0) {
			return false;
		}
		// The position check makes a list with no current item move to its first track even under
		// ONE_TRACK.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && position != -1) {
			return true;
		}
		// With position -1, indexOf gives -1 and the first entry in play order is chosen; e.g.
		// with trackOrder [2, 0, 1] and position 0, order is 2 and position becomes 1.
		int order = trackOrder.indexOf(position) + 1;
		if (order >= size()) {
			// e.g. position 1 above is last in play order: a finished track under OFF returns
			// false and keeps the position; otherwise order wraps to 0 and position becomes 2.
			if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			order = 0;
		}
		position = trackOrder.get(order);
		return true;
	}

	/** Moves to the previous index in play order, from the first to the last. */
	public void previous() {
		if (size() > 0) {
			// e.g. with trackOrder [2, 0, 1], position 2 gives order -1, which wraps to the last
			// entry, 1; position -1 gives -2 and also the last entry.
			int order = trackOrder.indexOf(position) - 1;
			position = trackOrder.get(order >= 0 ? order : size() - 1);
		}
	}

	public static class PlaylistBuilder {

		public enum BuildState {
			PENDING,
			BUILDING,
			CANCELLED,
			COMPLETE
		}

		public String id;
		public String title;
		public String author;
		public String image;
		public String description;
		public String link;
		public String detailClassName;
		public String folder;
		public PlaylistType type;
		public PlayOrder playOrder;
		public RepeatMode repeatMode;
		public List<AudioItem> items;
		public long timestamp;
		/**
		 * Set by PlaylistFile.load; Playlist's constructor turns an invalid value into -1.
		 */
		int position = -1;
		/** Written by the building thread and read by others. */
		public volatile BuildState buildState = BuildState.PENDING;

		/**
		 * Leaves every field unset, and build then applies the defaults.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Stops a running addTracks before its next item. */
		public void cancel() {
			// May be called from another thread; the volatile state lets the loop in addTracks see
			// it.
			buildState = BuildState.CANCELLED;
		}

		public boolean isCancelled() {
			return buildState == BuildState.CANCELLED;
		}

		/**
		 * Adds one item for each entry of the four arrays, which must all be there and of equal
		 * length; otherwise items stays null. A type that is not an AudioType name throws
		 * IllegalArgumentException. A cancelled build keeps no timestamp and is not COMPLETE.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// An already cancelled builder is left as it is and stays CANCELLED.
			if (isCancelled()) {
				return this;
			}
			buildState = BuildState.BUILDING;
			// Cleared first so that a call with bad arrays does not keep the items of an earlier
			// call.
			items = null;
			if (files != null && titles != null && descriptions != null && trackTypes != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == trackTypes.length) {
				items = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length; ++i) {
					// Checked before each item; a cancel leaves items holding the entries added so
					// far, with the state CANCELLED and the timestamp unchanged.
					if (isCancelled()) {
						return this;
					}
					AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.location = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					// valueOf needs the exact constant name and throws NullPointerException for a
					// null type.
					itemBuilder.type = AudioItem.AudioType.valueOf(trackTypes[i]);
					items.add(itemBuilder.build());
				}
			}
			// Also reached when the arrays were missing or unequal, so COMPLETE does not imply
			// that items is non-null.
			timestamp = System.currentTimeMillis();
			buildState = BuildState.COMPLETE;
			return this;
		}

		public Playlist build() {
			// The playlist takes this builder's items list itself, not a copy.
			return new Playlist(this);
		}
	}

	/**
	 * A playlist as JSON text in a private file of the app, with the time it was saved.
	 */
	public static class PlaylistFile {

		public enum FileState {
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}

		/** Set on the worker thread and by a cancel on the main thread. */
		public volatile FileState state;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private PlaylistBuilder contents;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; unreadable text throws
		 * IOException and leaves the state FAILED. A cancel stops it between items.
		 */
		public void load(Context context, String filename) throws IOException {
			// Stays LOADING if opening or reading the file throws, since FAILED is set only for
			// unreadable JSON.
			state = FileState.LOADING;
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				// optString with a null fallback turns absent keys into null; write leaves null
				// fields out, because JSONObject.put removes a key whose value is null.
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
				builder.author = json.optString("author", null);
				builder.image = json.optString("image", null);
				builder.description = json.optString("description", null);
				builder.link = json.optString("link", null);
				builder.detailClassName = json.optString("detailClassName", null);
				builder.folder = json.optString("folder", null);
				// type, playOrder and repeatMode are required: a missing key throws JSONException
				// and an unknown name throws IllegalArgumentException, and both end in FAILED.
				builder.type = PlaylistType.valueOf(json.getString("type"));
				builder.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				builder.position = json.optInt("position", -1);
				JSONArray array = json.optJSONArray("items");
				if (array != null) {
					builder.items = new ArrayList<AudioItem>(array.length());
					for (int i = 0; i < array.length(); ++i) {
						// A cancel returns here without setting contents or the timestamp, and the
						// state stays CANCELLED.
						if (isCancelled()) {
							return;
						}
						JSONObject itemJson = array.getJSONObject(i);
						AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
						itemBuilder.location = itemJson.optString("location", null);
						itemBuilder.title = itemJson.optString("title", null);
						itemBuilder.description = itemJson.optString("description", null);
						itemBuilder.pubDate = itemJson.optString("pubDate", null);
						itemBuilder.album = itemJson.optString("album", null);
						itemBuilder.artist = itemJson.optString("artist", null);
						itemBuilder.provider = itemJson.optString("provider", null);
						itemBuilder.duration = itemJson.optInt("duration", 0);
						itemBuilder.type = AudioItem.AudioType.valueOf(itemJson.getString("type"));
						builder.items.add(itemBuilder.build());
					}
				}
				timestamp = json.getLong("timestamp");
				builder.timestamp = timestamp;
				contents = builder;
				// A cancel that arrives after the items keeps the state CANCELLED even though
				// contents is set.
				if (!isCancelled()) {
					state = FileState.LOADED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		/** Writes the playlist as JSON text, stamped with the current time. */
		public void write(DataOutputStream out) throws IOException {
			try {
				// Stamped before writing, so the timestamp changes even when the write then fails.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// Needs a file made with PlaylistFile(Playlist).
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("image", playlist.image);
				json.put("description", playlist.description);
				json.put("link", playlist.link);
				json.put("detailClassName", playlist.detailClassName);
				json.put("folder", playlist.folder);
				json.put("type", playlist.type.name());
				json.put("playOrder", playlist.playOrder.name());
				json.put("repeatMode", playlist.repeatMode.name());
				// Saved without a check; the constructor validates it when the file is read back.
				json.put("position", playlist.position);
				JSONArray array = new JSONArray();
				// trackOrder is not written, so the play order is rebuilt on load.
				for (int i = 0; i < playlist.size(); ++i) {
					AudioItem item = playlist.getItem(i);
					JSONObject itemJson = new JSONObject();
					itemJson.put("location", item.location);
					itemJson.put("title", item.title);
					itemJson.put("description", item.description);
					itemJson.put("pubDate", item.pubDate);
					itemJson.put("album", item.album);
					itemJson.put("artist", item.artist);
					itemJson.put("provider", item.provider);
					itemJson.put("duration", item.duration);
					itemJson.put("type", item.type.name());
					array.put(itemJson);
				}
				json.put("items", array);
				// Writes one UTF-8 JSON text with no trailing newline; the stream is neither
				// flushed nor closed here, so the caller must close it.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
