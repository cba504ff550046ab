/*
 * Adds or removes per-error-message settings on a retry policy component, which is looked up in
 * the container by the "id" request parameter. service picks the action from the path, and the add
 * or delete helper changes the component and then calls saveConfig. The request then redirects to
 * the retry policy page, whether an action ran or the path matched neither.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.messaging.RetryPolicy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet for managing RetryPolicy components.
 */
public class RetryPolicyManagerServlet extends ConsoleServlet {

	Logger logger = Logger.getLogger(this.getClass());

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String pathInfo = getPathInfo(request);

		if (pathInfo.equals("/Add")) {
			handleAddAction(request);
		} else if (pathInfo.equals("/Delete")) {
			handleDeleteAction(request);
		}

		// This redirect runs after a successful add or delete and also for unrecognised paths.
		redirect(request, response, "/system/retrypolicy.vm");
	}

	private void handleAddAction(HttpServletRequest request) throws IOException, ServletException {

		String errorMessage = request.getParameter("errorMessage");
		String asString = request.getParameter("asString");
		String id = request.getParameter("id");

		RetryPolicy retryPolicy = (RetryPolicy) vivatoContainer.getComponent(id);

		retryPolicy.addSettings(errorMessage, asString);

		saveConfig();
	}

	private void handleDeleteAction(HttpServletRequest request) throws IOException, ServletException {

		String errorMessage = request.getParameter("errorMessage");
		String id = request.getParameter("id");

		RetryPolicy retryPolicy = (RetryPolicy) vivatoContainer.getComponent(id);

		retryPolicy.deleteSettingFor(errorMessage);

		saveConfig();
	}
}
