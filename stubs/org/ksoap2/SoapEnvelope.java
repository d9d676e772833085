/*
 * Stand-in for the ksoap2 SOAP client, which no registry reachable here serves: a SOAP 1.1
 * envelope holding the request object (bodyOut) and the parsed reply (bodyIn).
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public Object bodyIn;
	public Object bodyOut;
}
