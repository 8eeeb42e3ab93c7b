package vc.bjn.catalyst.data.entity.converter;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.csveed.bean.conversion.AbstractConverter;

/**
 * Reads an IP address (or a host name, which is resolved) from a CSV cell, and writes the address.
 */
public class InetAddressConverter extends AbstractConverter<InetAddress> {

	public InetAddressConverter() {
		super(InetAddress.class);
	}

	@Override
	public InetAddress fromString(String text) throws UnknownHostException {
		return text == null || text.isEmpty() ? null : InetAddress.getByName(text);
	}

	@Override
	public String toString(InetAddress value) {
		return value == null ? "" : value.getHostAddress();
	}
}
