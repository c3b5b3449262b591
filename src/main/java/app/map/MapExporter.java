/*
 * Serializes every marker of one note into a little-endian binary blob and builds an XML info
 * header that names the note; prepare hands the blob to ExportWriter.writeExport. prepare first
 * walks the markers to size a ByteBuffer, then writes them in the same order. Photos and voice
 * notes are read from storage by marker name through readPhoto and readRecording. Success or
 * failure is posted as a CountedLabel event.
 */
package app.map;

import app.ui.AppManager;
import org.greenrobot.eventbus.EventBus;
import app.compat.FontCompatBase;
import app.util.DialogHelper;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;

public final class MapExporter extends ExportWriter {
	public final Note note;

	public MapExporter( final Note note, final boolean showResult) {
		super(showResult);
		this.note = note;
	}

	public static byte[] readRecording( final String filename) {
		final File voiceNote = new File(AppManager.instance.storage.getPath(
				4) + "/" + filename + ".3gp");

		// Returns null when the marker has no recording, and the exporter writes that case as a
		// zero length.
		return voiceNote.exists() ? FileUtils.readBytes(voiceNote) : null;
	}

	public static byte[] readPhoto( final String filename) {
		final File photoFile = new File(AppManager.instance.storage.getPath(
				3) + "/" + filename + ".jpeg");

		return photoFile.exists() ? FileUtils.readBytes(photoFile) : null;
	}

	static String escapeXml( final String value) {
		if (value == null) {
			return null;
		}

		// The ampersand is replaced first so that entities added by the later replacements are not
		// escaped a second time; "<a&b>" becomes "&lt;a&amp;b&gt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public final String getInfo() {
		// MapImporter.getInfoAttribute reads back the guid and name attributes written here. Only
		// the name passes through escapeXml.
		return DialogHelper.concat(new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<map><info type=\"map\" guid=\"").append(note.guid).append("\" name=\""),
				escapeXml(note.text), "\"/></map>");
	}

	@Override
	public final void prepare() {
		try {
			final ArrayList<Marker> markers = AppManager.instance.dataStore.getMarkers(note.id);
			// The size estimate must mirror the write loop byte for byte, because
			// ByteBuffer.allocate fixes the capacity and an overrun throws into the catch below.
			// For one marker named A with empty texts and no path, photo or audio, the total is 8
			// + 5 + 4 + 4 + 40 + 4 + 4 = 69 bytes.
			int estimateBufferSize = 8;

			for (Marker marker : markers) {
				estimateBufferSize += 4;
				estimateBufferSize += marker.name.getBytes().length;
				estimateBufferSize += 4;
				estimateBufferSize += marker.description.getBytes().length;
				estimateBufferSize += 4;
				estimateBufferSize += marker.comment.getBytes().length;
				// The 40 bytes are the timestamp long (8), type int (4), latitude and longitude
				// doubles (16), style int (4) and path point count long (8).
				estimateBufferSize += 40;

				if (marker.path != null) {
					// Each path point is written as two doubles.
					estimateBufferSize += Collections.unmodifiableList(marker.path.points).size() * 16;
				}

				estimateBufferSize += 4;
				final byte[] photoBytes = readPhoto(marker.name);

				if (photoBytes != null) {
					estimateBufferSize += photoBytes.length;
				}

				estimateBufferSize += 4;
				final byte[] soundBytes = readRecording(marker.name);

				if (soundBytes != null) {
					estimateBufferSize += soundBytes.length;
				}
			}

			final ByteBuffer mapBytes = ByteBuffer.allocate(estimateBufferSize);

			mapBytes.order(ByteOrder.LITTLE_ENDIAN);
			// The header is the format version followed by the marker count, which are the 8 bytes
			// the estimate starts from.
			mapBytes.putInt(1); // version
			mapBytes.putInt(markers.size());

			for (final Marker marker : markers) {
				final String name = marker.name;
				final String comment = marker.comment;
				final String description = marker.description;

				// Each string is written as an int length followed by its raw bytes in the
				// platform default charset, the same encoding the estimate used.
				mapBytes.putInt(name.getBytes().length);
				mapBytes.put(name.getBytes());
				mapBytes.putInt(description.getBytes().length);
				mapBytes.put(description.getBytes());
				mapBytes.putInt(comment.getBytes().length);
				mapBytes.put(comment.getBytes());
				mapBytes.putLong(marker.timestamp);
				mapBytes.putInt(marker.type);
				mapBytes.putDouble(marker.latitude);
				mapBytes.putDouble(marker.longitude);
				mapBytes.putInt(marker.style);

				final TrackImporter path = marker.path;

				mapBytes.putLong(path == null ? 0L : Collections.unmodifiableList(path.points).size());

				if (path != null) {
					for (GeoPoint point : Collections.unmodifiableList(path.points)) {
						mapBytes.putDouble(point.getLatitude());
						mapBytes.putDouble(point.getLongitude());
					}
				}

				final byte[] photoBytes = readPhoto(marker.name);

				mapBytes.putInt(photoBytes == null ? 0 : photoBytes.length);

				if (photoBytes != null) {
					mapBytes.put(photoBytes);
				}

				final byte[] soundBytes = readRecording(marker.name);

				mapBytes.putInt(soundBytes == null ? 0 : soundBytes.length);

				if (soundBytes != null) {
					mapBytes.put(soundBytes);
				}
			}

			writeExport(note.text + ".db", mapBytes.array(), ".map", null, null);
			EventBus.getDefault().post(new CountedLabel(
					FontCompatBase.translateString("Export done") + ": " +
							FileUtils.removeExtension(note.text) + ".map", 0));
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("Error: Export failed") + ": " +
					FileUtils.removeExtension(note.text) + ".map", 0));
		}
	}
}
