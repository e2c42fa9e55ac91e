/*
 * Builds an ASSET AudioItem from an asset's embedded title, together with its album, artist and
 * year, and hands them to the listener. read stores what it finds in fields on the worker thread,
 * and deliverResult passes them on from the main thread; AsyncTask makes those writes visible
 * there.
 */
package com.mivorio.dev638528.app656216;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset, given by its AssetFileDescriptor, with
 * MediaMetadataRetriever. The descriptor is closed once read.
 */
public class LocalMetadataTask extends MetadataTask<AssetFileDescriptor> {
	private final MetadataResultListener listener;
	private AudioItem result;
	private String album;
	private String artist;
	private String year;

	public LocalMetadataTask(MetadataResultListener listener) {
		this.listener = listener;
	}

	@Override
	boolean read(AssetFileDescriptor afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the retriever to this asset's bytes within the file the
			// descriptor refers to.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			artist = StreamMetadataTask.artistOf(retriever);
			year = StreamMetadataTask.yearOf(retriever);

			AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
			builder.type = AudioItem.AudioType.ASSET;
			builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (builder.title == null) {
				builder.title = "";
			}
			result = builder.build();
			return true;
		} catch (RuntimeException e) {
			// A source the retriever cannot read throws a RuntimeException, which becomes false
			// and so onError.
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path, so the descriptor is closed even after a failure and callers
			// must not reuse it.
			StreamMetadataTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	void deliverResult() {
		// The retriever gives no description.
		listener.onResult(result, album, artist, year, null);
	}

	@Override
	void deliverError() {
		listener.onError();
	}

	@Override
	void deliverCancel() {
		listener.onCancel();
	}
}
