package vc.bjn.catalyst.data.entity.converter;

import vc.bjn.catalyst.common.enums.CalendarType;

/**
 * Reads and writes a {@link CalendarType} CSV cell as {@link NullHandlingEnumConverter} does.
 */
public class CalendarTypeConverter extends NullHandlingEnumConverter<CalendarType> {
	public CalendarTypeConverter() {
		super(CalendarType.class);
	}
}
