/*
 * Gates every console request. The container and console settings are fetched lazily on first use.
 * With role authentication on, only users in the configured role pass, and others get 403.
 * Otherwise static resources and the login pages always pass. Everything passes when username
 * login is off or no settings exist. When it is on, a session whose "loggedInUser" is accepted by
 * the settings is needed, and a failure redirects to login.vm.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.VivatoConsoleSettings;
import ie.evsavia.vivato.container.VivatoContainerException;
import ie.evsavia.vivato.container.cluster.VivatoClusterView;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This class is used to block all website requests from unauthorised users. The only pages they may 
 * request are the login page and the images and stylesheets therein.  
 *
 */
public class LoggedInFilter implements Filter {

	Logger logger = Logger.getLogger(getClass());

	protected VivatoClusterView container;
	private VivatoConsoleSettings consoleSettings;
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}
	
	/**
	 * Called on every request instead of in init. A reference still null is fetched again, so an
	 * early failure is retried on later requests.
	 */
	private void loadContainerReferences() throws ServletException {

		try {
			if ( container == null )
				container = VivatoBootstrap.getContainer(60000L);
			
			if ( consoleSettings == null ) {
				consoleSettings = container.getLocalNode().getComponentOfType(VivatoConsoleSettings.class);				
			}
			
		} catch ( VivatoContainerException vce ) {
			throw new ServletException(vce);
		}
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {


		loadContainerReferences();
		
		HttpServletRequest httpServletRequest  = (HttpServletRequest) servletRequest;
		
		// If RoleAuthentication has been enabled then we need to check 
		// that the user should be able to get as far as this servlet
		if ( consoleSettings != null && consoleSettings.isRoleAuthenticationEnabled() ) {
			
			if ( httpServletRequest.isUserInRole(consoleSettings.getConsoleRole())) {
				filterChain.doFilter(httpServletRequest, servletResponse);
			} else {
				HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
				httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "You must be in role '"+consoleSettings.getConsoleRole()+"'" );
			}
			
		} else {
			// We are using the LoginServlet Authentication scheme

			String servletPath = httpServletRequest.getServletPath();
			
			boolean authorised = false;
			
			if ( servletPath == null )
				servletPath = "";
			
			// Matched on the servlet path alone, so any path ending in .css, .gif, .jpg or .js
			// passes without login.
			if ( servletPath.startsWith("/image" ) || servletPath.startsWith("/stylesheet") || 
					servletPath.endsWith(".css") || servletPath.endsWith(".gif") || servletPath.endsWith(".jpg") ||
					servletPath.endsWith(".js")) {
				authorised = true;
			}
			
			if ( servletPath.startsWith("/login") ) {
				authorised = true;
			}
			
			// If no login required
			if ( !authorised && (consoleSettings == null || !consoleSettings.isUsernameAuthenticationEnabled())) {
				authorised = true;
			}
					

			if ( !authorised && consoleSettings != null && consoleSettings.isUsernameAuthenticationEnabled()) {
				
				// getSession(false) avoids creating a session for an anonymous request. With no
				// session, the user stays unauthorised.
				HttpSession session = httpServletRequest.getSession(false);
				if ( session != null ) {
					String user = (String)session.getAttribute("loggedInUser");

					// The session value is set by LoginServlet after a good admin login.
					if ( consoleSettings.isCorrectUser( user ) ) {
						authorised = true;
					}
				} 
			}
			
			if ( !authorised ) {
				logger.warn("Auth failed for "+servletPath);
				((HttpServletResponse)servletResponse).sendRedirect(httpServletRequest.getContextPath()+"/login.vm");

			} else {
				filterChain.doFilter(httpServletRequest, servletResponse);
			}
			
		}
	}

	public void destroy() {
		
	}
}
