/* Stand-in for the ksoap2 SOAP client: a SOAP Fault the server answered, with its faultstring. */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	/**
	 * Unlike ksoap2, there is no public faultstring field here; the text comes back only from
	 * getMessage().
	 */
	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
