package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks a live stream up on its SHOUTcast server: reads /7.html at the host and port of the stream
 * URL, for example http://host:8000/7.html for http://host:8000/stream.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, StreamMetadata>
{
	/** Hears the result of a lookup on the main thread. */
	interface TrackInfoListener
	{
		/** The stream's figures; StreamMetadata.empty() after onError. */
		void onMetadata(StreamMetadata metadata);

		/**
		 * The lookup of the stream URL failed. Code -1: the reply is no 7.html; -3: the server answers
		 * no 7.html (an HTTP error) or the URL can't be used; both will not change, so the screens keep
		 * the URL and don't ask again. -2: the network failed, worth another try.
		 */
		void onError(String streamUrl, int code);
	}

	static final int NOT_7HTML = -1;
	private static final int NETWORK_FAILED = -2;
	static final int NO_7HTML = -3;

	private final TrackInfoListener listener;
	private String streamUrl;
	private int error;

	RemoteTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		streamUrl = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			// A SHOUTcast server sends its page to browsers, its stream to any other client.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = NO_7HTML;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for(int n; !isCancelled() && (n = in.read(buffer)) != -1; )
				body.write(buffer, 0, n);
			StreamMetadata metadata = StreamMetadata.parse(body.toString("UTF-8"));
			if(metadata == null)
				error = NOT_7HTML;
			return metadata;
		} catch(MalformedURLException e) {
			error = NO_7HTML;
		} catch(IOException e) {
			error = NETWORK_FAILED;
		} finally {
			if(connection != null)
				connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if(metadata == null) {
			listener.onError(streamUrl, error);
			metadata = StreamMetadata.empty();
		}
		listener.onMetadata(metadata);
	}
}
