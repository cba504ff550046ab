/*
 * Drives the console's router pages. GET requests choose a Velocity template by path and, when an
 * "id" parameter is present, put the container's local instance of that router in request scope
 * for the template. POST requests carry out the add, modify, route and delete steps and then call
 * saveConfig. Adding a router is a wizard keyed by the "action" parameter: "continue" registers
 * the component and wires in the three database components, then "create" or "createaddroutes"
 * sets the default destinations. Routes are built from form fields: destination names are resolved
 * to container components, and up to three attribute criteria are read from numbered fields.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.CollectionsUtils;
import ie.evsavia.vivato.database.lastapplication.LastApplicationDatabase;
import ie.evsavia.vivato.database.lastnetwork.LastNetworkDatabase;
import ie.evsavia.vivato.database.serviceprovider.ServiceProviderDatabase;
import ie.evsavia.vivato.router.AttributesRoute;
import ie.evsavia.vivato.router.DeliveryReceiptRoute;
import ie.evsavia.vivato.router.GenericRouter;
import ie.evsavia.vivato.router.LastApplicationRoute;
import ie.evsavia.vivato.router.Route;
import ie.evsavia.vivato.router.RouteDestination;
import ie.evsavia.vivato.router.Router;
import ie.evsavia.vivato.router.ServiceProviderRoute;
import ie.evsavia.vivato.webservices.WebServiceRouter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for managing Router components.
 */
public class RouterManagerServlet extends ConsoleServlet {

	/**
	 * Unknown paths fall through to the router list. /StartDelivery and /StopDelivery use the
	 * router directly, so those paths need the "id" parameter.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// A null path info is turned into an empty string so the equals checks below need no null
		// guard.
		String pathInfo = request.getPathInfo();
		if (pathInfo == null) {
			pathInfo = "";
		}

		// Looked up once for every path. It is null when no "id" was sent, and the Modify, View
		// and Delete branches use that to show a chooser list instead of the single-router page.
		GenericRouter router = putRouterInRequestScope(request);

		if (pathInfo.equals("/Add")) {
			forward(request, response, "/router/add.vm");
		} else if (pathInfo.equals("/AddCriteria")) {
			forward(request, response, "/router/modify_addCriteria.vm");
		} else if (pathInfo.equals("/StartDelivery")) {
			try {
				router.startRouting();
				redirect(request, response, "/router/list.vm");
			} catch (Exception e) {
				// A failure to start routing goes to the shared error handler with a console
				// message and is not rethrown.
				handleActionException(e, request, response, "Could not connect router");
			}
		} else if (pathInfo.equals("/StopDelivery")) {
			router.stopRouting();
			redirect(request, response, "/router/list.vm");
		} else if (pathInfo.equals("/Modify")) {
			if (router != null) {
				forward(request, response, "/router/modify.vm");
			} else {
				forward(request, response, "/router/list_modify.vm");
			}
		} else if (pathInfo.equals("/View")) {
			if (router != null) {
				forward(request, response, "/router/view.vm");
			} else {
				forward(request, response, "/router/list_view.vm");
			}
		} else if (pathInfo.equals("/ViewCriteria")) {
			forward(request, response, "/router/view_criteria.vm");
		} else if (pathInfo.equals("/Delete")) {
			if (router != null) {
				forward(request, response, "/router/confirm_delete.vm");
			} else {
				forward(request, response, "/router/list_delete.vm");
			}
		} else if (pathInfo.equals("/List")) {
			forward(request, response, "/router/list.vm");
		} else if (pathInfo.equals("/ModifyCriteria")) {
			String routeName = request.getParameter("route");
			Route route = getLocalReferenceToRoute(router, routeName);
			request.setAttribute("route", route);
			forward(request, response, "/router/modify_editCriteria.vm");
		} else if (pathInfo.equals("/ModifyDefaultDestination")) {
			forward(request, response, "/router/modify_default_destination.vm");
		} else if (pathInfo.equals("/DeleteCriteria")) {
			String routeName = request.getParameter("route");
			Route route = getLocalReferenceToRoute(router, routeName);
			request.setAttribute("route", route);
			forward(request, response, "/router/confirm_route_delete.vm");
		} else {
			forward(request, response, "/router/list.vm");
		}
	}

	/**
	 * Looks the route up through the container's local instance of the router, the same kind of
	 * instance that putRouterInRequestScope gives to templates.
	 */
	private Route getLocalReferenceToRoute(GenericRouter router, String routeName) {
		GenericRouter localRouterInstance =
			(GenericRouter) vivatoContainer.getLocalInstance(router);
		return localRouterInstance.getRoute(routeName);
	}

	/**
	 * Function to fetch the router object, and put a local reference into request scope.
	 */
	private GenericRouter putRouterInRequestScope(HttpServletRequest request) {
		String routerName = request.getParameter("id");

		if (routerName != null) {
			// Callers get the component reference, which they use for changes, while the template
			// gets the local instance.
			GenericRouter router = (GenericRouter) vivatoContainer.getComponent(routerName);
			request.setAttribute("router", vivatoContainer.getLocalInstance(router));
			return router;
		}

		// Null means no "id" parameter was sent, and doGet chooses list pages from that.
		return null;
	}


	/**
	 * Each handler forwards to its own page. saveConfig then runs once the handler returns,
	 * whatever the path or action, including paths that fall back to doGet.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String pathInfo = request.getPathInfo();
		if (pathInfo == null) {
			pathInfo = "";
		}

		if (pathInfo.equals("/Add")) {
			handleAddAction( request, response);
		} else if (pathInfo.equals("/AddCriteria")) {
			handleAddRouteAction(request, response);
		} else if (pathInfo.equals("/Modify")) {
			GenericRouter router = putRouterInRequestScope(request);
			handleModifyAction(request, response, router);
		} else if (pathInfo.equals("/ModifyDefaultDestination")) {
			GenericRouter router = putRouterInRequestScope(request);
			handleModifyDefaultDestinationAction(request, response, router);
		} else if (pathInfo.equals("/ModifyCriteria")) {
			handleModifyRouteAction(request, response);
		} else if (pathInfo.equals("/DeleteCriteria")) {
			handleDeleteRouteAction(request, response);
		} else if (pathInfo.equals("/Delete")) {
			handleDeleteAction(request, response);
		} else {
			// Unrecognised POST paths are rendered as if they were GET requests.
			doGet(request, response);
		}

		saveConfig();
	}

	private void handleDeleteAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Only the "delete" action removes the component; any other action returns to the delete
		// list unchanged.
		if (getAction(request).equals("delete")) {
			try {
				String routerName = request.getParameter("id");
				GenericRouter router = (GenericRouter) vivatoContainer.getComponent(routerName);

				vivatoContainer.removeComponent(router);

				forward(request, response, "/router/list_delete.vm");
			} catch (Exception e) {
				handleActionException(e, request, response, "Error while deleting");
			}
		} else {
			forward(request, response, "/router/list_delete.vm");
		}
	}

	private void handleModifyDefaultDestinationAction(HttpServletRequest request,
			HttpServletResponse response, GenericRouter router)
			throws IOException, ServletException {

		try {
			String action = getAction(request);

			// Both "save" and "saveaddroutes" replace the defaults; they differ only in the page
			// shown next.
			if (action.equals("saveaddroutes") || action.equals("save")) {
				logger.info("Setting destinations on " + router.getName());

				// Holding the router's monitor makes any other code synchronised on this router
				// wait for the update.
				synchronized (router) {
					router.setDefaultDestinations(getSelectedDestinations(request, "defaultDestination"));
				}
			}

			if (action.equals("saveaddroutes")) {
				forward(request, response, "/router/modify_criteria.vm");
			} else if (action.equals("save")) {
				forward(request, response, "/router/modified.vm");
			} else {
				forward(request, response, "/router/list.vm");
			}
		} catch (Exception e) {
			handleActionException(e, request, response, "Could not modify router");
		}
	}

	/**
	 * Resolves each submitted name to its container component, keeping the submitted order. A
	 * missing parameter, such as no boxes ticked, gives an empty array rather than null. Example:
	 * names "a" and "b" give a two-element array holding components a and b.
	 */
	private RouteDestination[] lookupDestinationsByName(String[] destinationNames) {
		if (destinationNames == null) {
			return new RouteDestination[0];
		}

		RouteDestination[] destinations = new RouteDestination[destinationNames.length];
		for (int i = 0; i < destinationNames.length; i++) {
			String destinationName = destinationNames[i];
			destinations[i] = (RouteDestination) vivatoContainer.getComponent(destinationName);
			logger.info(destinationName);
		}

		return destinations;
	}

	private void handleAddRouteAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Only "save" builds a route; any other action redisplays the criteria page for the
		// router.
		if (getAction(request).equals("save")) {
			try {
				GenericRouter router = putRouterInRequestScope(request);

				Route route = null;

				// The route kind depends on which marker parameter is present, checked in this
				// order. A form that sends both "lastapp" and "serviceprovider" therefore gets a
				// LastApplicationRoute. When none is present, an attribute route is built from the
				// criteria rows.
				if (request.getParameter("lastapp") != null) {
					route = new LastApplicationRoute();
				} else if (request.getParameter("deliveryreceipt") != null) {
					route = new DeliveryReceiptRoute();
				} else if (request.getParameter("serviceprovider") != null) {
					route = new ServiceProviderRoute();
				} else {
					AttributesRoute attributesRoute = new AttributesRoute();

					setRouteAttributes(request, attributesRoute);

					// An attribute route with no complete criteria row is dropped, so the page is
					// shown again and nothing is added.
					if (attributesRoute.getNumberAttributes() > 0) {
						route = attributesRoute;
					}
				}

				if (route != null) {
					route.setDestinations(getSelectedDestinations(request, "destination"));
					// The route is appended to the router's route table, then read back as the
					// last entry (index size minus one) so it can be linked to its router.
					router.getRouteTable().add(route);
					Route newRoute = (Route)router.getRouteTable().get(router.getRouteTableSize() - 1);
					newRoute.setRouter(router);
				}

				forward(request, response, "/router/modify_criteria.vm");
			} catch (Exception e) {
				handleActionException(e, request, response, "Couldn't create route");
			}
		} else {
			putRouterInRequestScope(request);
			forward(request, response, "/router/modify_criteria.vm");
		}
	}

	/**
	 * Reads every value of a multi-valued form field and resolves them into a list of destination
	 * components.
	 */
	private List getSelectedDestinations(HttpServletRequest request, String name) {
		String[] destinationNames = request.getParameterValues(name);

		return CollectionsUtils.asArrayList(lookupDestinationsByName(destinationNames));
	}

	private void handleModifyAction(HttpServletRequest request, HttpServletResponse response,
			GenericRouter router) throws ServletException, IOException {

		try {
			// Only "continue" applies the description and clustering changes and moves on to
			// criteria editing; any other action returns to the chooser.
			if (getAction(request).equals("continue")) {
				router.setDescription(request.getParameter("description"));

				handleClustering(request, router);

				forward(request, response, "/router/modify_criteria.vm");
			} else {
				forward(request, response, "/router/list_modify.vm");
			}
		} catch (Exception e) {
			handleActionException(e, request, response, "Could not modify router");
		}
	}

	private void handleModifyRouteAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		if (getAction(request).equals("save")) {
			try {
				GenericRouter router = putRouterInRequestScope(request);
				String routeId = request.getParameter("route");
				// The route is resolved on the component reference and changed in place; the GET
				// path instead reads it through the local instance.
				Route route = router.getRoute(routeId);
				route.setDestinations(getSelectedDestinations(request, "destination"));

				// Only attribute routes have editable criteria; for other route kinds only the
				// destinations change.
				if (route instanceof AttributesRoute) {
					AttributesRoute attributesRoute = (AttributesRoute) route;
					setRouteAttributes(request, attributesRoute);
				}

				request.setAttribute("router", vivatoContainer.getLocalInstance(router));
				forward(request, response, "/router/modify_criteria.vm");
			} catch (Exception e) {
				handleActionException(e, request, response, "Couldn't modify route");
			}
		} else {
			putRouterInRequestScope(request);
			forward(request, response, "/router/modify_criteria.vm");
		}
	}


	private void handleDeleteRouteAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		if (getAction(request).equals("delete")) {
			try {
				GenericRouter router = putRouterInRequestScope(request);
				String routeId = request.getParameter("route");
				router.deleteRoute(routeId);

				request.setAttribute("router", vivatoContainer.getLocalInstance(router));
				forward(request, response, "/router/modify_criteria.vm");
			} catch (Exception e) {
				handleActionException(e, request, response, "Couldn't delete route");
			}
		} else {
			putRouterInRequestScope(request);
			forward(request, response, "/router/modify_criteria.vm");
		}
	}

	/**
	 * Function to return the value of a criterion.  The console has different drop
	 * down lists for different criterion names, the purpose being to avoid having to type.  This
	 * function takes the criterion name, and then asks HTTPServletRequest for the value of the
	 * appropriate drop down list (or the text box otherwise).
	 */
	private String getValue(String name, HttpServletRequest request, int criterionIndex) {

		// dump entire HTML fields to logger for debug
		Iterator iterator = request.getParameterMap().keySet().iterator();
		// Every request parameter is logged at debug level on each call, and setRouteAttributes
		// makes three calls per submission.
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			logger.debug("key: " + key + " value:" + request.getParameter(key));
		}

		// The criterion name picks the field that holds the value. The four names below read a
		// per-row drop-down, so row 2 with "lastnetwork" reads value2lastNetworkDrop. Any other
		// name, including null, reads the plain text field, here value2.
		if ("lastnetwork".equals(name)) {
			return request.getParameter("value" + criterionIndex + "lastNetworkDrop");
		}
		if ("lastapplication".equals(name)) {
			return request.getParameter("value" + criterionIndex + "lastApplicationDrop");
		}
		if ("serviceprovider".equals(name)) {
			return request.getParameter("value" + criterionIndex + "serviceProviderDrop");
		}
		if ("contenttype".equals(name)) {
			return request.getParameter("value" + criterionIndex + "contentTypeDrop");
		}

		return request.getParameter("value" + criterionIndex);
	}

	private void setRouteAttributes(HttpServletRequest request,
			AttributesRoute attributesRoute) {

		logger.debug("setRouteAttributes called");
		List props = new ArrayList();
		// Rows 1 to 3 are read, and a row is kept only when both its name and its value are
		// non-null and non-empty. Example: name1 "lastnetwork" with value1lastNetworkDrop "x",
		// plus an empty row 2, gives one attribute.
		for (int i = 1; i <= 3; i++) { // check first three criteria
			String name = "name" + i;
			String selectedAttributeName = request.getParameter(name);
			String value = getValue(selectedAttributeName, request, i);
			logger.debug("criterion " + i + " name: " + selectedAttributeName + " value: " + value);
			if (selectedAttributeName != null && value != null &&
					selectedAttributeName.length() != 0 && value.length() != 0) {
				props.add(new AttributesRoute.Attribute(selectedAttributeName, value));
			}
		}
		attributesRoute.setAttributes(props);
	}

	private void handleClustering(HttpServletRequest request, GenericRouter router) {
		String preferredNode = request.getParameter("preferredNode");
		if (preferredNode != null) {
			// With no preferredNode parameter, clustering is left as it was. "#ALL", in any letter
			// case, starts the router on all nodes; any other value turns that off and sets the
			// named node as preferred.
			if (preferredNode.equalsIgnoreCase("#ALL")) {
				router.setStartedOnAllNodes(true);
			} else {
				router.setStartedOnAllNodes(false);
				router.setPreferredNode(preferredNode);
			}
		}
	}

	private void handleAddAction(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		try {
			// A missing "id" makes trim throw here, and the catch block below reports it through
			// the shared handler.
			String id = request.getParameter("id").trim();

			if (getAction(request).equals("continue")) {
				// The name is checked before any component is registered.
				checkComponentName(id);

				GenericRouter router = null;
				// Type "message" creates a Router; any other type, or none, creates a
				// WebServiceRouter.
				if ("message".equals(request.getParameter("type"))) {
					router = (Router)vivatoContainer.addComponent(id,Router.class);
				} else {
					router = (WebServiceRouter)vivatoContainer.addComponent(id, WebServiceRouter.class);
				}

				router.setDescription(request.getParameter("description"));

				handleClustering(request, router);

				router.setDirection(request.getParameter("direction"));

				// Each database setter takes the container's component of that type, so routes
				// that use these lookups have data sources.
				router.setLastNetworkDatabase(
						vivatoContainer.getComponentOfType(LastNetworkDatabase.class));

				router.setLastApplicationDatabase(
						vivatoContainer.getComponentOfType(LastApplicationDatabase.class));

				router.setServiceProviderDatabase(
						vivatoContainer.getComponentOfType(ServiceProviderDatabase.class));

				request.setAttribute("router", vivatoContainer.getLocalInstance(router));
				forward(request, response, "/router/add_details.vm");
			} else if (getAction(request).equals("create")) {
				// CREATE BUT DONT ADD ROUTES
				GenericRouter router = (GenericRouter) vivatoContainer.getComponent(id);

				// Only a message Router gets default destinations here; for a WebServiceRouter
				// this step is skipped and the added page is still shown.
				if (router instanceof Router) {
					RouteDestination[] destinations = lookupDestinationsByName(
							request.getParameterValues("defaultDestination"));
					((Router)router).setDefaultDestinations(CollectionsUtils.asArrayList(destinations));
				}

				request.setAttribute("router", vivatoContainer.getLocalInstance(router));
				forward(request, response, "/router/added.vm");
			} else if (getAction(request).equals("createaddroutes")) {
				// Same as "create", except the update runs under the router's monitor and the flow
				// continues to adding criteria.
				GenericRouter router = (GenericRouter) vivatoContainer.getComponent(id);
				if (router instanceof Router) {
					RouteDestination[] destinations = lookupDestinationsByName(
							request.getParameterValues("defaultDestination"));

					synchronized (router) {
						((Router)router).setDefaultDestinations(CollectionsUtils.asArrayList(destinations));
					}
				}
				request.setAttribute("router", vivatoContainer.getLocalInstance(router));
				forward(request, response, "/router/add_criteria.vm");
			} else {
				// Any other action returns to the list, and a component registered by an earlier
				// "continue" stays registered.
				forward(request, response, "/router/list.vm");
			}
		} catch (Exception e) {
			handleActionException(e, request, response, "Could not create router");
		}
	}
}
