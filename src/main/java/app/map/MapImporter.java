/*
 * Unpacks a map archive into a new UUID-named folder under the external cache and keeps the text
 * of the first info.xml found among the extracted files. The constructor throws unless the info
 * element carries a non-empty guid, then takes the name attribute the same way. The extracted
 * files stay listed in files.
 */
package app.map;

import app.ui.AppManager;
import app.geo.ErrorLogger;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MapImporter {

	public final File file;
	public final File tempDir;
	public final ArrayList<File> files;
	public final String name;

	public String infoXml;

	public MapImporter( final File file) throws Exception {
		this.file = file;
		this.files = new ArrayList<>();
		this.infoXml = "";

		final File cacheDir = AppManager.instance.appService.getExternalCacheDir();

		// requireNonNull throws when the platform provides no external cache directory.
		tempDir = new File(Objects.requireNonNull(cacheDir).getAbsolutePath() + "/" + UUID.randomUUID().toString());

		if (!tempDir.mkdir()) {
			throw new Exception("Failed to create temporary folder for importer");
		} else if (!ErrorLogger.unzip(file, tempDir.getAbsolutePath())) {
			throw new Exception("Failed to uncompress zip for importer");
		}

		FileUtils.listFilesRecursive(tempDir, files);

		for (final File entry : files) {
			if (entry.getName().equals("info.xml")) {
				final byte[] bytes = FileUtils.readBytes(entry.getAbsoluteFile());

				if (bytes != null) {
					infoXml = new String(bytes);
				}

				break;
			}
		}

		if (getInfoAttribute("guid").isEmpty()) {
			throw new Exception("Invalid map file");
		}

		this.name = getInfoAttribute("name");
	}

	/**
	 * Parses infoXml afresh on every call and reads the attribute from the first info start tag. A
	 * missing tag, a missing attribute or malformed XML each yield an empty string.
	 */
	public final String getInfoAttribute( final String key) {
		final String xml = infoXml;
		final String keyName = "info";

		try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			final XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(xml));

			parser.next();

			do {
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					return "";
				}

				parser.next();
			} while (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals(keyName));

			final String result = parser.getAttributeValue(null, key);

			if (result == null) {
				throw new Exception("XML attribute not found");
			}

			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
}
