/*
 * Reply fixing one flag at construction: whether the asked-about endpoint is in a call.
 */
package vc.bjn.catalyst.data.message.result;

public class IsCallActiveResult extends RemoteResult {

	private boolean callActive;

	public IsCallActiveResult(boolean callActive) {
		this.callActive = callActive;
	}

	public boolean isCallActive() {
		return callActive;
	}
}
