/*
 * Defines the fixed, built-in dial styles. Each enum constant builds its own DialStyle whose id
 * and name are the constant's name and whose two formats are placeholder templates for dialing
 * without and with a passcode. asList returns these DialStyles in declaration order, and
 * getDefault returns the ANNEX_O one.
 */
package vc.bjn.catalyst.common.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.doc.annotations.DocComment;

public enum BuiltInDialStyles {

	@DocComment("<code>{meetingid}.{passcode}@{host}</code>") ANNEX_O("{meetingid}@{host}", "{meetingid}.{passcode}@{host}"),
	@DocComment("<code>{host}##{meetingid}#{passcode}</code>") IP_PLUS("{host}##{meetingid}", "{host}##{meetingid}#{passcode}");

	public DialStyle dialStyle = new DialStyle();

	BuiltInDialStyles(String formatWithoutPasscode, String formatWithPasscode) {
		dialStyle.setId(name());
		dialStyle.setName(name());
		dialStyle.setFormatWithoutPasscode(formatWithoutPasscode);
		dialStyle.setFormatWithPasscode(formatWithPasscode);
	}

	public static List<DialStyle> asList() {
		List<DialStyle> dialStyles = new ArrayList<>();
		for (BuiltInDialStyles builtInDialStyle : BuiltInDialStyles.values()) {
			dialStyles.add(builtInDialStyle.dialStyle);
		}
		// The list cannot be changed, but it holds the same DialStyle objects that every constant
		// owns, so a change to one of those objects is seen by all callers.
		return Collections.unmodifiableList(dialStyles);
	}

	public static DialStyle getDefault() {
		return ANNEX_O.dialStyle;
	}

}
