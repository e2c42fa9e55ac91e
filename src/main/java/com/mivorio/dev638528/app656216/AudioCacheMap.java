/*
 * Holds the download state of each episode in a HashMap keyed by URL and gives it two stored
 * forms: a Parcel for intents, and a DataOutputStream file that the saver writes and the loader
 * reads. Setters create an entry on first use through entry, while getters never add one and
 * return CacheItem.empty for a missing key. Only setStatus, and the setters that go through it,
 * notify the listener; changes to progress and path are silent.
 */
package com.mivorio.dev638528.app656216;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map from an episode's location (its URL) to its CacheItem. It travels to the
 * saver and back from the loader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	private AudioCacheMap(Parcel in) {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// Java evaluates the arguments left to right, which matches the order writeToParcel
			// writes them: key, path, downloaded as 0 or 1, state name, progress.
			put(in.readString(), in.readString(), in.readInt() != 0, in.readString(), in.readInt());
		}
	}

	private void put(String fromUri, String filePath, boolean downloaded, String state, int progress) {
		CacheItem item = new CacheItem();
		item.filePath = filePath;
		item.downloaded = downloaded;
		// valueOf throws IllegalArgumentException for a name that is not a CacheState constant;
		// the loader turns that into ERROR.
		item.state = CacheItem.CacheState.valueOf(state);
		item.progress = progress;
		items.put(fromUri, item);
	}

	/** The entry of fromUri, made when there is none yet. */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Returning the shared empty item keeps lookups from adding keys, so contains stays false
		// for a URL that was only read.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev638528.app656216/files/Podcasts").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status) {
		entry(fromUri).progress = progress;
		// Progress is set before setStatus, so a listener that reads progress when the status
		// changes already sees the new value.
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheState status) {
		entry(fromUri).state = status;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setFilePath(String fromUri, String filePath) {
		entry(fromUri).filePath = filePath;
	}

	/** An entry that is no longer downloaded is no longer DOWNLOADED either: it is READY again. */
	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		CacheItem item = entry(fromUri);
		item.downloaded = downloaded;
		// Example: an entry at DOWNLOADED set to not downloaded moves to READY and the listener
		// hears of it; an entry at PLAYING keeps its state and the listener hears nothing.
		if (!downloaded && item.state == CacheItem.CacheState.DOWNLOADED) {
			setStatus(fromUri, CacheItem.CacheState.READY);
		}
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		CacheItem item = getItem(fromUri);
		// An entry marked downloaded but with a null or empty path counts as not cached, so
		// AudioService streams that item instead.
		return item.downloaded && item.filePath != null && item.filePath.length() > 0;
	}

	@Override
	public int getProgress(String fromUri) {
		return getItem(fromUri).progress;
	}

	@Override
	public CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getTempPath(String fromUri) {
		// The partial file sits beside the final one: the path createPath gives, with ".part"
		// appended.
		return createPath(fromUri) + ".part";
	}

	/**
	 * A file in the cache folder named after the URL; the hash in front keeps two URLs that end in
	 * the same file name apart.
	 */
	@Override
	public String createPath(String fromUri) {
		// Example: for a URL ending in "/ep1.mp3" the name is the hex hash, an underscore and
		// "ep1.mp3" as URLUtil guesses it. toHexString treats the int as unsigned, so a negative
		// hash gives eight hex digits and no minus sign.
		String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
		return new File(getCacheDirPath(), name).getPath();
	}

	/** The saver's file format: the entry count, then each entry's fields as in the parcel. */
	final void writeTo(DataOutputStream out) throws IOException {
		// The count comes first so readFrom knows how many records follow; HashMap order is not
		// fixed, so entries can come out in a different order from one save to the next.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.filePath);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	/** Reads what writeTo wrote; an unknown state name throws IllegalArgumentException. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count read from a short or foreign file can exceed the records present; the loop then
		// reaches end of file and throws an IOException instead of returning part of a map.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			map.put(in.readUTF(), in.readUTF(), in.readBoolean(), in.readUTF(), in.readInt());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.state.name());
			out.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
