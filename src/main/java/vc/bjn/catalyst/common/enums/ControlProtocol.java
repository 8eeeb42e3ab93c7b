/*
 * Lists the supported endpoint control protocols, each paired with a default control port: 80 for
 * Tandberg HTTP and Polycom HDX, 443 for RealPresence and Icon, 22 for Lifesize SSH and 8443 for
 * Tely.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum ControlProtocol {

	@DocComment("works on most Cisco and Tandberg endpoints, excluding CTS")
	TANDBERG_HTTP(80),
	@DocComment("works on HDX and VSX")
	POLYCOM_HTTP_HDX(80),
	@DocComment("works on RealPresence Group series")
	POLYCOM_HTTP_REALPRESENCE(443),
	@DocComment("works on Room and Express")
	LIFESIZE_SSH(22),
	@DocComment("works on Icon")
	LIFESIZE_HTTP_ICON(443),
	@DocComment("requires firmware 4.5 and a Tely Device API license")
	TELY_HTTP(8443);

	private final int defaultControlPort;

	ControlProtocol(int defaultControlPort) {
		this.defaultControlPort = defaultControlPort;
	}

	public int getDefaultControlPort() {
		return this.defaultControlPort;
	}
}
