/*
 * Names destinations and decides whether a message matches; this base class matches every message
 * and serves as the default route, while subclasses override getType, matches, getDestinations and
 * the criteria hooks. Names are resolved against the local node on each getDestinations, so
 * components that do not exist are skipped. encode and the static decode turn a route into
 * "type:names:criteria" text and back, decode choosing the class from the type.
 */
package ie.evsavia.vivato.router;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.message.VivatoMessage;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A route of a router: the destinations of the messages it matches. This one matches every
 * message (the default route). Destinations are kept by name and looked up when used.
 */
public class Route {

    /**
     * Shared by all routes and only changed under the class lock, so each new Route, including
     * each one decode makes, gets a fresh id.
     */
    private static int lastId;

    private String id;
    private List destinationNames = new ArrayList();
    private GenericRouter router;

    public Route() {
        synchronized (Route.class) {
            id = String.valueOf(++lastId);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * @return "default", "attributes", "lastapplication", "deliveryreceipt" or "serviceprovider"
     */
    public String getType() {
        return "default";
    }

    protected boolean matches(VivatoMessage message) throws Exception {
        return true;
    }

    /**
     * @return the destinations (RouteDestination) for the message, or null if the route does not
     *         match it
     */
    public List getDestinations(VivatoMessage message) throws Exception {
        // The cast holds because getDestinations() builds an ArrayList.
        return matches(message) ? (List) getDestinations() : null;
    }

    /**
     * @return the destinations that exist
     */
    public Collection getDestinations() {
        List list = new ArrayList();
        for (Iterator i = destinationNames.iterator(); i.hasNext();) {
            VivatoComponent c = lookup((String) i.next());
            if (c != null) {
                list.add(c);
            }
        }
        return list;
    }

    static VivatoComponent lookup(String name) {
        try {
            // Any failure, such as no container yet, gives null, so getDestinations skips that
            // name.
            return VivatoBootstrap.getContainer(0).getLocalNode().getComponent(name);
        } catch (Exception e) {
            return null;
        }
    }

    public void setDestinations(List destinations) {
        List names = new ArrayList();
        for (Iterator i = destinations.iterator(); i.hasNext();) {
            names.add(((VivatoComponent) i.next()).getName());
        }
        // The names replace the old list; each element must be a component.
        destinationNames = names;
    }

    public List getDestinationNames() {
        return destinationNames;
    }

    public GenericRouter getRouter() {
        return router;
    }

    public void setRouter(GenericRouter router) {
        this.router = router;
    }

    /**
     * @return type:destination,...:criterion=value,... with each part URL-encoded
     */
    public String encode() {
        StringBuffer s = new StringBuffer(getType()).append(':');
        for (Iterator i = destinationNames.iterator(); i.hasNext();) {
            // Example: names "app 1" and "b" on a plain route encode as "default:app+1,b:".
            s.append(encode((String) i.next())).append(i.hasNext() ? "," : "");
        }
        return s.append(':').append(encodeCriteria()).toString();
    }

    protected String encodeCriteria() {
        return "";
    }

    protected void decodeCriteria(String[] criteria) {
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * @return the route that encode gave
     */
    public static Route decode(String encoded, GenericRouter router) {
        // The limit of 3 keeps any later colons inside the criteria; "default:a,b:" gives
        // "default", "a,b" and "".
        String[] parts = encoded.split(":", 3);
        String type = parts[0];
        // Any other type, "default" included, gives a plain Route that matches every message.
        Route route = type.equals("attributes") ? new AttributesRoute() : type.equals("lastapplication") ? new LastApplicationRoute()
                : type.equals("deliveryreceipt") ? new DeliveryReceiptRoute() : type.equals("serviceprovider") ? new ServiceProviderRoute() : new Route();
        String[] names = parts.length > 1 ? parts[1].split(",") : new String[0];
        for (int i = 0; i < names.length; i++) {
            // Empty names are skipped, so "default::" has no destinations.
            if (names[i].length() > 0) {
                route.destinationNames.add(decode(names[i]));
            }
        }
        route.decodeCriteria(parts.length > 2 ? parts[2].split(",") : new String[0]);
        route.setRouter(router);
        return route;
    }
}
