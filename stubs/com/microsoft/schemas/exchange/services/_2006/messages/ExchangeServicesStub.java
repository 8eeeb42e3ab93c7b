/*
 * STAND-IN for the Axis2-generated Exchange Web Services stub (see ExchangeServices). It is a real Axis2 Stub: its
 * ServiceClient is built on Axis2's default configuration and targets the given SOAP URI.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.description.AxisService;

public class ExchangeServicesStub extends Stub implements ExchangeServices {

    public ExchangeServicesStub(String soapUri) throws AxisFault {
        _serviceClient = new ServiceClient(null, new AxisService("ExchangeServices" + System.identityHashCode(this)));
        _serviceClient.getOptions().setTo(new EndpointReference(soapUri));
    }
}
