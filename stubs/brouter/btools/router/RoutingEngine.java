// Stand-in for BRouter's btools.router.RoutingEngine: checks that the profile and segment files exist,
// then joins the waypoints with straight lines (a point about every 100 m, no elevation data).
package btools.router;

import java.io.File;
import java.util.List;

public class RoutingEngine {
    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final double STEP_M = 100.0;

    public boolean quite;
    public String errorMessage;
    public OsmTrack foundTrack;

    private final File segmentDir;
    private final List<OsmNodeNamed> waypoints;
    private final RoutingContext rc;

    /**
     * outfileBase and logfileBase are ignored here, so nothing is written, unlike BRouter, which
     * writes its track files under outfileBase.
     */
    public RoutingEngine(Object outfileBase, Object logfileBase, File segmentDir,
                         List<OsmNodeNamed> waypoints, RoutingContext rc) {
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.rc = rc;
    }

    /**
     * maxRunningTime is ignored, so this run cannot time out, unlike BRouter, where it limits the
     * routing time.
     */
    public void doRun(long maxRunningTime) {
        errorMessage = null;
        foundTrack = null;
        if (rc == null || rc.localFunction == null || !new File(rc.localFunction).isFile()) {
            errorMessage = "profile file not found: " + (rc == null ? null : rc.localFunction);
            return;
        }
        if (waypoints == null || waypoints.size() < 2) {
            errorMessage = "at least two waypoints are required";
            return;
        }
        for (OsmNodeNamed wp : waypoints) {
            String name = segmentName(wp.ilon, wp.ilat);
            if (segmentDir == null || !new File(segmentDir, name).isFile()) {
                errorMessage = "datafile " + name + " not found";
                return;
            }
        }
        OsmTrack track = new OsmTrack();
        double total = 0;
        for (int i = 0; i + 1 < waypoints.size(); i++) {
            OsmNodeNamed a = waypoints.get(i), b = waypoints.get(i + 1);
            double d = haversine(lat(a.ilat), lon(a.ilon), lat(b.ilat), lon(b.ilon));
            total += d;
            int n = Math.max(1, (int) Math.ceil(d / STEP_M));
            for (int k = 0; k < n; k++) {
                double t = (double) k / n;
                int ilon = (int) Math.round(a.ilon + (double) (b.ilon - a.ilon) * t);
                int ilat = (int) Math.round(a.ilat + (double) (b.ilat - a.ilat) * t);
                track.nodes.add(new OsmPathElement(ilon, ilat, (short) 0));
            }
        }
        OsmNodeNamed last = waypoints.get(waypoints.size() - 1);
        track.nodes.add(new OsmPathElement(last.ilon, last.ilat, (short) 0));
        track.distance = (int) Math.round(total);
        track.ascend = 0;
        foundTrack = track;
    }

    /** BRouter's 5x5 degree tile name, e.g. E15_N50.rd5 for lon 15..20, lat 50..55. */
    static String segmentName(int ilon, int ilat) {
        int lonBase = Math.floorDiv(ilon, 5_000_000) * 5 - 180;
        int latBase = Math.floorDiv(ilat, 5_000_000) * 5 - 90;
        return (lonBase < 0 ? "W" + (-lonBase) : "E" + lonBase) + "_"
                + (latBase < 0 ? "S" + (-latBase) : "N" + latBase) + ".rd5";
    }

    private static double lon(int ilon) { return ilon / 1e6 - 180.0; }

    private static double lat(int ilat) { return ilat / 1e6 - 90.0; }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
