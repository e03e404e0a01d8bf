// Stand-in for BRouter's btools.router.OsmTrack: the computed track (points, length and ascent in metres).
package btools.router;

import java.util.ArrayList;
import java.util.List;

public class OsmTrack {
    public List<OsmPathElement> nodes = new ArrayList<>();
    public int distance;
    public int ascend;
}
