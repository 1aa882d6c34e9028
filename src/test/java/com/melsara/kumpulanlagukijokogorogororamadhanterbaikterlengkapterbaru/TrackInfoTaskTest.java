package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	/** What a task told its listener. */
	private static final class Heard implements RemoteTrackInfoTask.TrackInfoListener, TrackDetailsListener
	{
		StreamMetadata metadata;
		String badUrl;
		int code;
		TrackDetails details;

		@Override
		public void onMetadata(StreamMetadata metadata) {
			this.metadata = metadata;
		}

		@Override
		public void onError(String streamUrl, int code) {
			badUrl = streamUrl;
			this.code = code;
		}

		@Override
		public void onTrackDetails(TrackDetails details) {
			this.details = details;
		}
	}

	/** Runs the task as a screen does (the input array of its own type), then hands on its result. */
	@SafeVarargs
	private static <P> Heard run(TrackInfoTask<P, ?> task, Heard heard, P... input) throws Exception {
		// get blocks until the background work ends, or throws after 20 seconds; whatever the task
		// posted to the main looper runs only at the idle below, so without it the Heard fields
		// would stay empty.
		task.execute(input).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	private static Heard lookUp(String streamUrl) throws Exception {
		Heard heard = new Heard();
		return run(new RemoteTrackInfoTask(heard), heard, streamUrl);
	}

	@Test
	public void streamTaskReadsTheRadiosFigures() throws Exception {
		File files = new File("stubs/radio/files");
		// Port 0 lets the system pick a free port; the limit of 32 comes back as maxListeners.
		RadioServer radio = new RadioServer(0, files, new File(files, "stand-in-radio.wav"), 32);
		String stream = "http://127.0.0.1:" + radio.port() + "/stream";
		try(InputStream listening = new URL(stream).openStream()) {
			// Reading one byte waits for the stream header, which the server sends only after
			// adding this connection as a listener, so current, peak and unique listeners are each
			// 1 at lookup time.
			listening.read();
			Heard heard = lookUp(stream);
			assertNull(heard.badUrl);
			StreamMetadata metadata = heard.metadata;
			assertEquals(1, metadata.currentListeners);
			assertEquals(1, metadata.streamStatus);
			assertEquals(1, metadata.peakListeners);
			assertEquals(32, metadata.maxListeners);
			assertEquals(1, metadata.uniqueListeners);
			// The server reports byteRate * 8 / 1000, so 64 kbps means a clip of 8000 bytes a
			// second.
			assertEquals(64, metadata.bitrate);
			// The server's title is the clip's file name without its extension.
			assertEquals("stand-in-radio", metadata.getSongTitle());
		} finally {
			radio.stop();
		}
	}

	@Test
	public void songTitleKeepsItsCommasAndEntities() {
		// Fields in order are current 3, status 0, peak 7, max 50, unique 2 and bitrate 128;
		// everything after the sixth comma is the title.
		StreamMetadata metadata = StreamMetadata.parse("<html><body>3,0,7,50,2,128,Tom &amp; Jerry, live</body></html>");
		assertEquals(0, metadata.streamStatus);
		assertEquals("Tom & Jerry, live", metadata.getSongTitle());
	}

	@Test
	public void failedLookupsReportTheStreamUrlAndCodeThenNoFigures() throws Exception {
		// A one-element array lets the handler read the page set on each pass of the loop below.
		final String[] page = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (page[0] != null ? page[0] : "Not found").getBytes("UTF-8");
			exchange.sendResponseHeaders(page[0] != null ? 200 : 404, body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		int closedPort;
		// The socket is closed before use, so its port most likely refuses the connection.
		try(ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		String[] pages = { "<html><body>Welcome</body></html>", null, null };
		String[] urls = { stream, stream, "http://127.0.0.1:" + closedPort + "/stream" };
		// A 200 page without figures gives -1, a 404 gives -3, and a refused connection gives -2.
		int[] codes = { -1, -3, -2 };
		try {
			for(int i = 0; i < urls.length; i++) {
				page[0] = pages[i];
				Heard heard = lookUp(urls[i]);
				assertEquals(urls[i], heard.badUrl);
				assertEquals(codes[i], heard.code);
				// assertSame requires the one shared empty instance, not merely an equal one.
				assertSame(StreamMetadata.empty(), heard.metadata);
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void assetTaskReadsTheTags() throws Exception {
		File file = File.createTempFile("track", ".wav");
		// The shadow retriever does not parse these bytes; the tags come from the registered
		// source, which must match this descriptor, offset 0 and length 64.
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Heard heard = new Heard();
		TrackDetails details = run(new AssetTrackInfoTask(heard), heard, asset).details;
		assertEquals("Song", details.title);
		assertEquals("Singer", details.artist);
		// An album that was never registered comes back as an empty string, not null.
		assertEquals("", details.album);
		assertEquals("2001", details.year);
	}

	@Test
	public void fileTaskReadsTheTagsAtTheUrlOrNone() throws Exception {
		// Nothing listens at this URL; the shadow answers from tags registered under it with an
		// empty header map.
		String url = "http://127.0.0.1:8000/files/track.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		Heard heard = new Heard();
		assertEquals("Album", run(new StreamTrackInfoTask(heard), heard, url).details.album);

		String broken = "http://127.0.0.1:8000/files/broken.wav";
		// Making the retriever throw for this URL must leave details null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()), new IllegalArgumentException());
		heard = new Heard();
		assertNull(run(new StreamTrackInfoTask(heard), heard, broken).details);
	}
}
