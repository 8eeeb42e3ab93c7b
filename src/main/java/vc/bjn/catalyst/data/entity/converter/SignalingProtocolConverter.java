package vc.bjn.catalyst.data.entity.converter;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * Reads and writes a {@link SignalingProtocol} CSV cell as {@link NullHandlingEnumConverter} does.
 */
public class SignalingProtocolConverter extends NullHandlingEnumConverter<SignalingProtocol> {
	public SignalingProtocolConverter() {
		super(SignalingProtocol.class);
	}
}
