/*
 * Handles the login form POST. The submitted username and password are checked against the console
 * settings component. A wrong pair redirects back to login.vm. A good one replaces any existing
 * session with a new one holding "loggedInUser", which LoggedInFilter checks, and redirects to
 * index.vm.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.VivatoConsoleSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Check the login form submitted from login.vm
 *
 */
public class LoginServlet extends ConsoleServlet {

	Logger logger = Logger.getLogger(getClass());
	

	/**
	 * Check whether username and password are correct and redirect accordingly.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		
		try {

			VivatoConsoleSettings consoleSettings = vivatoContainer.getLocalNode().getComponentOfType(VivatoConsoleSettings.class);

			// If the settings component is missing, the resulting exception is caught below and
			// rethrown as a ServletException.
			if ( !consoleSettings.isCorrectAdminLogin(username, password) ) {
				returnLoginForm(request, response);
				
			} else {
				// Invalidating the old session first means the logged-in user gets a new session
				// instead of keeping the one used before login.
				HttpSession existingSession = request.getSession(false);
				if ( existingSession != null ) {
					existingSession.invalidate();
				}
				request.getSession(true).setAttribute("loggedInUser", username);
				returnMainMenu(request, response);
			}
		} catch ( Exception e ) {
			logger.error("Could not check login credentials", e);
			throw new ServletException("Could not check login credentials", e);
		}		
	}

	
	private void returnMainMenu(HttpServletRequest request, HttpServletResponse response) throws IOException {
				
		// A redirect rather than a forward, so a browser refresh does not resubmit the login form.
		response.sendRedirect(request.getContextPath()+"/index.vm");
	}

	private void returnLoginForm(HttpServletRequest request,HttpServletResponse response) 
	throws IOException {
		response.sendRedirect(request.getContextPath()+"/login.vm");
	}

	
}
