/*
 * Checked exception for WTP decode, encode and send failures; its constructors only pass a
 * message, a cause or both to Exception.
 */
package ie.evsavia.wapstack.wtp;

/**
 * Exception for all WTP Protocol problems
 */
public class WtpProtocolException extends Exception {
	public WtpProtocolException() {
	}

	public WtpProtocolException(String s) {
		super(s);
	}

	public WtpProtocolException(Throwable throwable) {
		super(throwable);
	}

	public WtpProtocolException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
