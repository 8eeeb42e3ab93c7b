/*
 * Says where an event or error came from; ErrorResult stores one.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum EventSource {
	@DocComment("the Listener Service itself")
	LISTENER,
	@DocComment("a system outside the Listener Service, such as an Endpoint")
	EXTERNAL
}
