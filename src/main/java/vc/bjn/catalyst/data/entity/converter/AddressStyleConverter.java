package vc.bjn.catalyst.data.entity.converter;

import vc.bjn.catalyst.common.enums.AddressStyle;

/**
 * Reads and writes a {@link AddressStyle} CSV cell as {@link NullHandlingEnumConverter} does.
 */
public class AddressStyleConverter extends NullHandlingEnumConverter<AddressStyle> {
	public AddressStyleConverter() {
		super(AddressStyle.class);
	}
}
