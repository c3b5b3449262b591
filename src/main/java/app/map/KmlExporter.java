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

/**
 * Writes one job's markers as a KML document and packs it with the marker icons and marker
 * pictures. The KML refers to every packed file as "files/<name>", so the folder passed to
 * writeExport and these hrefs must stay the same.
 */
public final class KmlExporter extends ExportWriter {
    public final Note job;
    public final AppService service = AppManager.instance.appService;

    public KmlExporter(Note job, boolean saveToTemporary) {
        super(saveToTemporary);
        this.job = job;
    }

    /**
     * Writes the marker as a picture stretched over its path points. The path must not be null; a
     * null path throws here and prepare reports the export as failed.
     */
    public static void appendGroundOverlay(StringBuilder sb, Marker marker, String str) {
        PathUtil.appendParts(sb, "<GroundOverlay>", "\n", "<gx:altitudeMode>", "clampToSeaFloor");
        sb.append("</gx:altitudeMode>");
        sb.append("\n");
        String str2 = marker.description;
        if (!str2.isEmpty()) {
            PathUtil.appendParts(sb, "<name>", MapExporter.escapeXml(str2), "</name>", "\n");
        }
        appendDescription(sb, marker, str);
        sb.append("<Icon>");
        sb.append("\n");
        // An empty str gives the href "files/", which names no picture.
        PathUtil.appendParts(sb, "<href>", "files/", str, "</href>");
        PathUtil.appendParts(sb, "\n", "<viewBoundScale>", "0.75", "</viewBoundScale>");
        PathUtil.appendParts(sb, "\n", "</Icon>", "\n", "<gx:LatLonQuad>");
        sb.append("\n");
        sb.append("<coordinates>");
        sb.append("\n");
        TrackImporter trackImporter = marker.path;
        Objects.requireNonNull(trackImporter);
        List<GeoPoint> unmodifiableList = Collections.unmodifiableList(trackImporter.points);
        // Points are written last to first. The quad ties image corners to coordinate order, so
        // reversing this loop changes how the picture lies on the map.
        ListIterator<GeoPoint> listIterator = unmodifiableList.listIterator(unmodifiableList.size());
        while (listIterator.hasPrevious()) {
            GeoPoint previous = listIterator.previous();
            // Locale.US keeps '.' as the decimal mark. A comma would split one number into two
            // tuple values. No altitude is written here, unlike the placemark geometries.
            sb.append(String.format(Locale.US, "%.14f,%.14f ", new Object[]{Double.valueOf(previous.getLongitude()), Double.valueOf(previous.getLatitude())}));
            sb.append("\n");
        }
        PathUtil.appendParts(sb, "</coordinates>", "\n", "</gx:LatLonQuad>", "\n");
        sb.append("</GroundOverlay>");
        sb.append("\n");
    }

    /**
     * Builds an HTML description: the date first, then length or area and perimeter by marker
     * type, then the comment, then the picture for selected markers. The HTML sits in CDATA, so
     * its tags are not read as KML.
     */
    public static void appendDescription(StringBuilder sb, Marker marker, String str) {
        String str2 = "<![CDATA[<p>" + FileUtils.dateTimeFormat.format(Long.valueOf(marker.timestamp));
        int i = marker.type;
        boolean isPath = Marker.isPathType(i);
        TrackImporter trackImporter = marker.path;
        // This flag ends true when a measurement or a comment follows the date. The picture then
        // gets a blank line before it.
        boolean isArea = true;
        if (isPath) {
            str2 = str2 + "<br><br>Distance: " + FontProviderLookup.formatLength(GeoUtils.computeLength(trackImporter));
        } else if (Marker.isAreaType(i)) {
            str2 = str2 + "<br><br>Area: " + FontProviderLookup.formatArea(2, GeoUtils.computeArea(trackImporter));
            str2 = str2 + "<br>Perimeter: " + FontProviderLookup.formatLength(GeoUtils.computePerimeter(trackImporter));
        } else {
            isArea = false;
        }
        String str3 = marker.comment;
        if (!str3.isEmpty()) {
            str2 = PathUtil.concat(str2, "<br><br>", str3);
            isArea = true;
        }
        if (marker.selected && isArea) {
            str2 = PathUtil.concat(str2, "<br><br>");
        }
        String concat = PathUtil.concat(str2, "</p>");
        if (marker.selected) {
            Bitmap loadBitmap = AppManager.instance.markerRepository.loadBitmap(marker.name);
            // A zero height would divide by zero in the ratio. Example: a 800x600 bitmap gives a
            // ratio of 1.333, so the height is 400 / 1.333 = 300.
            if (loadBitmap != null && loadBitmap.getHeight() > 0) {
                // picture is shown 400 wide, height keeps the aspect ratio
                int height = (int) (400 / ((float) loadBitmap.getWidth() / loadBitmap.getHeight()));
                concat = PathUtil.concat(PathUtil.concat(PathUtil.concat(PathUtil.concat(PathUtil.concat(PathUtil.concat(concat, "<"), "img src=") + "\"files/" + str + "\"",
                        " alt=\"picture\" width="), "\"400\""), " height=") + "\"" + height + "\"", "/>");
            }
        }
        sb.append("<description>");
        sb.append(concat + "]]>");
        sb.append("</description>");
        sb.append("\n");
    }

    @Override
    public final void prepare() {
        try {
            ArrayList<Marker> markers = AppManager.instance.dataStore.getMarkers(job.id);
            String directory = AppManager.instance.storage.getPath(5);

            File file = new File(directory + "/fm_general_marker_kml.png");
            File file2 = new File(directory + "/fm_info_marker_kml.png");
            File file3 = new File(directory + "/fm_warning_marker_kml.png");
            // All three icon files must exist before any output is built. They are always packed,
            // even when no marker uses them.
            if (!file.exists() || !file2.exists() || !file3.exists()) {
                throw new Exception("Failed to find marker sign images");
            }
            // Every file in this list goes into the "files" folder of the archive.
            ArrayList<File> arrayList = new ArrayList<>();
            arrayList.add(file);
            arrayList.add(file2);
            arrayList.add(file3);
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sb.append("\n");
            sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
            sb.append("\n");
            sb.append("<Document>");
            sb.append("\n");
            sb.append("<name>");
            sb.append(MapExporter.escapeXml(job.text));
            sb.append("</name>");
            sb.append("\n");
            sb.append("<description>");
            sb.append("GUID: ");
            sb.append(job.guid);
            sb.append("</description>");
            sb.append("\n");
            appendStyles(sb);
            Iterator<Marker> it = markers.iterator();
            while (it.hasNext()) {
                Marker next = it.next();
                int i = next.type;
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // The picture name stays empty for markers that are not selected, so their
                        // description has no image.
                        String str = "";
                        if (next.selected) {
                            File file4 = new File(AppManager.instance.storage.getPath(3) + "/" + next.name + ".jpeg");
                            // A selected marker without its jpeg is left out of the export
                            // entirely, not just its picture.
                            if (!file4.exists()) {
                                continue;
                            }
                            arrayList.add(file4);
                            str = file4.getName();
                        }
                        sb.append("<Folder>");
                        sb.append("\n");
                        // Types 0 to 2 get mode 3, types 3 and 6 get mode 1, types 5 and 7 get
                        // mode 2, and type 4 gets a ground overlay. Types outside 0 to 7 are
                        // skipped.
                        switch (i) {
                            case 0:
                            case 1:
                            case 2:
                                appendPlacemark(sb, next, 3, str);
                                break;
                            case 3:
                                appendPlacemark(sb, next, 1, str);
                                break;
                            case 4:
                                appendGroundOverlay(sb, next, str);
                                break;
                            case 5:
                                appendPlacemark(sb, next, 2, str);
                                break;
                            case 6:
                                appendPlacemark(sb, next, 1, str);
                                break;
                            case 7:
                                appendPlacemark(sb, next, 2, str);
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
            // getBytes uses the platform charset. On Android that is UTF-8, which matches the XML
            // declaration.
            writeExport(job.text + ".kml", sb.toString().getBytes(), ".kmz", "files", arrayList);
            EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("Export done") + ": " + FileUtils.removeExtension(job.text) + ".kmz", 0));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("Error: Export failed") + ": " + FileUtils.removeExtension(job.text) + ".kmz", 0));
        }
    }

    /**
     * Writes one Placemark. Mode 1 also gets a Region and the Area style variant; other values get
     * the Path variant. The geometry comes from ColorMode.toMode(i): 0 writes a polygon, 1 a line,
     * 2 an icon point, and any other value a placemark with no geometry.
     */
    public final void appendPlacemark(StringBuilder sb, Marker marker, int i, String str) {
        TrackImporter trackImporter = marker.path;
        // The Region is skipped when the path or its bounds are null. The placemark is still
        // written.
        if (i == 1 && trackImporter != null) {
            GeoBounds bounds = GeoUtils.computeBounds(trackImporter);
            if (bounds != null) {
                PathUtil.appendParts(sb, "<Region>", "\n", "<LatLonAltBox>", "\n");
                sb.append("<north>");
                GeoPoint northEast = bounds.northEast;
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
                // The region shows until it covers more than 2048 screen pixels.
                PathUtil.appendParts(sb, "<maxLodPixels>", "2048", "</maxLodPixels>", "\n");
                PathUtil.appendParts(sb, "</Lod>", "\n", "</Region>", "\n");
            }
        }
        sb.append("<Placemark>");
        sb.append("\n");
        String str2 = marker.description;
        if (!str2.isEmpty()) {
            PathUtil.appendParts(sb, "<name>", MapExporter.escapeXml(str2), "</name>", "\n");
        }
        appendDescription(sb, marker, str);
        int i2 = marker.style;
        boolean z = i == 1;
        AppService appService = this.service;
        String str13;
        // Only the five colors from appendStyles map to a style id. Any other color writes no
        // styleUrl, so the viewer's default style applies.
        if (i2 == ContextCompat.getColor(appService, R.color.red)) {
            str13 = z ? "#redOpacArea" : "#redOpacPath";
        } else if (i2 == ContextCompat.getColor(appService, R.color.green)) {
            str13 = z ? "#greenOpacArea" : "#greenOpacPath";
        } else if (i2 == ContextCompat.getColor(appService, R.color.blue)) {
            str13 = z ? "#blueOpacArea" : "#blueOpacPath";
        } else if (i2 == ContextCompat.getColor(appService, R.color.yellow)) {
            str13 = z ? "#yellowOpacArea" : "#yellowOpacPath";
        } else if (i2 == ContextCompat.getColor(appService, R.color.magenta)) {
            str13 = z ? "#magentaOpacArea" : "#magentaOpacPath";
        } else {
            str13 = "";
        }
        if (!str13.isEmpty()) {
            PathUtil.appendParts(sb, "<styleUrl>", str13, "</styleUrl>", "\n");
        }
        int mode = ColorMode.toMode(i);
        if (mode == 0) {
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
            // The polygon and line branches need a path. A null path throws, and the whole export
            // fails.
            Objects.requireNonNull(trackImporter);
            List<GeoPoint> unmodifiableList = Collections.unmodifiableList(trackImporter.points);
            for (GeoPoint next : unmodifiableList) {
                // Altitude is truncated to an int, for example 12.9 becomes 12. clampToGround
                // ignores it anyway.
                sb.append(String.format(Locale.US, "%.14f,%.14f,%d ", new Object[]{Double.valueOf(next.getLongitude()), Double.valueOf(next.getLatitude()), Integer.valueOf((int) next.getAltitude())}));
                sb.append("\n");
            }
            // close the ring with the first point again
            if (!unmodifiableList.isEmpty()) {
                GeoPoint geoPoint = unmodifiableList.get(0);
                sb.append(String.format(Locale.US, "%.14f,%.14f,%d ", new Object[]{Double.valueOf(geoPoint.getLongitude()), Double.valueOf(geoPoint.getLatitude()), Integer.valueOf((int) geoPoint.getAltitude())}));
                sb.append("\n");
            }
            PathUtil.appendParts(sb, "</coordinates>", "\n", "</LinearRing>", "\n");
            PathUtil.appendParts(sb, "</outerBoundaryIs>", "\n", "</Polygon>", "\n");
        } else if (mode != 1) {
            if (mode == 2) {
                PathUtil.appendParts(sb, "<Style>", "\n", "<IconStyle>", "\n");
                sb.append("<Icon>");
                sb.append("\n");
                sb.append("<href>");
                int i3 = marker.type;
                String str14 = "";
                // Type 0 uses the general icon, 1 the warning icon and 2 the info icon. Any other
                // type leaves the href empty.
                if (i3 != 0) {
                    if (i3 != 1) {
                        if (i3 == 2) {
                            str14 = "files/fm_info_marker_kml.png";
                        }
                    } else {
                        str14 = "files/fm_warning_marker_kml.png";
                    }
                } else {
                    str14 = "files/fm_general_marker_kml.png";
                }
                PathUtil.appendParts(sb, str14, "</href>", "\n", "</Icon>");
                PathUtil.appendParts(sb, "\n", "</IconStyle>", "\n", "</Style>");
                PathUtil.appendParts(sb, "\n", "<Point>", "\n", "<altitudeMode>");
                PathUtil.appendParts(sb, "clampToGround", "</altitudeMode>", "\n", "<coordinates>");
                // The point uses the marker's own position, not its path, with altitude 0.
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
            Objects.requireNonNull(trackImporter);
            Iterator<GeoPoint> it = Collections.unmodifiableList(trackImporter.points).iterator();
            while (it.hasNext()) {
                GeoPoint next2 = it.next();
                sb.append(String.format(Locale.US, "%.14f,%.14f,%d ", new Object[]{Double.valueOf(next2.getLongitude()), Double.valueOf(next2.getLatitude()), Integer.valueOf((int) next2.getAltitude())}));
                sb.append("\n");
            }
            PathUtil.appendParts(sb, "</coordinates>", "\n", "</LineString>", "\n");
        }
        sb.append("</Placemark>");
        sb.append("\n");
    }

    /**
     * Gives the KML color for one of the five style colors, or "" for any other color.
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
        if (rgb.startsWith("#")) {
            rgb = rgb.substring(1);
        }
        // Example: "#FF112233" becomes "7D332211". The input alpha is dropped. The string needs at
        // least 8 hex digits after an optional '#', or substring throws.
        return "7D" + rgb.substring(6, 8) + rgb.substring(4, 6) + rgb.substring(2, 4);
    }

    /**
     * Defines ten shared styles: an Area and a Path variant for each of the five colors. The ids
     * must match the ones appendPlacemark writes. Area fills with the color and draws a 2-wide
     * outline; Path only draws a 10-wide line.
     */
    public final void appendStyles(StringBuilder styles) {
        AppService appService = this.service;
        String styleColor = getStyleColor(ContextCompat.getColor(appService, R.color.red));
        styles.append("<Style id=\"redOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"redOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
        String styleColor2 = getStyleColor(ContextCompat.getColor(appService, R.color.green));
        styles.append("<Style id=\"greenOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor2, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor2, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"greenOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor2, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
        String styleColor3 = getStyleColor(ContextCompat.getColor(appService, R.color.blue));
        styles.append("<Style id=\"blueOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor3, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor3, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"blueOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor3, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
        String styleColor4 = getStyleColor(ContextCompat.getColor(appService, R.color.yellow));
        styles.append("<Style id=\"yellowOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor4, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor4, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"yellowOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor4, "</color>", "\n", "<width>");
        styles.append(10);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        styles.append("\n");
        styles.append("</Style>");
        styles.append("\n");
        String styleColor5 = getStyleColor(ContextCompat.getColor(appService, R.color.magenta));
        styles.append("<Style id=\"magentaOpacArea\">");
        PathUtil.appendParts(styles, "\n", "<PolyStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor5, "</color>", "\n", "</PolyStyle>");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor5, "</color>", "\n", "<width>");
        styles.append(2);
        styles.append("</width>");
        styles.append("\n");
        styles.append("</LineStyle>");
        PathUtil.appendParts(styles, "\n", "</Style>", "\n", "<Style id=\"magentaOpacPath\">");
        PathUtil.appendParts(styles, "\n", "<LineStyle>", "\n", "<color>");
        PathUtil.appendParts(styles, styleColor5, "</color>", "\n", "<width>");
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
        return null;
    }
}
