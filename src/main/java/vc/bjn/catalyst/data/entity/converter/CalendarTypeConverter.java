package vc.bjn.catalyst.data.entity.converter;

import org.csveed.bean.conversion.EnumConverter;

import vc.bjn.catalyst.common.enums.CalendarType;

/**
 * Reads and writes a {@link CalendarType} CSV cell by constant name; csveed reads an empty cell as null.
 */
public class CalendarTypeConverter extends EnumConverter<CalendarType> {
	public CalendarTypeConverter() {
		super(CalendarType.class);
	}
}
