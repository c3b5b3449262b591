/*
 * Exports one note's markers as a KML document and hands it to writeExport with the .kmz
 * extension, together with the three marker icon images and any marker pictures. prepare first
 * checks that the icons exist. It then writes the document header and the shared color styles from
 * appendStyles, and wraps each supported marker in a Folder holding a Placemark or a
 * GroundOverlay. appendPlacemark and appendGroundOverlay both call appendDescription for the HTML
 * text. Placemarks point by styleUrl to the ids that appendStyles defines, so the two must stay in
 * step. Any exception aborts the whole export and posts a failure label on the EventBus instead of
 * the success label.
 */
package app.map;

import android.graphics.Bitmap;

import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.R;

import app.ui.AppManager;
import app.bounds.GeoBounds;
import org.greenrobot.eventbus.EventBus;
import org.osmdroid.util.GeoPoint;
import app.util.ColorMode;
import androidx.core.content.ContextCompat;
import app.geo.FontProviderLookup;
import app.geo.GeoUtils;
import app.compat.FontCompatBase;
import app.map.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;

public final class KmlExporter extends ExportWriter {
    /**
     * The note being exported: its id selects the markers, its text names the document and the
     * output file, and its guid goes into the document description.
     */
    public final Note job;
    /**
     * Taken from AppManager when the exporter is built, and used as the Android Context for
     * reading the five color resources.
     */
    public final AppService service = AppManager.instance.appService;

    public KmlExporter(Note job, boolean saveToTemporary) {
        // saveToTemporary is only passed on to ExportWriter; nothing in this class reads it.
        super(saveToTemporary);
        this.job = job;
    }

    /**
     * Writes a marker as a GroundOverlay whose image is placed on a gx:LatLonQuad built from the
     * marker's path points, with its name and description written the same way as for placemarks.
     */
    public static void appendGroundOverlay(StringBuilder sb, Marker marker, String pictureName) {
        PathUtil.appendParts(sb, "<GroundOverlay>", "\n", "<gx:altitudeMode>", "clampToSeaFloor");
        sb.append("</gx:altitudeMode>");
        sb.append("\n");
        String title = marker.description;
        // An empty title leaves out the name element rather than writing an empty one.
        if (!title.isEmpty()) {
            PathUtil.appendParts(sb, "<name>", MapExporter.escapeXml(title), "</name>", "\n");
        }
        appendDescription(sb, marker, pictureName);
        sb.append("<Icon>");
        sb.append("\n");
        // An empty pictureName gives the href "files/", which names no picture.
        PathUtil.appendParts(sb, "<href>", "files/", pictureName, "</href>");
        PathUtil.appendParts(sb, "\n", "<viewBoundScale>", "0.75", "</viewBoundScale>");
        PathUtil.appendParts(sb, "\n", "</Icon>", "\n", "<gx:LatLonQuad>");
        sb.append("\n");
        sb.append("<coordinates>");
        sb.append("\n");
        TrackImporter path = marker.path;
        // A ground overlay marker must carry a path; without one this throws NullPointerException,
        // which prepare catches, so the whole export fails.
        Objects.requireNonNull(path);
        List<GeoPoint> points = Collections.unmodifiableList(path.points);
        // Starting the iterator at size() and walking with previous() writes the points last to
        // first; for points A, B, C, D the quad lists D, C, B, A.
        ListIterator<GeoPoint> listIterator = points.listIterator(points.size());
        while (listIterator.hasPrevious()) {
            GeoPoint point = listIterator.previous();
            // Locale.US keeps the decimal point a dot in every device locale, since a comma would
            // split the lon,lat tuple; the quad takes only longitude and latitude, with no
            // altitude.
            sb.append(String.format(Locale.US, "%.14f,%.14f ", new Object[]{Double.valueOf(point.getLongitude()), Double.valueOf(point.getLatitude())}));
            sb.append("\n");
        }
        PathUtil.appendParts(sb, "</coordinates>", "\n", "</gx:LatLonQuad>", "\n");
        sb.append("</GroundOverlay>");
        sb.append("\n");
    }

    /**
     * Builds an HTML description: the date first, then length or area and perimeter by marker
     * type, then the comment, then the picture for markers with an image. The HTML sits in CDATA, so
     * its tags are not read as KML.
     */
    public static void appendDescription(StringBuilder sb, Marker marker, String pictureName) {
        // Every description starts with the date; the CDATA section opened here is closed only
        // when the description element is written below.
        String text = "<![CDATA[<p>" + FileUtils.dateTimeFormat.format(Long.valueOf(marker.timestamp));
        int type = marker.type;
        boolean isPath = Marker.isPathType(type);
        TrackImporter path = marker.path;
        // hasDetails records whether anything besides the date has been written, and decides
        // whether a blank line goes before the picture.
        boolean hasDetails = true;
        if (isPath) {
            text = text + "<br><br>Distance: " + FontProviderLookup.formatLength(GeoUtils.computeLength(path));
        } else if (Marker.isAreaType(type)) {
            text = text + "<br><br>Area: " + FontProviderLookup.formatArea(2, GeoUtils.computeArea(path));
            text = text + "<br>Perimeter: " + FontProviderLookup.formatLength(GeoUtils.computePerimeter(path));
        } else {
            // Other marker types show only the date, unless they have a comment.
            hasDetails = false;
        }
        String comment = marker.comment;
        if (!comment.isEmpty()) {
            text = PathUtil.concat(text, "<br><br>", comment);
            hasDetails = true;
        }
        // Example: a point marker with an image and no comment gets the picture directly after the
        // date, while with a comment a blank line separates the comment and the picture.
        if (marker.hasImage && hasDetails) {
            text = PathUtil.concat(text, "<br><br>");
        }
        String html = PathUtil.concat(text, "</p>");
        if (marker.hasImage) {
            // The bitmap is loaded by marker name only to work out its height; a null bitmap or a
            // zero height leaves the description without an img tag, even though prepare packed
            // the jpeg.
            Bitmap picture = AppManager.instance.markerRepository.loadBitmap(marker.name);
            if (picture != null && picture.getHeight() > 0) {
                // picture is shown 400 wide, height keeps the aspect ratio
                int height = (int) (400 / ((float) picture.getWidth() / picture.getHeight()));
                // The src uses the same files/ prefix as the ground overlay href, matching the
                // folder name that prepare passes to writeExport.
                html = PathUtil.concat(PathUtil.concat(PathUtil.concat(PathUtil.concat(PathUtil.concat(PathUtil.concat(html, "<"), "img src=") + "\"files/" + pictureName + "\"",
                        " alt=\"picture\" width="), "\"400\""), " height=") + "\"" + height + "\"", "/>");
            }
        }
        sb.append("<description>");
        // The closing ]]> ends the CDATA opened with the date.
        sb.append(html + "]]>");
        sb.append("</description>");
        sb.append("\n");
    }

    @Override
    public final void prepare() {
        try {
            // Markers are read for the note's id and handled in list order, which is also the
            // order of the Folders in the output.
            ArrayList<Marker> markers = AppManager.instance.dataStore.getMarkers(job.id);
            String directory = AppManager.instance.storage.getPath(5);

            File generalIcon = new File(directory + "/fm_general_marker_kml.png");
            File infoIcon = new File(directory + "/fm_info_marker_kml.png");
            File warningIcon = new File(directory + "/fm_warning_marker_kml.png");
            // All three icon images must exist before anything is written; a missing one throws
            // and ends in the failure label from the catch block.
            if (!generalIcon.exists() || !infoIcon.exists() || !warningIcon.exists()) {
                throw new Exception("Failed to find marker sign images");
            }
            // The file list starts with the three icons and gains one jpeg per pictured marker; it
            // is passed to writeExport along with the KML text.
            ArrayList<File> files = new ArrayList<>();
            files.add(generalIcon);
            files.add(infoIcon);
            files.add(warningIcon);
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sb.append("\n");
            // The gx namespace is declared because ground overlays use gx:altitudeMode and
            // gx:LatLonQuad.
            sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
            sb.append("\n");
            sb.append("<Document>");
            sb.append("\n");
            sb.append("<name>");
            // The note text is XML-escaped here, but the GUID below is written as it is.
            sb.append(MapExporter.escapeXml(job.text));
            sb.append("</name>");
            sb.append("\n");
            sb.append("<description>");
            sb.append("GUID: ");
            sb.append(job.guid);
            sb.append("</description>");
            sb.append("\n");
            // Styles are written before all placemarks; their ids are what the styleUrl values
            // from appendPlacemark point to.
            appendStyles(sb);
            Iterator<Marker> it = markers.iterator();
            while (it.hasNext()) {
                Marker marker = it.next();
                int type = marker.type;
                // Only types 0 to 7 are exported; any other type falls to default and writes
                // nothing, not even a Folder.
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // The picture name stays empty for markers without an image, so their
                        // description has no image.
                        String pictureName = "";
                        if (marker.hasImage) {
                            // The jpeg is looked up by marker name, and its file name becomes the
                            // href used in the description.
                            File picture = new File(AppManager.instance.storage.getPath(3) + "/" + marker.name + ".jpeg");
                            // A marker with hasImage but without its jpeg is left out of the export
                            // entirely, not just its picture.
                            if (!picture.exists()) {
                                // continue applies to the while loop, so it moves to the next
                                // marker before any Folder tag is opened and the document stays
                                // balanced.
                                continue;
                            }
                            files.add(picture);
                            pictureName = picture.getName();
                        }
                        sb.append("<Folder>");
                        sb.append("\n");
                        // Types 0 to 2 use mode 3, types 3 and 6 use mode 1 with a Region and Area
                        // styles, types 5 and 7 use mode 2, and type 4 becomes a ground overlay
                        // instead of a placemark.
                        switch (type) {
                            case 0:
                            case 1:
                            case 2:
                                appendPlacemark(sb, marker, 3, pictureName);
                                break;
                            case 3:
                                appendPlacemark(sb, marker, 1, pictureName);
                                break;
                            case 4:
                                appendGroundOverlay(sb, marker, pictureName);
                                break;
                            case 5:
                                appendPlacemark(sb, marker, 2, pictureName);
                                break;
                            case 6:
                                appendPlacemark(sb, marker, 1, pictureName);
                                break;
                            case 7:
                                appendPlacemark(sb, marker, 2, pictureName);
                                break;
                        }
                        sb.append("</Folder>");
                        sb.append("\n");
                        break;
                    default:
                        break;
                }
            }
            sb.append("</Document>").append("\n");
            sb.append("</kml>").append("\n");
            // The KML text is named after the note with .kml; writeExport also gets the .kmz
            // extension, the files folder name used by every href, and the collected files.
            // getBytes() uses the default charset, which on Android is UTF-8 and matches the XML
            // declaration.
            writeExport(job.text + ".kml", sb.toString().getBytes(), ".kmz", "files", files);
            // The success label is posted only after writeExport returns; both labels name the
            // note without its extension, followed by .kmz.
            EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("Export done") + ": " + FileUtils.removeExtension(job.text) + ".kmz", 0));
        } catch (Exception e) {
            // Any exception, from reading markers to writing the file, lands here and is not
            // rethrown, so the user sees only the failure label.
            e.printStackTrace();
            EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("Error: Export failed") + ": " + FileUtils.removeExtension(job.text) + ".kmz", 0));
        }
    }

    /**
     * Writes one Placemark. Mode 1 also gets a Region and the Area style variant; other values get
     * the Path variant. The geometry comes from ColorMode.toMode(mode): 0 writes a polygon, 1 a line,
     * 2 an icon point, and any other value a placemark with no geometry.
     */
    public final void appendPlacemark(StringBuilder sb, Marker marker, int mode, String pictureName) {
        TrackImporter path = marker.path;
        // Only mode 1 gets a Region; it is left out when the marker has no path or when
        // computeBounds returns null.
        if (mode == 1 && path != null) {
            GeoBounds bounds = GeoUtils.computeBounds(path);
            if (bounds != null) {
                // The Region is written before the Placemark, so in KML it belongs to the Folder
                // that prepare opened, and its Lod limits when that Folder is drawn, by its size
                // on screen.
                PathUtil.appendParts(sb, "<Region>", "\n", "<LatLonAltBox>", "\n");
                sb.append("<north>");
                GeoPoint northEast = bounds.northEast;
                // sb.append(double) uses Double.toString, which does not depend on locale, so
                // these bounds always use a dot.
                sb.append(northEast.getLatitude());
                sb.append("</north>");
                sb.append("\n");
                sb.append("<south>");
                GeoPoint southWest = bounds.southWest;
                sb.append(southWest.getLatitude());
                sb.append("</south>");
                sb.append("\n");
                sb.append("<east>");
                sb.append(northEast.getLongitude());
                sb.append("</east>");
                sb.append("\n");
                sb.append("<west>");
                sb.append(southWest.getLongitude());
                sb.append("</west>");
                sb.append("\n");
                PathUtil.appendParts(sb, "</LatLonAltBox>", "\n", "<Lod>", "\n");
                PathUtil.appendParts(sb, "<minLodPixels>", "-1", "</minLodPixels>", "\n");
                PathUtil.appendParts(sb, "<maxLodPixels>", "2048", "</maxLodPixels>", "\n");
                PathUtil.appendParts(sb, "</Lod>", "\n", "</Region>", "\n");
            }
        }
        sb.append("<Placemark>");
        sb.append("\n");
        String title = marker.description;
        if (!title.isEmpty()) {
            PathUtil.appendParts(sb, "<name>", MapExporter.escapeXml(title), "</name>", "\n");
        }
        appendDescription(sb, marker, pictureName);
        int color = marker.style;
        // isArea picks between the Area and Path variants of the style ids.
        boolean isArea = mode == 1;
        AppService appService = this.service;
        String styleUrl;
        // The marker style is compared with the five palette colors. An exact match picks a shared
        // style; any other color writes no styleUrl, and the placemark keeps the viewer's default
        // look.
        if (color == ContextCompat.getColor(appService, R.color.red)) {
            styleUrl = isArea ? "#redOpacArea" : "#redOpacPath";
        } else if (color == ContextCompat.getColor(appService, R.color.green)) {
            styleUrl = isArea ? "#greenOpacArea" : "#greenOpacPath";
        } else if (color == ContextCompat.getColor(appService, R.color.blue)) {
            styleUrl = isArea ? "#blueOpacArea" : "#blueOpacPath";
        } else if (color == ContextCompat.getColor(appService, R.color.yellow)) {
            styleUrl = isArea ? "#yellowOpacArea" : "#yellowOpacPath";
        } else if (color == ContextCompat.getColor(appService, R.color.magenta)) {
            styleUrl = isArea ? "#magentaOpacArea" : "#magentaOpacPath";
        } else {
            styleUrl = "";
        }
        if (!styleUrl.isEmpty()) {
            PathUtil.appendParts(sb, "<styleUrl>", styleUrl, "</styleUrl>", "\n");
        }
        // The geometry case is not chosen by mode itself but by what ColorMode.toMode returns for
        // it.
        int geometry = ColorMode.toMode(mode);
        if (geometry == 0) {
            sb.append("<Polygon>");
            sb.append("\n");
            sb.append("<extrude>");
            sb.append(1);
            sb.append("</extrude>");
            sb.append("\n");
            sb.append("<tessellate>");
            sb.append(1);
            PathUtil.appendParts(sb, "</tessellate>", "\n", "<altitudeMode>", "clampToGround");
            PathUtil.appendParts(sb, "</altitudeMode>", "\n", "<outerBoundaryIs>", "\n");
            PathUtil.appendParts(sb, "<LinearRing>", "\n", "<coordinates>", "\n");
            // Polygons and lines need the path; a null path throws here and fails the whole export
            // through the catch in prepare.
            Objects.requireNonNull(path);
            List<GeoPoint> points = Collections.unmodifiableList(path.points);
            for (GeoPoint point : points) {
                // Each vertex is written as longitude,latitude,altitude, and the altitude is cast
                // to int, so 12.9 becomes 12.
                sb.append(String.format(Locale.US, "%.14f,%.14f,%d ", new Object[]{Double.valueOf(point.getLongitude()), Double.valueOf(point.getLatitude()), Integer.valueOf((int) point.getAltitude())}));
                sb.append("\n");
            }
            // close the ring with the first point again
            if (!points.isEmpty()) {
                GeoPoint first = points.get(0);
                sb.append(String.format(Locale.US, "%.14f,%.14f,%d ", new Object[]{Double.valueOf(first.getLongitude()), Double.valueOf(first.getLatitude()), Integer.valueOf((int) first.getAltitude())}));
                sb.append("\n");
            }
            PathUtil.appendParts(sb, "</coordinates>", "\n", "</LinearRing>", "\n");
            PathUtil.appendParts(sb, "</outerBoundaryIs>", "\n", "</Polygon>", "\n");
        } else if (geometry != 1) {
            if (geometry == 2) {
                PathUtil.appendParts(sb, "<Style>", "\n", "<IconStyle>", "\n");
                sb.append("<Icon>");
                sb.append("\n");
                sb.append("<href>");
                int type = marker.type;
                String iconHref = "";
                // Type 0 uses the general icon, 1 the warning icon and 2 the info icon, and any
                // other type writes an empty href; these are the three files that prepare requires
                // and packs.
                if (type != 0) {
                    if (type != 1) {
                        if (type == 2) {
                            iconHref = "files/fm_info_marker_kml.png";
                        }
                    } else {
                        iconHref = "files/fm_warning_marker_kml.png";
                    }
                } else {
                    iconHref = "files/fm_general_marker_kml.png";
                }
                PathUtil.appendParts(sb, iconHref, "</href>", "\n", "</Icon>");
                PathUtil.appendParts(sb, "\n", "</IconStyle>", "\n", "</Style>");
                PathUtil.appendParts(sb, "\n", "<Point>", "\n", "<altitudeMode>");
                PathUtil.appendParts(sb, "clampToGround", "</altitudeMode>", "\n", "<coordinates>");
                // A point uses the marker's own latitude and longitude, not its path, with the
                // altitude fixed at 0.
                sb.append(String.format(Locale.US, "%.14f,%.14f,%d ", new Object[]{Double.valueOf(marker.longitude), Double.valueOf(marker.latitude), 0}));
                sb.append("</coordinates>");
                sb.append("\n");
                sb.append("</Point>");
                sb.append("\n");
            }
        } else {
            sb.append("<LineString>");
            sb.append("\n");
            sb.append("<extrude>");
            sb.append(1);
            sb.append("</extrude>");
            sb.append("\n");
            sb.append("<tessellate>");
            sb.append(1);
            PathUtil.appendParts(sb, "</tessellate>", "\n", "<altitudeMode>", "clampToGround");
            PathUtil.appendParts(sb, "</altitudeMode>", "\n", "<coordinates>", "\n");
            Objects.requireNonNull(path);
            // Unlike the polygon, the line is not closed: each point is written once, in order.
            Iterator<GeoPoint> it = Collections.unmodifiableList(path.points).iterator();
            while (it.hasNext()) {
                GeoPoint point = it.next();
                sb.append(String.format(Locale.US, "%.14f,%.14f,%d ", new Object[]{Double.valueOf(point.getLongitude()), Double.valueOf(point.getLatitude()), Integer.valueOf((int) point.getAltitude())}));
                sb.append("\n");
            }
            PathUtil.appendParts(sb, "</coordinates>", "\n", "</LineString>", "\n");
        }
        sb.append("</Placemark>");
        sb.append("\n");
    }

    /**
     * Maps one of the five palette colors to its KML color string by reading the same color
     * resource as text; any other color gives an empty string.
     */
    public final String getStyleColor(int color) {
        AppService appService = this.service;
        if (color == ContextCompat.getColor(appService, R.color.red)) {
            return toKmlColor(appService.getResources().getString(R.color.red));
        }
        if (color == ContextCompat.getColor(appService, R.color.green)) {
            return toKmlColor(appService.getResources().getString(R.color.green));
        }
        if (color == ContextCompat.getColor(appService, R.color.blue)) {
            return toKmlColor(appService.getResources().getString(R.color.blue));
        }
        if (color == ContextCompat.getColor(appService, R.color.yellow)) {
            return toKmlColor(appService.getResources().getString(R.color.yellow));
        }
        if (color == ContextCompat.getColor(appService, R.color.magenta)) {
            return toKmlColor(appService.getResources().getString(R.color.magenta));
        }
        return "";
    }

    // "#AARRGGBB" -> KML "aabbggrr" with a fixed alpha of 7D
    public static String toKmlColor(String rgb) {
        // The leading # is optional, but what follows must have at least 8 characters, or
        // substring throws.
        if (rgb.startsWith("#")) {
            rgb = rgb.substring(1);
        }
        // Example: "#FF112233" becomes "FF112233", and "33", "22" and "11" after 7D give
        // "7D332211"; the source alpha digits are dropped.
        return "7D" + rgb.substring(6, 8) + rgb.substring(4, 6) + rgb.substring(2, 4);
    }

    /**
     * Writes two styles for each of the five palette colors, in the same order appendPlacemark
     * checks them. The Area style fills with the color and outlines it at width 2, while the Path
     * style has only a line of width 10. Each id here must match a styleUrl built in
     * appendPlacemark.
     */
    public final void appendStyles(StringBuilder styles) {
        AppService appService = this.service;
        // The color goes back through getStyleColor, which matches it against the same resource
        // and so returns its converted form.
        String redColor = getStyleColor(ContextCompat.getColor(appService, R.color.red));
        styles.append("<Style id=\"redOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, redColor, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, redColor, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"redOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, redColor, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
        String greenColor = getStyleColor(ContextCompat.getColor(appService, R.color.green));
        styles.append("<Style id=\"greenOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, greenColor, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, greenColor, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"greenOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, greenColor, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
        String blueColor = getStyleColor(ContextCompat.getColor(appService, R.color.blue));
        styles.append("<Style id=\"blueOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, blueColor, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, blueColor, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"blueOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, blueColor, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
        String yellowColor = getStyleColor(ContextCompat.getColor(appService, R.color.yellow));
        styles.append("<Style id=\"yellowOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, yellowColor, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, yellowColor, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"yellowOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, yellowColor, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
        String magentaColor = getStyleColor(ContextCompat.getColor(appService, R.color.magenta));
        styles.append("<Style id=\"magentaOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, magentaColor, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, magentaColor, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"magentaOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, magentaColor, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
    }

    @Override
    public final String getInfo() {
        // This exporter has no info text, so getInfo returns null.
        return null;
    }
}
