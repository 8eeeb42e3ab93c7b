/*
 * Checks how DialStringGenerator picks its format and host: the default style when none is given,
 * the format without passcode when the passcode is null, and a resolved IP address unless the
 * address style is HOSTNAME.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;

public class DialStringGeneratorTest {

	@Test
	public void fillsTheStyleForPasscodeAndAddressStyle() {
		DialStringGenerator generator = new DialStringGenerator();
		// A null address style is not HOSTNAME, so localhost is resolved to its IP address.
		assertEquals("111.22@127.0.0.1", generator.getDialString("localhost", "111", "22", null, null));
		assertEquals("111@127.0.0.1", generator.getDialString("localhost", "111", null, null, AddressStyle.IP_ADDRESS));
		assertEquals("111.22@localhost", generator.getDialString("localhost", "111", "22", null, AddressStyle.HOSTNAME));
		assertEquals("localhost##111#22", generator.getDialString("localhost", "111", "22", BuiltInDialStyles.IP_PLUS.dialStyle, AddressStyle.HOSTNAME));
	}
}
