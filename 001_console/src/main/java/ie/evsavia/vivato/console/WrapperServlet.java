/*
 * Lets console POST requests ask the service wrapper to restart or stop the process, or to take a
 * thread dump. The choice comes from the "action" parameter.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.JavaServiceWrapperUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WrapperServlet extends ConsoleServlet {

    Logger logger = Logger.getLogger(this.getClass());

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("action");

        // Actions are matched exactly. Any other value, or none, calls nothing.
        if ("restart".equals(action)) {
            JavaServiceWrapperUtils.getInstance().restart();
        } else if ("stop".equals(action)) {
            JavaServiceWrapperUtils.getInstance().stop();
        } else if ("threaddump".equals(action)) {
            JavaServiceWrapperUtils.getInstance().requestThreadDump();
            // Only the thread dump branch redirects back to the system pages afterwards.
            redirect(request, response, "/System/");
        }
    }
}
