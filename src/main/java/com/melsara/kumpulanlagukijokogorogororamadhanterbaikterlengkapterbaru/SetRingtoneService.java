/*
 * Handles one request at a time on the IntentService worker thread. It picks the public folder and
 * the MediaStore flag from the requested type and streams the track into that folder. It then
 * replaces any MediaStore row for the same path with a new one and, when the insert gives a URI,
 * makes that URI the system default for the type. Success or failure is reported by a broadcast
 * with no extras.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset under the playlist's
 * folder, or a remote file) into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore with
 * the matching flag and makes it the default of that type. Tells RINGTONE_SET, or ERROR, by local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type means ringtone, and types other than notification and alarm keep the
		// ringtone folder and flag.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		Uri sound = null;
		try {
			// An asset path gets the folder as a prefix when one is given, so folder audio and uri
			// clip.ogg open audio/clip.ogg.
			InputStream in = item.isAsset()
					? getAssets().open((folder != null && !folder.isEmpty() ? folder + "/" : "") + item.uri)
					: new URL(item.uri).openStream();
			// The copy takes the source's last path segment as its name, so the same track
			// overwrites its earlier copy.
			String name = Uri.parse(item.uri).getLastPathSegment();
			File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// A row left for the same file would refuse the new one.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
					new String[] { target.getPath() });
			target.getParentFile().mkdirs();
			OutputStream out = null;
			try {
				out = new FileOutputStream(target);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			}
			finally {
				in.close();
				if (out != null)
					out.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getPath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			values.put(flag, true);
			// insert returns null when the row is refused, and that is then reported as ERROR.
			sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// The default is set only after a successful insert; a failed copy leaves sound null.
		if (sound != null)
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(sound != null ? RINGTONE_SET : ERROR));
	}
}
