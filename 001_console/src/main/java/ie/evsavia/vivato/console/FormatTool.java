/*
 * Formats numbers for templates with at most one fraction digit; for example, 3.14159 gives "3.1",
 * and null gives null.
 */
package ie.evsavia.vivato.console;

import java.text.NumberFormat;

/**
 * Common methods used when formatting output
 *
 */
public class FormatTool {


	private NumberFormat numberInstance;

	public FormatTool() {
		numberInstance = NumberFormat.getNumberInstance();
		numberInstance.setMaximumFractionDigits(1);
	}

	/**
	 * Synchronized because a shared NumberFormat instance is not thread-safe.
	 */
	public synchronized String number( Object number ){
		
		if ( number == null ) {
			return null;
		}
		
		return numberInstance.format(number);
	}

}
