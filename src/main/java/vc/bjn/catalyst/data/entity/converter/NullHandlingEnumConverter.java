package vc.bjn.catalyst.data.entity.converter;

import org.csveed.bean.conversion.EnumConverter;

/**
 * Reads and writes an enum CSV cell by constant name, where csveed reads an empty cell as null and null writes as an empty cell.
 */
public class NullHandlingEnumConverter<T extends Enum<T>> extends EnumConverter<T> {

	public NullHandlingEnumConverter(Class<T> enumClass) {
		super(enumClass);
	}

	@Override
	public String toString(T value) throws Exception {
		return value == null ? "" : super.toString(value);
	}
}
