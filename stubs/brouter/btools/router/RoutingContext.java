// Stand-in for BRouter's btools.router.RoutingContext (not on any served registry): only the fields OfflineRouter sets.
package btools.router;

public class RoutingContext {
    public int memoryclass = 64;
    /** Path of the routing profile (.brf) file. */
    public String localFunction;
}
