/*
 * Chooses whether a server is referred to by its IP address or its hostname.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum AddressStyle {
	@DocComment("the IP address of the server (the default)")
	IP_ADDRESS,
	@DocComment("the hostname of the server")
	HOSTNAME
}
