/*
 * Base class for the console servlets. init fetches the cluster container into vivatoContainer,
 * which subclass handlers use for every lookup and change. The helpers forward to context-relative
 * templates, read the action and path info with "" for null, check names for new components,
 * render the error page, and save the configuration, which subclasses call after changes.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.XMLUtils;
import ie.evsavia.vivato.container.VivatoContainerException;
import ie.evsavia.vivato.container.cluster.VivatoClusterView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ConsoleServlet extends HttpServlet {

	/**
	 * Named after the runtime class, so messages logged by these helpers appear under the subclass
	 * name.
	 */
	Logger logger = Logger.getLogger(getClass());
	
	protected VivatoClusterView vivatoContainer;

		
	public void init() throws ServletException {

		try {

			// Wait for the container; the console can't run without one.
			vivatoContainer = VivatoBootstrap.getContainer(60000L);

		} catch ( VivatoContainerException vce ) {
			// Wrapping the failure makes the servlet fail to initialise rather than run with a
			// null container.
			throw new ServletException(vce);
		}
	}


	/**
	 * Builds HTML for Error.vm. For example, "Error while deleting" and the exception message "x"
	 * give "Error while deleting:<br/><b>x.</b><br/>Go back…", with the exception message
	 * XML-encoded first.
	 */
	protected void handleActionException(Throwable e, HttpServletRequest request, HttpServletResponse response, String message) 
	throws ServletException, IOException {

		logger.error(e.getMessage(), e);

		request.setAttribute("error", message + ":<br/><b>" + XMLUtils.encodeString(e.getMessage()) + 
		".</b><br/>Go back in your browser to correct the problem and try again.");		
		forward( request,response, "/layout/Error.vm");
	}

	/**
	 * Check the validity of a name for a new component.
	 */
	public void checkComponentName(String name) throws VivatoContainerException, UnsupportedEncodingException {

		logger.debug("Checking that '"+name+"' is a valid name");


		if ( name == null ) 
			throw new VivatoContainerException("Name must not be null");


		// Only Java identifier characters pass, and '$' is refused as well even though Java allows
		// it. For example, "my-app" fails at '-' while "my_app" passes.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isJavaIdentifierPart(c) || c == '$')
				throw new VivatoContainerException("Name cannot contain the '" + c + "' character.");
		}

		// check that name will survive round trip in a web url query param 
		String encodedName = URLEncoder.encode(name, "UTF-8");
		// Catches identifier characters outside ASCII. For example, "café" passes the loop, but in
		// UTF-8 it encodes to "caf%C3%A9" and is rejected.
		if ( !name.equals(encodedName) ) {
			throw new VivatoContainerException("The name '"+name+"' does not encode cleanly in URLs ("+encodedName+"). Please do not use non-ASCII characters");
		}

		// The check is case-sensitive, so "Vivato1" is accepted.
		if ( name.startsWith("provato") || name.startsWith("vivato")) {
			throw new VivatoContainerException("The name '"+name+"' begins with a reserved word.");
		}

		if ( vivatoContainer.contains(name) ) {
			throw new VivatoContainerException("A component of that name already exists.");
		}


	}


	/**
	 * The URL is resolved against the web application root by the servlet context, so no context
	 * path is added.
	 */
	protected void forward( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String url ) 
	throws ServletException, IOException {
		RequestDispatcher requestDispatcher = getServletContext().getRequestDispatcher(url);
		requestDispatcher.forward(httpServletRequest, httpServletResponse);
	}

	/**
	 * sendRedirect goes through the browser, so the context path must be prepended by hand.
	 */
	protected void redirect( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String url ) 
	throws ServletException, IOException {
		httpServletResponse.sendRedirect( httpServletRequest.getContextPath() + url);
	}


	/**
	 * Never returns null, so callers can call equals on the result directly.
	 */
	protected String getAction( HttpServletRequest request ) {
		String action = request.getParameter("action");
		if ( action == null )
			action = "";
		
		return action;
	}

	/**
	 * Saving comes before starting, so components added in memory are persisted before they run. A
	 * failure becomes a ServletException.
	 */
	protected void saveConfig() throws ServletException, IOException {
		try {
			vivatoContainer.getClusterController().saveConfigToDisk();
			vivatoContainer.startUnstartedComponents();
			
		} catch ( VivatoContainerException e ) {
			logger.error("Couldn't save config to disc", e);
			throw new ServletException("Couldn't save config to disc", e);
		}
	}
	protected String getPathInfo( HttpServletRequest request ) {
		String pathInfo = request.getPathInfo();
		if ( pathInfo == null ) {
			pathInfo = "";
		}
		
		return pathInfo;
	}


	/**
	 * Trims the value and turns blank text into null; for example, "  " gives null and " a " gives
	 * "a".
	 */
	protected String emptyNull( String parameter ) {
		if ( parameter == null )
			return null;
		
		parameter = parameter.trim();
		if ( parameter.length() == 0 )
			return null;
		
		return parameter;
	}
	
	/**
	 * With no message given, the exception's own message is also used as the page heading.
	 */
	protected void handleActionException(Throwable e, HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException {
		handleActionException(e, request, response, e.getMessage());
	}

}
