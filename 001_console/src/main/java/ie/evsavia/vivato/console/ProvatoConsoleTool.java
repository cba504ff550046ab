package ie.evsavia.vivato.console;

import ie.evsavia.monitoring.Monitor;
import ie.evsavia.vivato.JavaServiceWrapperUtils;
import ie.evsavia.vivato.QueueOwningComponent;
import ie.evsavia.vivato.ThreadUtils;
import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.VivatoBuildInformation;
import ie.evsavia.vivato.VivatoConsoleSettings;
import ie.evsavia.vivato.container.DependencyNotSuppliedException;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.container.VivatoComponentNameComparator;
import ie.evsavia.vivato.container.VivatoContainerException;
import ie.evsavia.vivato.container.VivatoContainerNode;
import ie.evsavia.vivato.container.cluster.ClusteredContainerController;
import ie.evsavia.vivato.container.cluster.VivatoClusterView;
import ie.evsavia.vivato.database.HibernateUtils;
import ie.evsavia.vivato.gateway.Gateway;
import ie.evsavia.vivato.router.AttributesRoute;
import ie.evsavia.vivato.router.LastApplicationRoute;
import ie.evsavia.vivato.router.Route;
import ie.evsavia.vivato.router.Router;
import ie.evsavia.vivato.webservices.WebServiceComponent;
import ie.evsavia.vivato.webservices.WebServiceGateway;
import ie.evsavia.vivato.webservices.WebServiceRouter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.cglib.proxy.Factory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * A class for use by Velocity scripts to provide functionality.
 */
public class ProvatoConsoleTool {

	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Cached container
	 */
	private VivatoClusterView container;
	private VivatoConsoleSettings consoleSettings;
	
	/**
	 * Comparator for components
	 */
	private static final VivatoComponentNameComparator VIVATO_COMPONENT_NAME_COMPARATOR = new VivatoComponentNameComparator();

	public VivatoClusterView getContainer() throws VivatoContainerException {
		loadContainerReferences();
		return container;
	}
	
	/**
	 * Return the start exceptions for a component, or null
	 * @param c
	 * @return an exception, or null
	 */
	public Throwable getStartException(VivatoComponent c) throws VivatoContainerException {
		if (c == null) {
			return null;
		}
		loadContainerReferences();
		// Only the first entry the map's iterator yields is returned. If several start exceptions
		// are recorded, the map's iteration order decides which one the page shows.
		Map emap = container.getStartExceptions(c);
		if (null!=emap && !emap.isEmpty()) {
			Map.Entry entry = (Map.Entry)emap.entrySet().iterator().next();
			return (Throwable)entry.getValue();
		}
		return null;
	}

	public ClusteredContainerController getClusterController() throws VivatoContainerException {
		loadContainerReferences();
		return container.getClusterController();
	}

	/**
	 * Caches the container on first use. The settings component is looked up again on every call
	 * while it is still null, so it can appear after the first call.
	 */
	private void loadContainerReferences() throws VivatoContainerException {
		if (container ==null) {
			container = VivatoBootstrap.getContainer(60000);
		}
		if (consoleSettings == null) {
			consoleSettings = container.getLocalNode().getComponentOfType(VivatoConsoleSettings.class);
		}
	}
	
	/**
	 * Load a class
	 * @param name
	 * @return Class with that name, or null
	 */
	public Class type(String name)  {
		try {
			return classForName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	private Class classForName(String name) throws ClassNotFoundException {
		// Uses this class's loader and initialises the class. Unknown names surface as
		// ClassNotFoundException, which the public callers turn into null or an empty list.
		return Class.forName(name);
	}
	
    /**
     * get a component by name on this node
     * @param name
     * @return null if not exist
     * @throws VivatoContainerException 
     */
    public VivatoComponent component(String name) throws VivatoContainerException {
    	return getLocalNode().getComponent(name);
    }
    
    /**
     * Get a local component that corresponds to the one passed in. Returns null if not exist
     * @param c A component, possibly on another node
     * @return The component with the same name
     * @throws VivatoContainerException
     */
    public VivatoComponent component(VivatoComponent c) throws VivatoContainerException {
    	if (c == null) {
    		return null;
    	} else {
    		return component(c.getName());
    	}
    }
    
    /**
     * get a component by name on another node
     * @param name
     * @return null if not exist
     * @throws VivatoContainerException 
     */
    public VivatoComponent component(String name, String node) throws VivatoContainerException {
    	return getContainer().getComponent(name, node);
    }
    
    /**
     * Get another component that corresponds to the one passed in. Returns null if not exist
     * @param c A component, possibly on another node
     * @return The component with the same name
     * @throws VivatoContainerException
     */
    public VivatoComponent component(VivatoComponent c, String node) throws VivatoContainerException {
    	if (c == null) {
    		return null;
    	} else {
    		return component(c.getName(), node);
    	}
    }
    
	
	/**
	 * Get all instances of the given class name on the local node
	 * @param classname
	 * @return Empty list of none, or list of components
	 * @throws VivatoContainerException
	 */
	public List instances(String classname) throws VivatoContainerException {
		try {
			// An unloadable class name gives an empty list rather than an error, so templates can
			// probe for optional types.
			return getLocalNode().getInstancesOf(classForName(classname));
		} catch (ClassNotFoundException e) {
			logger.debug("Attempted to find non-existant type " + classname, e);
			return Collections.EMPTY_LIST;
		}
	}
	
	/**
	 * @return number of gateways
	 * @throws VivatoContainerException
	 */
	public int countGateways() throws VivatoContainerException {

		// Counts both gateway kinds on the local node only; other cluster nodes are not included.
		return getLocalNode().getNumberInstancesOf(ie.evsavia.vivato.webservices.WebServiceGateway.class) + getLocalNode().getNumberInstancesOf(ie.evsavia.vivato.gateway.Gateway.class);
	}
	
	private VivatoContainerNode getLocalNode() throws VivatoContainerException {
		return getContainer().getLocalNode();
	}
	
	/**
	 * Get the first instance of the given class name on the local node
	 * @param classname
	 * @return null if not exist, or instance
	 * @throws VivatoContainerException
	 */
	public VivatoComponent instance(String classname) throws VivatoContainerException {
		try {
			return getLocalNode().getComponentOfType(classForName(classname));
		} catch (ClassNotFoundException e) {
			logger.debug("Attempted to find non-existant type " + classname, e);
			return null;
		}
	}
	
	/**
	 * Get the first instance of the given class name on the given node
	 * @param classname
	 * @return null if not exist, or instance
	 * @throws VivatoContainerException
	 */
	public VivatoComponent instance(String classname, String nodename) throws VivatoContainerException {
		try {
			return getContainer().getComponentOfType(classForName(classname), nodename);
		} catch (ClassNotFoundException e) {
			logger.debug("Attempted to find non-existant type " + classname, e);
			return null;
		}
	}
	/**
	 * @param o A potential dynamic proxy instance
	 * @return An object that was unwrapped from a proxy if
	 * the object wrapped was a component
	 */
	public Object unwrap(Object o) throws VivatoContainerException {
		return getContainer().unwrapDynamicProxy(o);
	}
	/**
	 * @return List of the Vivato components, or empty if none
	 */
	public List getComponents() throws VivatoContainerException {
		return getLocalNode().getInstancesOf(ie.evsavia.vivato.container.VivatoComponent.class);
	}
	/**
	 * @return Some text about the build
	 */
	public String getBuildInformation() {
		return VivatoBuildInformation.getBuildInformation();
	}
	
	/**
	 * @return Just the version, with no extra build info
	 */
	public String getBuildVersion() {
		return VivatoBuildInformation.getVersion();
	}

	/**
	 * @return Names of dialects
	 */
	public Set getDatasourceDialects() {
		return HibernateUtils.getDialectNames();
	}
	/**
	 * Get a file's contents as a string
	 * @param f
	 * @return String or error
	 */
	public String parseFile(File f) {
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(f);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = null;			
			StringBuffer buf = new StringBuffer();
			// Every line is rejoined with '\n', so CRLF files come back with LF only, and a
			// newline is always appended after the last line.
			while ((line=bufferedReader.readLine())!=null) {
				buf.append(line);
				buf.append('\n');
			}
			fileReader.close();
			return buf.toString();
		} catch (FileNotFoundException e) {
			logger.error("parseFile()", e);
			return "FILE NOT FOUND ******************************";
		} catch (IOException e) {
			logger.error("parseFile()", e);
			e.printStackTrace();
			return "IOExeption ******************************";
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					logger.error("parseFile()", e);
				}
			}
		}
	}
	/**
	 * @return true if Weblogic detected
	 */
	public boolean getIsWeblogic() throws VivatoContainerException {
		// Detection is purely whether this class can be loaded from the classpath.
		try {
			classForName("ie.evsavia.vivato.weblogic.WeblogicPlatformServices");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	/**
	 * @return some Jamon stuff
	 * @throws Exception
	 */
	public String jamonReport() throws Exception {
		return Monitor.getReport();
	}
	/**
	 * @return A list of threads
	 * @throws Exception
	 */
	public String threadsReport() throws Exception {
			return ThreadUtils.getNestedThreadList();
	}
	
	public String getServerBaseUrl(HttpServletRequest request) {
		String scheme = request.getScheme();
		int serverPort = request.getServerPort();
		StringBuffer out = new StringBuffer();
		
		out.append(request.getScheme());
		out.append("://");
		out.append(request.getServerName());
		if ((scheme.equals("http") && serverPort != 80) || (scheme.equals("https") && serverPort != 443)) {
			out.append(':');
			out.append(serverPort);
		}
		return out.toString();
	}
	
	/**
	 * @return true if debug mode has been turned on
	 * @throws VivatoContainerException
	 */
	public boolean getIsDebug() throws VivatoContainerException {
		loadContainerReferences();
		if (consoleSettings != null) {
			return consoleSettings.isDebugMode();
		}
		return false;
	}
	
	/**
	 * @return true if username authentication has been turned on
	 * @throws VivatoContainerException
	 */
	public boolean getIsAuthenticationEnabled() throws VivatoContainerException {
		loadContainerReferences();
		if (consoleSettings != null) {
			return consoleSettings.isUsernameAuthenticationEnabled();
		}
		return false;
	}
	
	/**
	 * Get the class name of a potential Cglib dynamic proxy, after
	 * unwrapping it. Deals with nulls.
	 * @param o
	 * @return class name or null
	 */
	public String getTypeName(Object o) throws VivatoContainerException  {
		if (o == null) {
			return null;
		} else {
			// Only cglib proxies that are also components are unwrapped. Any other proxy reports
			// the proxy's own class name.
			if (o instanceof Factory && o instanceof VivatoComponent) {
				o = getContainer().unwrapDynamicProxy((Factory)o);
			}
			return o.getClass().getName();
		}
	}
	/**
	 * Get the dependencies of a component
	 * @param c
	 * @return Set of dependencies or null if a dependency is not supplied
	 * @throws VivatoContainerException
	 */
	public Set getDependencies(VivatoComponent c) throws VivatoContainerException {
		Set deps;
		try {
			// Swaps a possible cluster copy for the local instance before asking for dependencies.
			// Null means a dependency is not supplied, which differs from an empty set.
			c = getContainer().getLocalInstance(c);
			deps = c.getDependencies();
		} catch (DependencyNotSuppliedException e) {
			return null;
		}
		return deps;
	}
	
	/**
	 * Get the property type of an object
	 * @param o
	 * @param propname
	 * @return Class or null if not exist for any reason
	 */
	public Class propertyType(Object o, String propname) {
		// Any failure, including a null object, a missing property or an invalid name, gives null.
		try {
			return PropertyUtils.getPropertyType(o, propname);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get the property value of an object
	 * @param o
	 * @param propname
	 * @return Value or null if not exist for any reason
	 */
	public Object propertyValue(Object o, String propname) {
		try {
			return PropertyUtils.getProperty(o, propname);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Access the wrapper
	 * @return JavaServiceWrapperUtils instance
	 */
	public JavaServiceWrapperUtils getWrapper() {
		return JavaServiceWrapperUtils.getInstance();
	}
	
	/**
	 * @return List of possible names
	 */
	public List getPossibleNodeNames() {
		return VivatoBootstrap.getPossibleNodeNames();
	}
	
	/**
	 * @return The uptime
	 */
	public String getUptime() {
		// The uptime is treated as milliseconds and split into whole units, and leftover
		// milliseconds are dropped. For example, 90061000 gives "1D 1H 1M 1s".
		long uptime = VivatoBootstrap.getUptime();
		// 86,400,000 still fits in int arithmetic before widening to long.
		final long DAY = 1000 * 60 * 60 * 24;
		long days = uptime / DAY;
		uptime = uptime % DAY;
		final long HOUR = 1000 * 60 * 60;
		long hours = uptime / HOUR;
		uptime = uptime % HOUR;
		final long MINUTE = 1000 * 60;
		long minutes = uptime / MINUTE;
		uptime = uptime % MINUTE;
		final long SECOND = 1000;
		long seconds = uptime / SECOND;

		return "" + days + "D " + hours + "H " + minutes + "M " + seconds + "s";
	}
	
	/**
	 * @return a random number
	 */
	public int random() {
		// Math.random() is below 1, so the result is in 0 to Integer.MAX_VALUE - 1.
		return (int)(Math.random() * Integer.MAX_VALUE);
	}
	
	/**
	 * Returns true as soon as any local router has a LastApplicationRoute anywhere in its route
	 * table.
	 */
	public boolean isLastAppDbInUse() throws VivatoContainerException {
		VivatoContainerNode node = getLocalNode();
		List routers = node.getInstancesOf(Router.class);
		for (Iterator iterator = routers.iterator(); iterator.hasNext();) {
			Router router = (Router) iterator.next();
			// If a router has a last application route,
			// consider the last application database in use
			List routes = router.getRouteTable();
			for (Iterator iterator2 = routes.iterator(); iterator2
					.hasNext();) {
				Route route = (Route) iterator2.next();
				if (route instanceof LastApplicationRoute) {
					return true;
				}
			}			
		}
		return false;
	}

	public boolean isLastNetDbInUse() throws VivatoContainerException {
		VivatoContainerNode node = getLocalNode();
		List routers = node.getInstancesOf(Router.class);
		for (Iterator iterator = routers.iterator(); iterator.hasNext();) {
			Router router = (Router) iterator.next();
			// If we're using the router, and last network database,
			// consider the last network database in use
			List routes = router.getRouteTable();
			for (Iterator iterator2 = routes.iterator(); iterator2
					.hasNext();) {
				Route route = (Route) iterator2.next();
				if (route instanceof AttributesRoute) {
					AttributesRoute r = (AttributesRoute)route;
					List attrs = r.getAttributes();
					for (Iterator iterator3 = attrs.iterator(); iterator3.hasNext();) {
						AttributesRoute.Attribute a = (AttributesRoute.Attribute) iterator3.next();
						// Exact, case-sensitive match on the criteria string.
						if (a.getCriteria().equals("lastnetwork")) {
							return true;
						}
					}
				}
			}			
		}
		return false;
	}
	
	/**
	 * Get a list of all VivatoComponents that will send messages to the component passed in.
	 * @param dest
	 * @return sorted list of source components, empty if none
	 * @throws VivatoContainerException 
	 */
	public List getSourceComponents(VivatoComponent dest) throws VivatoContainerException {
		ArrayList l;
		// Matching below uses ==, so the destination must be the local instance. A cluster copy
		// would never be identical to what the local components hold.
		if (dest instanceof QueueOwningComponent) {
			// We have to find all QueueOwningComponents that have their destination
			// property set to this queue owning component. First make sure it's really
			// a local one (not just copies received from the cluster)
			l = new ArrayList();
			QueueOwningComponent localcomp = (QueueOwningComponent)getContainer().getLocalInstance(dest);
			Iterator i =getLocalNode().getInstancesOf(ie.evsavia.vivato.QueueOwningComponent.class).iterator();
			while (i.hasNext()) {
				QueueOwningComponent qoc = (QueueOwningComponent) i.next();
				if (qoc.getDestination() == localcomp) {
					l.add(qoc);
				}
			}
			// Routers are checked through hasDestination because they can target several
			// components.
			i =getLocalNode().getInstancesOf(ie.evsavia.vivato.router.Router.class).iterator();
			while (i.hasNext()) {
				Router q = (Router) i.next();
				if (q.hasDestination(localcomp)) {
					l.add(q);
				}
			}
			// Sorting by name interleaves queue owners and routers into one display order.
			Collections.sort(l, VIVATO_COMPONENT_NAME_COMPARATOR);
		} else if (dest instanceof WebServiceComponent) {
			// We have to find all WebServiceGateways that have their destination
			// property set to this WebServiceComponent
			// First make sure it's really a local one (not just copies received from the cluster)
			l = new ArrayList();
			WebServiceComponent localcomp = (WebServiceComponent)getContainer().getLocalInstance(dest);
			Iterator i =getLocalNode().getInstancesOf(ie.evsavia.vivato.webservices.WebServiceGateway.class).iterator();
			while (i.hasNext()) {
				WebServiceGateway wsg = (WebServiceGateway) i.next();
				if (wsg.getDestination() == localcomp) {
					l.add(wsg);
				}
			}
			i =getLocalNode().getInstancesOf(ie.evsavia.vivato.webservices.WebServiceRouter.class).iterator();
			while (i.hasNext()) {
				WebServiceRouter q = (WebServiceRouter) i.next();
				if (q.hasDestination(localcomp)) {
					l.add(q);
				}
			}
			Collections.sort(l, VIVATO_COMPONENT_NAME_COMPARATOR);
		} else {
			// Any other kind of component has no sources, and a new empty list is returned.
			l = new ArrayList();
		}

		return l;
	}
	
	/**
	 * Test if a queue owning component has any source components
	 * @param dest
	 * @return true if has components
	 * @throws VivatoContainerException 
	 */
	public boolean hasSourceComponents(QueueOwningComponent dest) throws VivatoContainerException {
		// Builds the full sorted list only to test whether it is empty.
		return getSourceComponents(dest).size() > 0;
	}

}
