/*
 * Keeps a router's ordered route table and an optional default route, and stores both as one
 * space-separated text through getRoutes and setRoutes. It also answers questions about a
 * message's number for the routes. getNumber picks that number from the direction setting.
 * getLastNetwork and getServiceProvider prefer an attribute on the message, and getLastApplication
 * always asks a database. Each database is the one set on the router, else one found by type in
 * the first container. learn writes the other way, storing the number's network, provider and
 * application once a message is routed. The routing flag is only a switch here, and subclasses act
 * on it.
 */
package ie.evsavia.vivato.router;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.database.RecordDatabase;
import ie.evsavia.vivato.database.lastapplication.LastApplicationDatabase;
import ie.evsavia.vivato.database.lastnetwork.LastNetworkDatabase;
import ie.evsavia.vivato.database.serviceprovider.ServiceProviderDatabase;
import ie.evsavia.vivato.message.VivatoMessage;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A router: its route table, in order, and a default route. The routes are saved as the text of
 * the routes property. A message's number is its destination when the direction is "mt" (towards
 * the network), else its source; the databases not set are looked up in the container.
 */
public abstract class GenericRouter extends AbstractVivatoComponent implements ContainerConfigurable {

    /** The message attributes that tell a number's network and service provider. */
    public static final String NETWORK = "MobileNetwork";
    public static final String SERVICE_PROVIDER = "ServiceProvider";

    /**
     * Each name has a getter and setter pair in this class; "routes" is the encoded table that
     * getRoutes writes and setRoutes reads, so the whole table is one text value.
     */
    private static final String[] properties = {"description", "startedOnAllNodes", "preferredNode", "direction",
        "lastNetworkDatabase", "lastApplicationDatabase", "serviceProviderDatabase", "routes"};

    /**
     * Copy-on-write lets the loops here and in subclasses walk a snapshot while setRoutes or
     * deleteRoute changes the table from another thread; getRouteTable hands out this live list,
     * so adding to it changes routing at once.
     */
    private final List routeTable = new CopyOnWriteArrayList();
    /**
     * Null until setDefaultDestinations or a "default" entry in setRoutes sets it; setRoutes
     * resets it to null first.
     */
    private Route defaultRoute;
    /**
     * Volatile so that a change made by startRouting or stopRouting is seen by any thread that
     * reads isRouting.
     */
    private volatile boolean routing;
    private String description;
    private boolean startedOnAllNodes;
    private String preferredNode;
    private String direction;
    private LastNetworkDatabase lastNetworkDatabase;
    private LastApplicationDatabase lastApplicationDatabase;
    private ServiceProviderDatabase serviceProviderDatabase;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public void startRouting() {
        routing = true;
    }

    public void stopRouting() {
        routing = false;
    }

    public boolean isRouting() {
        return routing;
    }

    /**
     * @return the route of the table with that id, or null
     */
    public Route getRoute(String routeId) {
        for (Iterator i = routeTable.iterator(); i.hasNext();) {
            Route r = (Route) i.next();
            if (r.getId().equals(routeId)) {
                return r;
            }
        }
        return null;
    }

    public void deleteRoute(String routeId) {
        // An unknown id makes getRoute give null, and removing null finds nothing, so the table is
        // left unchanged.
        routeTable.remove(getRoute(routeId));
    }

    public Route getDefaultRoute() {
        return defaultRoute;
    }

    public List getRouteTable() {
        return routeTable;
    }

    public int getRouteTableSize() {
        return routeTable.size();
    }

    public void setDefaultDestinations(List destinations) {
        // A plain Route matches every message; it keeps the components' names only, so each name
        // is looked up again whenever the route is used.
        Route route = new Route();
        route.setRouter(this);
        route.setDestinations(destinations);
        defaultRoute = route;
    }

    /**
     * @return true if a route or the default route has this destination
     */
    public boolean hasDestination(Object destination) {
        // Routes store names, so only a component can be compared; any other object gives null and
        // is found only where a null name was stored.
        String name = destination instanceof VivatoComponent ? ((VivatoComponent) destination).getName() : null;
        if (defaultRoute != null && defaultRoute.getDestinationNames().contains(name)) {
            return true;
        }
        for (Iterator i = routeTable.iterator(); i.hasNext();) {
            if (((Route) i.next()).getDestinationNames().contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the routes, the default route first, as the text setRoutes reads
     */
    public String getRoutes() {
        // The default route is written first, but setRoutes recognises it by its type, not by its
        // place. Destination names are URL-encoded, which turns a space into "+", so a single
        // space can separate routes.
        StringBuffer s = new StringBuffer(defaultRoute == null ? "" : defaultRoute.encode());
        for (Iterator i = routeTable.iterator(); i.hasNext();) {
            s.append(' ').append(((Route) i.next()).encode());
        }
        // trim drops the leading space left when there is no default route, giving "" for an empty
        // router.
        return s.toString().trim();
    }

    public void setRoutes(String routes) {
        routeTable.clear();
        defaultRoute = null;
        // A null text clears everything; after trim an empty text splits to [""], which the length
        // check skips.
        String[] list = routes == null ? new String[0] : routes.trim().split(" +");
        for (int i = 0; i < list.length; i++) {
            if (list[i].length() > 0) {
                Route route = Route.decode(list[i], this);
                // An unknown type decodes to a plain Route, whose type is "default", so it becomes
                // the default route too; if several such entries appear, the last one wins.
                if (route.getType().equals("default")) {
                    defaultRoute = route;
                } else {
                    routeTable.add(route);
                }
            }
        }
    }

    public String getNumber(VivatoMessage message) {
        // Compared ignoring case, so "MT" also picks the destination; null or any other direction
        // uses the source.
        return "mt".equalsIgnoreCase(direction) ? message.getDestination() : message.getSource();
    }

    /**
     * @return the message's network attribute, else the number's last network, or null
     */
    public String getLastNetwork(VivatoMessage message) {
        String network = message.getStringAttribute(NETWORK);
        LastNetworkDatabase db = (LastNetworkDatabase) database(lastNetworkDatabase, LastNetworkDatabase.class);
        try {
            // An attribute on the message wins over the database, and with no number there is no
            // lookup; a database failure is caught below and the result is unknown.
            return network != null || db == null || getNumber(message) == null ? network : db.getLastNetwork(getNumber(message));
        } catch (Exception e) {
            logger.warn("No last network for " + message + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the message's service provider attribute, else the number's, or null
     */
    public String getServiceProvider(VivatoMessage message) {
        String provider = message.getStringAttribute(SERVICE_PROVIDER);
        // The attribute wins; otherwise get does the lookup, so a failure there is logged and
        // gives null as well.
        return provider != null ? provider : get(database(serviceProviderDatabase, ServiceProviderDatabase.class), message);
    }

    /**
     * @return the name of the application the number's last message was routed to, or null
     */
    public String getLastApplication(VivatoMessage message) {
        // Unlike network and provider, there is no message attribute to check first; only the
        // database answers.
        return get(database(lastApplicationDatabase, LastApplicationDatabase.class), message);
    }

    private String get(VivatoComponent db, VivatoMessage message) {
        try {
            // The number is the key; the cast means the found component must be a RecordDatabase,
            // and a ClassCastException or lookup failure is logged below and gives null.
            return db == null || getNumber(message) == null ? null : ((RecordDatabase) db).getRecord(getNumber(message));
        } catch (Exception e) {
            logger.warn(db.getName() + " has no record for " + message + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Records what the message tells of its number: its network, its service provider, and the
     * application it goes to (when application is not null).
     */
    protected void learn(VivatoMessage message, String application) {
        // Every record is keyed by the number, so a message without one teaches nothing.
        String number = getNumber(message);
        if (number == null) {
            return;
        }
        // One try covers all three writes, so a failure in an earlier write skips the later ones.
        try {
            LastNetworkDatabase networks = (LastNetworkDatabase) database(lastNetworkDatabase, LastNetworkDatabase.class);
            if (networks != null && message.getStringAttribute(NETWORK) != null) {
                networks.setLastNetwork(number, message.getStringAttribute(NETWORK));
            }
            ServiceProviderDatabase providers = (ServiceProviderDatabase) database(serviceProviderDatabase, ServiceProviderDatabase.class);
            if (providers != null && message.getStringAttribute(SERVICE_PROVIDER) != null) {
                providers.put(number, message.getStringAttribute(SERVICE_PROVIDER));
            }
            LastApplicationDatabase applications = (LastApplicationDatabase) database(lastApplicationDatabase, LastApplicationDatabase.class);
            // A null application, when a message reached no application, leaves the number's
            // previous last application in place.
            if (applications != null && application != null) {
                applications.put(number, application);
            }
        } catch (Exception e) {
            logger.warn("Could not record what " + message + " tells: " + e.getMessage());
        }
    }

    private VivatoComponent database(VivatoComponent set, Class type) {
        try {
            // The configured database wins; otherwise one is looked up by type on every call and
            // not cached. Any failure, such as no container yet, gives null, which callers treat
            // as "no database".
            return set != null ? set : VivatoBootstrap.getContainer(0).getComponentOfType(type);
        } catch (Exception e) {
            return null;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isStartedOnAllNodes() {
        return startedOnAllNodes;
    }

    public void setStartedOnAllNodes(boolean startedOnAllNodes) {
        this.startedOnAllNodes = startedOnAllNodes;
    }

    public String getPreferredNode() {
        return preferredNode;
    }

    public void setPreferredNode(String preferredNode) {
        this.preferredNode = preferredNode;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public LastNetworkDatabase getLastNetworkDatabase() {
        return lastNetworkDatabase;
    }

    public void setLastNetworkDatabase(LastNetworkDatabase lastNetworkDatabase) {
        this.lastNetworkDatabase = lastNetworkDatabase;
    }

    public LastApplicationDatabase getLastApplicationDatabase() {
        return lastApplicationDatabase;
    }

    public void setLastApplicationDatabase(LastApplicationDatabase lastApplicationDatabase) {
        this.lastApplicationDatabase = lastApplicationDatabase;
    }

    public ServiceProviderDatabase getServiceProviderDatabase() {
        return serviceProviderDatabase;
    }

    public void setServiceProviderDatabase(ServiceProviderDatabase serviceProviderDatabase) {
        this.serviceProviderDatabase = serviceProviderDatabase;
    }
}
