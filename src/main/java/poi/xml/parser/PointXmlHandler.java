/*
 * Collects points while a SAX parser walks a KML document. startElement marks entry into a
 * Placemark or Point and clears the text buffer, characters accumulates text, and endElement
 * stores the name and coordinates, adding a PointEntry to the shared list when the Placemark
 * closes. The per-Placemark fields are reset at each Placemark start.
 */
package poi.xml.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the Placemarks of a KML document into a PointList: each Point's
 * {@code <coordinates>lon,lat[,alt]</coordinates>} and the Placemark's {@code <name>}.
 */
public class PointXmlHandler extends DefaultHandler {

    private final PointList list;
    private final StringBuilder text = new StringBuilder();
    private boolean inPlacemark;
    private boolean inPoint;
    private String name;
    private String coordinates;

    public PointXmlHandler(PointList list) {
        this.list = list;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String tag = tagOf(localName, qName);
        if (tag.equals("Placemark")) {
            inPlacemark = true;
            name = null;
            coordinates = null;
        } else if (tag.equals("Point")) {
            // A Point outside any Placemark never sets the flag, so its coordinates are not read.
            inPoint = inPlacemark;
        }
        // Clearing here means text holds only the characters since the latest start tag, so a name
        // or coordinates element reads just its own content.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String tag = tagOf(localName, qName);
        if (!inPlacemark) {
            return;
        }
        if (tag.equals("name")) {
            name = text.toString().trim();
        } else if (tag.equals("coordinates") && inPoint) {
            coordinates = text.toString().trim();
        } else if (tag.equals("Point")) {
            inPoint = false;
        } else if (tag.equals("Placemark")) {
            inPlacemark = false;
            // A Placemark without Point coordinates adds nothing.
            if (coordinates != null) {
                // KML writes longitude first: "9.5,45.5,0" yields latitude "45.5" and longitude
                // "9.5", and any altitude is ignored.
                String[] values = coordinates.split(",");
                if (values.length < 2) {
                    throw new SAXException("invalid coordinates: " + coordinates);
                }
                list.add(new PointEntry(values[1].trim(), values[0].trim(), name));
            }
        }
    }

    private static String tagOf(String localName, String qName) {
        // The namespace prefix is dropped, so "kml:Placemark" matches too; qName is used when the
        // parser leaves localName empty.
        String tag = (localName == null || localName.isEmpty()) ? qName : localName;
        int colon = tag.indexOf(':');
        return colon < 0 ? tag : tag.substring(colon + 1);
    }
}
