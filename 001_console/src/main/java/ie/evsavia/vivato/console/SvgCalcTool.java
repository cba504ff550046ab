package ie.evsavia.vivato.console;

import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.router.GenericRouter;
import ie.evsavia.vivato.router.Route;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A tool for .svg.vm templates to use to calculate the height and position of boxes. These are
 * constant scalings.
 */
public class SvgCalcTool {

	private final static int BOX_HEIGHT = 60;

	private final static int GAP_HEIGHT = 25;

	/**
	 * Get the total height for a given number of boxes.
	 */
	public int heightForBoxes(int numBoxes) {
		// There are gaps only between boxes. For example, 3 boxes give 60*3 + 25*2 = 230.
		return BOX_HEIGHT * numBoxes + GAP_HEIGHT * (numBoxes - 1);
	}

	/**
	 * Get the vertical position for a particular component to go in, given other components that
	 * are stacked vertically.
	 */
	public int vertPos(List comps, VivatoComponent comp) {
		// Each slot is 85 high, so index 2 is placed at 170. A component not in the list gets
		// index -1 and is placed at -85.
		int i = comps.indexOf(comp);
		return i * (BOX_HEIGHT + GAP_HEIGHT);
	}

	/**
	 * Get the set of destinations 'owned' by this router.
	 */
	public Set getDestinations(GenericRouter router) {
		// A Set is used so a destination shared by the default route and other routes appears
		// once.
		Set destinationNames = new HashSet();
		
		if (router.getDefaultRoute() != null) {
			destinationNames.addAll(router.getDefaultRoute().getDestinations());
		}
		List routeTable = router.getRouteTable();
		if (routeTable != null) {
			Iterator iterator = routeTable.iterator();
			while (iterator.hasNext()) {
				Route route = (Route)iterator.next();
				destinationNames.addAll(route.getDestinations());
			}
		}
		
		return destinationNames;
	}
	
	public static int getBoxHeight() {
	    return BOX_HEIGHT;
	}
	
	public static int getGapHeight() {
	    return GAP_HEIGHT;
	}
}
