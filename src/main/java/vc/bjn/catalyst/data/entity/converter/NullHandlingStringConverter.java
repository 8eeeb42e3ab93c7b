package vc.bjn.catalyst.data.entity.converter;

import org.csveed.bean.conversion.StringConverter;

/**
 * A String CSV cell where an empty cell reads as null and null writes as an empty cell.
 */
public class NullHandlingStringConverter extends StringConverter {

	@Override
	public String fromString(String text) {
		return text == null || text.isEmpty() ? null : text;
	}

	@Override
	public String toString(String value) {
		return value == null ? "" : value;
	}
}
