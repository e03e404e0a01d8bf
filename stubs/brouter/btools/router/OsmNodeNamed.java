// Stand-in for BRouter's btools.router.OsmNodeNamed: a named waypoint, coordinates as (lon+180)*1e6 / (lat+90)*1e6.
package btools.router;

public class OsmNodeNamed {
    public String name;
    public int ilon;
    public int ilat;

    public OsmNodeNamed() {}

    public OsmNodeNamed(String name, int ilon, int ilat) {
        this.name = name;
        this.ilon = ilon;
        this.ilat = ilat;
    }
}
