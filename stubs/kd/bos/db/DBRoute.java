// Stand-in for the host platform: the name of a database route; every route leads to the one embedded database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
