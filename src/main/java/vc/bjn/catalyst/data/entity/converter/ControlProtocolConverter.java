package vc.bjn.catalyst.data.entity.converter;

import org.csveed.bean.conversion.EnumConverter;

import vc.bjn.catalyst.common.enums.ControlProtocol;

/**
 * Reads and writes a {@link ControlProtocol} CSV cell by constant name; csveed reads an empty cell as null.
 */
public class ControlProtocolConverter extends EnumConverter<ControlProtocol> {
	public ControlProtocolConverter() {
		super(ControlProtocol.class);
	}
}
