package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.data.entity.DialStyle;

/**
 * Builds one-string dial strings from a {@link DialStyle}.
 */
@Component
public class DialStringGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(DialStringGenerator.class);

	/**
	 * Fills <code>{meetingid}</code>, <code>{passcode}</code> and <code>{host}</code> in the style's format: the
	 * format with passcode when there is a passcode, else the one without.
	 *
	 * @param dialStyle
	 *            the style, or null for the default style
	 * @param addressStyle
	 *            {@link AddressStyle#HOSTNAME} puts the bridge address in as given; anything else puts in its IP address
	 */
	public String getDialString(String bridgeAddress, String meetingId, String passcode, DialStyle dialStyle, AddressStyle addressStyle) {
		if (dialStyle == null) {
			dialStyle = BuiltInDialStyles.getDefault();
		}
		boolean hasPasscode = passcode != null && !passcode.isEmpty();
		String format = hasPasscode ? dialStyle.getFormatWithPasscode() : dialStyle.getFormatWithoutPasscode();
		return format.replace("{meetingid}", meetingId == null ? "" : meetingId)
				.replace("{passcode}", hasPasscode ? passcode : "")
				.replace("{host}", getHost(bridgeAddress, addressStyle));
	}

	private String getHost(String bridgeAddress, AddressStyle addressStyle) {
		if (addressStyle == AddressStyle.HOSTNAME) {
			return bridgeAddress;
		}
		try {
			return InetAddress.getByName(bridgeAddress).getHostAddress();
		} catch (UnknownHostException e) {
			LOGGER.warn("Cannot resolve bridge address {}, so it is dialed as it is", bridgeAddress);
			return bridgeAddress;
		}
	}
}
