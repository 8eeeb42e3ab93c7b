package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.doc.annotations.DocComment;

public enum SignalingProtocol {
	@DocComment("H.323")
	H323,
	@DocComment("Session Initiation Protocol")
	SIP;

	/**
	 * Picks the text a control protocol uses for the endpoint's signaling protocol.
	 *
	 * @param endpoint
	 *            the endpoint being dialed
	 * @param ifNone
	 *            returned when the endpoint has no signaling protocol
	 * @param ifH323
	 *            returned for {@link #H323}
	 * @param ifSip
	 *            returned for {@link #SIP}
	 * @return one of the three given values
	 */
	public static String getForEndpoint(Endpoint endpoint, String ifNone, String ifH323, String ifSip) {
		SignalingProtocol signalingProtocol = endpoint.getSignalingProtocol();
		if (signalingProtocol == null) return ifNone;
		return signalingProtocol == H323 ? ifH323 : ifSip;
	}
}
