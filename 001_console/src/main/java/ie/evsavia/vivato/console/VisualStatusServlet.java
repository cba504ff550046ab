/*
 * Answers every GET by forwarding to the SVG status template. Forwarding errors are logged and
 * thrown on as a ServletException.
 */
package ie.evsavia.vivato.console;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class VisualStatusServlet extends HttpServlet {

    Logger logger = Logger.getLogger(this.getClass());

    protected void doGet(
            HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {


        try {
            RequestDispatcher requestDispatcher = getServletContext().getRequestDispatcher("/Visual/svg.vm");
            requestDispatcher.forward(req, res);
        }
        catch (Exception e) {
            // Any failure while forwarding, checked or not, is logged here before being wrapped.
            logger.error(e);
            throw new ServletException("Can't create svg", e);
        }
    }

}
