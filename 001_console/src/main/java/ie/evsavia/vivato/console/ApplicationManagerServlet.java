/*
 * Serves the console pages for adding, viewing, modifying and deleting applications in the
 * container. GET picks a Velocity template from the path info. View, Modify and Delete first load
 * the component named by the id parameter into request scope as "component", and fall back to the
 * list when id is missing. POST sends Add, Modify and Delete to handlers that act only when the
 * action parameter is "save" or "delete", and show the list otherwise. Every POST then ends in
 * saveConfig, which persists the configuration and starts components not yet started.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.VivatoApplication;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.database.correlationid.CorrelationIdDatabase;
import ie.evsavia.vivato.messaging.jms.JmsClientInterface;
import ie.evsavia.vivato.messaging.jms.XmlOverJmsClientInterface;
import ie.evsavia.vivato.messaging.rest.RestClientInterface;
import ie.evsavia.vivato.messaging.soap.InterProvatoClientInterface;
import ie.evsavia.vivato.messaging.soap.SoapClientInterface;
import ie.evsavia.vivato.webservices.WebServiceApplication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplicationManagerServlet extends ConsoleServlet {

	/**
	 * Handle requests for various pages
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A request mapped to the servlet with no extra path gives null path info; it is treated
		// as "" so it falls through to the list page.
		String pathInfo = request.getPathInfo();
		if ( pathInfo == null ) {
			pathInfo = "";
		}
		
		if ( pathInfo.equals("/Add")) {
			forward(request,response, "/application/add.vm");
				
		} else if ( pathInfo.equals("/List")) {
			forward(request,response, "/application/list.vm");

		}else if ( pathInfo.equals("/View")) {
			// Without an id there is no component to load, so the list is shown instead of a page
			// that would render a null component.
			if ( request.getParameter("id") == null ) {
				forward(request,response, "/application/list.vm");
			} else {
				putApplicationInRequestScope(request);
				forward(request,response, "/application/view.vm");
			}
			
		}else if ( pathInfo.equals("/Modify")) {
			if ( request.getParameter("id") == null ) {
				forward(request,response, "/application/list.vm");
			} else {
				putApplicationInRequestScope(request);
				forward(request,response,"/application/modify.vm");
			}
			
		} else if ( pathInfo.equals("/Delete")) {
			if ( request.getParameter("id") == null ) {
				forward(request,response, "/application/list.vm");
			} else {
				putApplicationInRequestScope(request);
				forward(request,response, "/application/delete.vm");
			}
			
		} else {
			forward(request,response,"/application/list.vm");
		}
	}

	/**
	 * Looks the component up by the id parameter and stores the container's local instance of it,
	 * not the component reference itself, as "component" for the template.
	 */
	private void putApplicationInRequestScope(HttpServletRequest request) {
		String applicationName = request.getParameter("id");
		VivatoComponent application = vivatoContainer.getComponent(applicationName);
		request.setAttribute("component", vivatoContainer.getLocalInstance(application));
	}

	
	/**
	 * Handle any of the update methods.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();

		// Null path info or an unknown path is handled as a GET, but saveConfig below still runs.
		if ( pathInfo != null && pathInfo.equals("/Add")) {
			handleAddAction(request, response);

		} else if ( pathInfo != null && pathInfo.equals("/Modify")) {
			handleModifyAction(request, response);
		

		} else if ( pathInfo != null && pathInfo.equals("/Delete")) {
			handleDeleteAction(request, response);

		} else {
			doGet(request, response);
		}
		
		
		// Runs after every POST, including rejected actions and the GET fallback. This is where a
		// newly added application is written to disk and started.
		saveConfig();
	}


	private void handleModifyAction(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {

		// Any action other than "save", including a missing one (getAction gives ""), leaves the
		// application untouched and shows the list.
		if ( getAction(request).equals("save") ) {
			try {

				boolean stayOnModifyPage = false;

				String applicationName = request.getParameter("id");
				VivatoComponent application = vivatoContainer.getComponent(applicationName);

				// Chooses the overload by runtime type. For a web service application, a bad
				// timeout makes the call throw, and the catch shows the error page without
				// restarting. Setters that already ran, such as the server URL, stay applied.
				if ( application instanceof WebServiceApplication ) {
					updateApplicationProperties(request, (WebServiceApplication)application);
				} else {
					updateApplicationProperties(request, (VivatoApplication)application);
				}
				// The restart comes after the properties are set so the component runs with them;
				// the refreshed local instance then replaces the request attribute.
				vivatoContainer.restart(application);
				request.setAttribute("component", vivatoContainer.getLocalInstance(application));

				if ( stayOnModifyPage)
					forward(request,response, "/application/modify.vm");
				else
					forward(request,response, "/application/modified.vm");

			} catch (Exception e) {
				handleActionException(e, request, response, "The application could not be modified for the following reason");
			}
		}
		else {
			forward(request,response, "/application/list.vm");
		}
	}

	/**
	 * Applies the web service form. A missing or non-numeric timeout throws in parseInt. It is
	 * logged at info and rethrown, so the caller shows the error page.
	 */
	private void updateApplicationProperties(HttpServletRequest request, WebServiceApplication application) {


		try {
			String socketTimeout = request.getParameter("clientInterface.socketTimeout");
			String connectionTimeout = request.getParameter("clientInterface.connectionTimeout");
			String serverUrl = request.getParameter("clientInterface.serverUrl");
			String description = request.getParameter("description");

			application.setServerUrl(serverUrl);
			application.setConnectionTimeout(Integer.parseInt(connectionTimeout));

			application.setSocketTimeout(Integer.parseInt(socketTimeout));
			application.setDescription(description);

			// Runs after the explicit setters. Any exception here is also rethrown to the caller.
			vivatoContainer.configureFromServletRequest(application, request);

		} catch ( Exception e ) {
			logger.info(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Applies the submitted form to the application.
	 * 
	 * Returns true if contents of request indicate you want to stay on modify page
	 */
	private boolean updateApplicationProperties(HttpServletRequest request, VivatoApplication application) {

		boolean stayOnModifyPage = false;

		// are we going to change the type of client interface?
		String clientInterface = request.getParameter("_clientInterfaceType");
		String correlationIdSetting = request.getParameter("_correlationId");
		String messageTimeContraints = request.getParameter("_messageTimeConstraints");
		// The form must send _clientInterfaceType. Because of the instanceof checks, re-selecting
		// the current type keeps the existing interface and its settings. Only a change of type
		// replaces it with a new instance, and an unlisted value changes nothing.
		if ( clientInterface.equals("soap") && !(application.getClientInterface() instanceof SoapClientInterface) ) {
			application.setClientInterface(new SoapClientInterface());
		} else if ( clientInterface.equals("jms-xml") && !(application.getClientInterface() instanceof XmlOverJmsClientInterface) ) {
			application.setClientInterface(new XmlOverJmsClientInterface());
		} else if ( clientInterface.equals("soap-push") && !(application.getClientInterface() instanceof InterProvatoClientInterface) ) {
			application.setClientInterface(new InterProvatoClientInterface());
		} else if ( clientInterface.equals("jms") && !(application.getClientInterface() instanceof JmsClientInterface) ) {
			application.setClientInterface(new JmsClientInterface());
		} else if ( clientInterface.equals("rest") && !(application.getClientInterface() instanceof RestClientInterface) ) {
			application.setClientInterface(new RestClientInterface());
		}
		
		// "receipts" turns on correlation ids without a database. "enabled" also attaches the
		// container's CorrelationIdDatabase. "disabled" clears the database and turns them off.
		// Any other or missing value changes nothing.
		if ( "disabled".equals(correlationIdSetting)) {
			application.setCorrelationIdDatabase(null);
			application.setCorrelationIdEnabled(false);
		} else if ( "receipts".equals(correlationIdSetting)) {
			application.setCorrelationIdDatabase(null);
			application.setCorrelationIdEnabled(true);
		} else if ( "enabled".equals(correlationIdSetting)) {
			application.setCorrelationIdDatabase(vivatoContainer.getComponentOfType(CorrelationIdDatabase.class));
			application.setCorrelationIdEnabled(true);
		}
		
		// "#ALL" in any letter case starts the application on all nodes. Any other value turns
		// that off and names the preferred node. A missing parameter leaves both as they were.
		String preferredNode = request.getParameter("preferredNode");
		if ( preferredNode != null ) {
			if ( preferredNode.equalsIgnoreCase("#ALL") ) {
				application.setStartedOnAllNodes(true);
			} else {
				application.setStartedOnAllNodes(false);
				application.setPreferredNode(preferredNode);
			}
		}
			
		// Unlike the other fields, a missing parameter clears the constraints, just as "0 0" does.
		// Any other string is stored verbatim.
		if ( messageTimeContraints != null ) {
			if ( messageTimeContraints.equals("0 0") ) {
				application.setMessageTimeConstraints(null);
			} else {
				application.setMessageTimeConstraints(messageTimeContraints);
			}
		} else {
			application.setMessageTimeConstraints(null);
		}
		
		// Unlike the web service variant, a failure here is only logged at info and swallowed, so
		// the save goes on with the fields already set.
		try {
			vivatoContainer.configureFromServletRequest(application, request);
		} catch ( Exception e ) {
			logger.info(e.getMessage(), e);
		}

		return stayOnModifyPage;
	}
	

	private void handleDeleteAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only action "delete" removes the component. Any other action just returns to the list.
		if ( getAction(request).equals("delete") ) {
			try {

				VivatoComponent component;
				String applicationName = request.getParameter("id");
				component = vivatoContainer.getComponent(applicationName);
				
				// For a VivatoApplication the destination is cleared before removal; other
				// component types are removed as they are.
				if ( component instanceof VivatoApplication ) {
					VivatoApplication application = (VivatoApplication) vivatoContainer.getComponent(applicationName);
					application.setDestination(null);
				}
				// Removal changes only the container in memory; the saveConfig in doPost then
				// persists it.
				vivatoContainer.removeComponent(component);
				forward(request, response, "/application/list.vm");
			} catch (Exception e) {
				handleActionException(e, request, response, "Error while deleting");
			}
		}
		else {
			forward(request, response, "/application/list.vm");
		}
	}


	/**
	 * Only the exact value "webservice" creates a WebServiceApplication. Every other value, or
	 * none, creates a VivatoApplication, whose type is then set by the client interface switch.
	 */
	private boolean isWebServiceApplication(HttpServletRequest request) {
		return "webservice".equals(request.getParameter("_clientInterfaceType"));
	}

	private void handleAddAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if ( getAction(request).equals("save") ) {
			VivatoComponent component = null;
			try {

				// Check the name of the application
				String name = request.getParameter("id").trim();
				// A missing id makes trim throw before any component is added, so the catch below
				// only shows the error page.
				checkComponentName(name);
				
				boolean stayOnModifyPage = false;
				
				ContainerConfigurable configurable;

				if ( isWebServiceApplication(request)) {
					// The component is registered before its properties are applied. The
					// saveConfig call in doPost then persists it and starts it; a failure removes it.
					WebServiceApplication application = (WebServiceApplication) vivatoContainer.addComponent(name, WebServiceApplication.class);
					component = application;
					updateApplicationProperties(request, application);
					configurable = application;
				} else {
					VivatoApplication application = (VivatoApplication) vivatoContainer.addComponent(name, VivatoApplication.class);
					component = application;

					stayOnModifyPage = updateApplicationProperties(request, application);
					configurable = application;
				}
				// Both attribute names get the same local instance, so templates reading either
				// one see the new component.
				request.setAttribute("application", vivatoContainer.getLocalInstance( (VivatoComponent)configurable ));
				request.setAttribute("component", vivatoContainer.getLocalInstance( (VivatoComponent)configurable ));

				if ( stayOnModifyPage ) {
					forward(request,response, "/application/modify.vm");
				} else {
					forward(request,response, "/application/added.vm");
				}

			} catch (Exception e) {
				// The component is non-null only once addComponent has succeeded. A name rejected
				// by checkComponentName leaves the container untouched, while a later failure
				// removes the partly configured component.
				if ( component != null ) {
					vivatoContainer.removeComponent(component);
				}
				handleActionException(e, request, response, "The application could not be created for the following reason");
			}
		}
		else {
			forward(request,response, "/application/list.vm");
		}
	}

	

	
	
}
