package vc.bjn.catalyst.data.entity.converter;

import org.csveed.bean.conversion.EnumConverter;

import vc.bjn.catalyst.common.enums.AddressStyle;

/**
 * Reads and writes a {@link AddressStyle} CSV cell by constant name; csveed reads an empty cell as null.
 */
public class AddressStyleConverter extends EnumConverter<AddressStyle> {
	public AddressStyleConverter() {
		super(AddressStyle.class);
	}
}
