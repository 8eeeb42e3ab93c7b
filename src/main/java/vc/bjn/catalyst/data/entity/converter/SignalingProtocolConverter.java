package vc.bjn.catalyst.data.entity.converter;

import org.csveed.bean.conversion.EnumConverter;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * Reads and writes a {@link SignalingProtocol} CSV cell by constant name; csveed reads an empty cell as null.
 */
public class SignalingProtocolConverter extends EnumConverter<SignalingProtocol> {
	public SignalingProtocolConverter() {
		super(SignalingProtocol.class);
	}
}
