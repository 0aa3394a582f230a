package poi.xml.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The points that a PointXmlHandler read from one KML document, in document order.
 */
public class PointList {

    private final List<PointEntry> points = new ArrayList<>();

    void add(PointEntry entry) {
        points.add(entry);
    }

    public int getCount() {
        return points.size();
    }

    public List<PointEntry> getPoints() {
        return points;
    }
}
