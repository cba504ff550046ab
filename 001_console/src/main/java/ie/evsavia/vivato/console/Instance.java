package ie.evsavia.vivato.console;

/**
 * Simple class to allow templates to run instance-of tests
 * by class name
 *
 */
public class Instance {

	/**
	 * clas must be a fully qualified class name. An unknown class gives false rather than an
	 * exception.
	 */
	public boolean of( Object object, String clas ) {
		
		try {
			return (Class.forName(clas).isInstance(object));
		} catch (ClassNotFoundException e) {
		}
		return false;
	}
}
