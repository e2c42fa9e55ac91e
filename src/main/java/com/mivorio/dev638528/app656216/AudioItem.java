/*
 * An immutable description of one playable track, built through a mutable builder whose public
 * fields are copied once into final fields. Playback identity is the location alone, while equals
 * and hashCode compare every field, so two items can be the same track yet still be unequal. The
 * type decides how AudioService opens an item: assets from the app's assets, remote items from the
 * network or the download cache. A builder that leaves type null gets REMOTE.
 */
package com.mivorio.dev638528.app656216;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or stream of a playlist. Items are compared by location (isSame) or in full
 * (equals); they travel between the screens and the services as a Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where an item's audio comes from. The names are those of R.array.Podcast25007_track_types.
	 */
	public enum AudioType {
		REMOTE,
		LIVE_STREAM,
		ASSET,
		LOCAL_FILE;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Built with every field null and duration 0, so isSame is false for it even against itself;
	 * only the reference check in areSame treats it as equal to itself.
	 */
	private static final AudioItem EMPTY = new AudioItemBuilder().build();

	public final String location;
	public final String title;
	public final String description;
	public final String pubDate;
	public final String album;
	public final String artist;
	public final String provider;
	/** Length in seconds, 0 when unknown. */
	public final int duration;
	public final AudioType type;

	private AudioItem(AudioItemBuilder b) {
		location = b.location;
		title = b.title;
		description = b.description;
		pubDate = b.pubDate;
		album = b.album;
		artist = b.artist;
		provider = b.provider;
		duration = b.duration;
		// A null type from the builder becomes REMOTE, so type is never null and writeToParcel can
		// call name on it.
		type = b.type != null ? b.type : AudioType.REMOTE;
	}

	private AudioItem(Parcel in) {
		location = in.readString();
		title = in.readString();
		description = in.readString();
		pubDate = in.readString();
		album = in.readString();
		artist = in.readString();
		provider = in.readString();
		duration = in.readInt();
		// valueOf throws for a name that is not one of the four constants, so a parcel must come
		// from writeToParcel.
		type = AudioType.valueOf(in.readString());
	}

	/** A sentinel that is the same as no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSame(b));
	}

	/** The same item: the same non-empty location. */
	public boolean isSame(AudioItem other) {
		// A null or empty location is never the same as anything, so an unplayable item never
		// matches the loaded one.
		return other != null && location != null && location.length() > 0 && location.equals(other.location);
	}

	public boolean isRemote() {
		return type == AudioType.REMOTE || type == AudioType.LIVE_STREAM;
	}

	/** Only remote files (not live streams) can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == AudioType.REMOTE;
	}

	public boolean isLocalFile() {
		return type == AudioType.LOCAL_FILE;
	}

	public boolean isAsset() {
		return type == AudioType.ASSET;
	}

	/** Bundled with the app, so it plays directly. */
	public boolean isEmbedded() {
		return isAsset();
	}

	public boolean isUnavailable() {
		return location == null || location.length() == 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(location, other.location) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(pubDate, other.pubDate)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(provider, other.provider) && duration == other.duration && type == other.type;
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode mixes the same fields that equals compares, so equal items get equal
		// hashes; duration is boxed to an Integer for it.
		return java.util.Arrays.hashCode(new Object[] {location, title, description, pubDate, album, artist, provider, duration, type});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(location);
		out.writeString(title);
		out.writeString(description);
		out.writeString(pubDate);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(provider);
		out.writeInt(duration);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public static class AudioItemBuilder {
		public String location;
		public String title;
		public String description;
		public String pubDate;
		public String album;
		public String artist;
		public String provider;
		public int duration;
		public AudioType type;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
