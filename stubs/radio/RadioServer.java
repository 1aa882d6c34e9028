/*
 * A STAND-IN, not part of the app: no SHOUTcast server can be had here, so this small server takes
 * its place for the playlists' live stream and remote files, on this machine only (127.0.0.1).
 * - /stream: one WAV clip played in a loop as a live stream (every listener hears the same moment).
 * - /7.html: SHOUTcast's status page, from its own state: current listeners, stream status (1 while it
 *   has a clip), peak listeners, its maximum, unique listener addresses, the clip's bitrate in kbps,
 *   the song playing (the clip's file name).
 * - /files/<name>: the plain files of one folder.
 * Start: java -cp target/classes radio.RadioServer [port]
 * Settings: port 8000 (or -Dradio.port), -Dradio.files=stubs/radio/files,
 * -Dradio.clip=<that folder>/stand-in-radio.wav, -Dradio.max=32 (listeners).
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/** A stand-in SHOUTcast-like radio server (see the top of this file). */
public final class RadioServer
{
	private final HttpServer server;
	private final File folder;
	private final int maxListeners;
	private final long started = System.nanoTime();
	private byte[] clip;
	private String songTitle = "";
	private int dataStart;
	private int dataLength;
	private int byteRate;
	private int blockAlign = 1;
	/** The address of each listener connected now. */
	private final List<String> listeners = new ArrayList<>();
	private int peakListeners;

	public RadioServer(int port, File folder, File clipFile, int maxListeners) throws IOException {
		this.folder = folder;
		this.maxListeners = maxListeners;
		if(clipFile.isFile())
			readClip(clipFile);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.createContext("/files/", this::file);
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Finds the format and the samples of a WAV file. */
	private void readClip(File file) throws IOException {
		byte[] wav = Files.readAllBytes(file.toPath());
		ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		for(int at = 12; at + 8 <= wav.length; at += 8 + bytes.getInt(at + 4) + (bytes.getInt(at + 4) & 1)) {
			String chunk = new String(wav, at, 4, StandardCharsets.US_ASCII);
			if(chunk.equals("fmt ")) {
				byteRate = bytes.getInt(at + 16);
				blockAlign = bytes.getShort(at + 20);
			} else if(chunk.equals("data")) {
				dataStart = at + 8;
				dataLength = Math.min(bytes.getInt(at + 4), wav.length - dataStart) / blockAlign * blockAlign;
				break;
			}
		}
		if(byteRate > 0 && dataLength > 0) {
			clip = wav;
			songTitle = file.getName().replaceFirst("\\.[^.]*$", "");
		}
	}

	/** How many bytes of the endless loop have played since the start. */
	private long playhead() {
		return (System.nanoTime() - started) / 1000000 * byteRate / 1000 / blockAlign * blockAlign;
	}

	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized(this) {
			if(clip == null || listeners.size() >= maxListeners) {
				send(exchange, clip == null ? 404 : 503, "text/plain", new byte[0]);
				return;
			}
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		// The clip's own header, its lengths set to "unknown", then the samples from the playhead on.
		byte[] header = new byte[dataStart];
		System.arraycopy(clip, 0, header, 0, dataStart);
		ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(dataStart - 4, -1);
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, 0);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(header);
			long sent = playhead();
			while(true) {
				for(long now = playhead(); sent < now; ) {
					int at = (int) (sent % dataLength);
					int length = (int) Math.min(now - sent, dataLength - at);
					out.write(clip, dataStart + at, length);
					sent += length;
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch(IOException | InterruptedException e) {
			// the listener left
		} finally {
			synchronized(this) {
				listeners.remove(address);
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String figures;
		synchronized(this) {
			figures = listeners.size() + "," + (clip != null ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
					+ new HashSet<>(listeners).size() + "," + byteRate * 8 / 1000 + ","
					+ songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		send(exchange, 200, "text/html; charset=UTF-8", ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		if(!file.isFile()) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("radio.port", 8000);
		File folder = new File(System.getProperty("radio.files", "stubs/radio/files"));
		File clip = new File(System.getProperty("radio.clip", new File(folder, "stand-in-radio.wav").getPath()));
		RadioServer radio = new RadioServer(port, folder, clip, Integer.getInteger("radio.max", 32));
		System.out.println("Stand-in radio on http://127.0.0.1:" + radio.port() + ": /stream, /7.html, /files/<name>"
				+ (radio.clip == null ? " (no clip " + clip + ": the stream is offline)" : ""));
	}
}
