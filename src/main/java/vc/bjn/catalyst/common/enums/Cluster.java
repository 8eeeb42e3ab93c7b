/*
 * Maps each named environment to four fixed host names: an H.323 dial host, a SIP dial host, an
 * API host and an a2m API host. The constructor sets the values and the getters only read them.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum Cluster {
	@DocComment("<code>video.example</code> or <code>sip.video.example</code>")
	PROD("video.example", "sip.video.example", "api.conference.example", "a2m.conference.example"),
	@DocComment("<code>a.video.example</code>")
	STAGE("a.video.example", "a.video.example", "api.a.conference.example", "a2m.a.conference.example"),
	@DocComment("the Vendor QA cluster")
	QA("bl1.q1.conference-dev.example", "bl1.q1.conference-dev.example", "api.qa.conference-dev.example", "a2m.qa.conference-dev.example");

	private final String h323Address;
	private final String sipAddress;
	private final String apiAddress;
	private String a2mApiAddress;

	private Cluster(String h323Address, String sipAddress, String apiAddress, String a2mApiAddress) {
		this.h323Address = h323Address;
		this.sipAddress = sipAddress;
		this.apiAddress = apiAddress;
		this.a2mApiAddress = a2mApiAddress;
	}

	public String getH323Address() {
		return h323Address;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public String getApiAddress() {
		return apiAddress;
	}

	public String getA2mApiAddress() {
		return a2mApiAddress;
	}
}
