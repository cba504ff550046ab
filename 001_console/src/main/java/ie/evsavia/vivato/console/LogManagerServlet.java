/*
 * Routes log console GETs by path prefix: paths starting with "/Debug" show the debug view, and
 * "/Events" or any other path shows the event log view.
 */
package ie.evsavia.vivato.console;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LogManagerServlet extends ConsoleServlet {

	Logger logger = Logger.getLogger(getClass());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
			
		String pathInfo = getPathInfo(request);
		if ( pathInfo.startsWith("/Events") ) {
			forward(request,response,"/log/view.vm");
			
		} else if ( pathInfo.startsWith("/Debug") ) {
			forward(request,response, "/log/viewdebug.vm");
			
		} else {
			forward(request,response, "/log/view.vm");
		}
				
	}


}
