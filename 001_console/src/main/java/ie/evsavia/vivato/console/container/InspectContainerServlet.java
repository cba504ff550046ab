/*
 * Serves the debug console's per-component pages, choosing an action from the request path and a
 * component from the "id" parameter. Both handlers first resolve the component, which also
 * publishes it to the templates as the "component" request attribute. GET inspects or restarts;
 * POST applies submitted settings. Container errors go to handleActionException with a context
 * message.
 */
package ie.evsavia.vivato.console.container;

import ie.evsavia.vivato.console.ConsoleServlet;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.container.VivatoContainerException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Shows details of a single component
 * 
 */
public class InspectContainerServlet extends ConsoleServlet {

	Logger logger = Logger.getLogger(getClass());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String pathInfo = getPathInfo(request);
			VivatoComponent vivatoComponent = putComponentInRequestScope(request);
			
			// The inspect page needs a resolved component, so an unknown id falls through to the
			// index template.
			if (pathInfo.startsWith("/Inspect") && vivatoComponent != null) {
				forward(request, response, "/debug/inspect.vm");
			}
			else if (pathInfo.startsWith("/Restart")) {
				vivatoContainer.restart(vivatoComponent);
				redirect(request, response, "/Debug");
			}
			else {
				forward(request, response, "/debug/index.vm");
			}
			
		} catch (VivatoContainerException e) {
			handleActionException(e, request, response, "While restarting component");
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String pathInfo = getPathInfo(request);
			VivatoComponent vivatoComponent = putComponentInRequestScope(request);
			
			if (vivatoComponent == null) {
				forward(request, response, "/debug/index.vm");
			}
			else if (pathInfo.startsWith("/Modify")) {
				if (vivatoComponent instanceof ContainerConfigurable) {
					vivatoContainer.configureFromServletRequest((ContainerConfigurable) vivatoComponent, request);
				}
				// Reusing the raw id parameter sends the browser back to the inspect page of the
				// component just edited; non-configurable components are redirected unchanged.
				redirect(request, response, "/Debug/Inspect?id=" + request.getParameter("id"));
			}
			
		} catch (ServletException e) {
			handleActionException(e, request, response, "While configuring component");
		}
	
		
	}
	
	private VivatoComponent putComponentInRequestScope(HttpServletRequest request) {
		String componentName = request.getParameter("id");
		VivatoComponent comp = vivatoContainer.getComponent(componentName);
		if (comp != null) {
			// Templates receive the container's local instance, while callers get the component as
			// looked up.
			request.setAttribute("component", vivatoContainer.getLocalInstance(comp));
		}
		return comp;
	}
	
}
