// Stand-in for BRouter's btools.router.OsmPathElement: one track point (encoded coordinates plus elevation in metres).
package btools.router;

public class OsmPathElement {
    private final int ilon;
    private final int ilat;
    public short elev;

    public OsmPathElement(int ilon, int ilat, short elev) {
        this.ilon = ilon;
        this.ilat = ilat;
        this.elev = elev;
    }

    public int getILon() { return ilon; }

    public int getILat() { return ilat; }
}
