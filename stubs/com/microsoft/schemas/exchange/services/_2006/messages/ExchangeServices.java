/*
 * STAND-IN for the Exchange Web Services client interface that Axis2 generates from Microsoft's EWS WSDL, which no
 * package registry here serves. The listener calls none of its operations, so it declares none.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

public interface ExchangeServices {
}
