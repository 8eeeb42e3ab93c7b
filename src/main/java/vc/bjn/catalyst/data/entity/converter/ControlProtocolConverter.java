package vc.bjn.catalyst.data.entity.converter;

import vc.bjn.catalyst.common.enums.ControlProtocol;

/**
 * Reads and writes a {@link ControlProtocol} CSV cell as {@link NullHandlingEnumConverter} does.
 */
public class ControlProtocolConverter extends NullHandlingEnumConverter<ControlProtocol> {
	public ControlProtocolConverter() {
		super(ControlProtocol.class);
	}
}
