/*
 * Plain data holder for a named dial-string format. It has one template for meetings that have a
 * passcode and one for meetings that do not; the placeholders each template may hold are listed on
 * its fields.
 */
package vc.bjn.catalyst.data.entity;

import vc.bjn.doc.annotations.DocComment;

@DocComment("A format for the one-string dial strings that Endpoints dial to join a meeting.")
public class DialStyle {

	/**
	 * Every field starts null and has a plain getter and setter; nothing here validates the
	 * templates.
	 */
	private String id;

	private String name;

	@DocComment("Used when the meeting has no passcode. Can contain <code>{meetingid}</code> and <code>{host}</code>.")
	private String formatWithoutPasscode;

	@DocComment("Used when the meeting has a passcode. Can contain <code>{meetingid}</code>, <code>{passcode}</code> and <code>{host}</code>.")
	private String formatWithPasscode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormatWithoutPasscode() {
		return formatWithoutPasscode;
	}

	public void setFormatWithoutPasscode(String formatWithoutPasscode) {
		this.formatWithoutPasscode = formatWithoutPasscode;
	}

	public String getFormatWithPasscode() {
		return formatWithPasscode;
	}

	public void setFormatWithPasscode(String formatWithPasscode) {
		this.formatWithPasscode = formatWithPasscode;
	}
}
