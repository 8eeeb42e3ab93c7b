package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.doc.annotations.DocComment;

public enum CalendarType {
	@DocComment("Google Calendar")
	GOOGLE,
	@DocComment("Microsoft Exchange")
	EXCHANGE;

	/**
	 * Attempts to figure out the calendar type for a given endpoint. This will return null if the endpoint is null or has no calendar
	 * id.
	 *
	 * @param endpoint
	 *            the endpoint presumed to have a calendar affiliated
	 * @return
	 *         the type of calendar or null if it couldn't be determined
	 */
	public static CalendarType getForEndpoint(Endpoint endpoint) {
		if (endpoint == null) return null;
		String calendarId = endpoint.getCalendarId();
		CalendarType calendarType = endpoint.getCalendarType();
		if (calendarId == null || calendarId.isEmpty()) return null;
		if (calendarType != null) return calendarType;
		if (calendarId.endsWith("calendar.google.com")) {
			return CalendarType.GOOGLE;
		} else {
			return CalendarType.EXCHANGE;
		}
	}
}
