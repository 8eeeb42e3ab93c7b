package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Makes the endpoint join a meeting on the bridge, with a dial string in the given style (null for the default).
 */
public class DialAndJoin extends Dial {

	private Meeting meeting;

	private DialStyle dialStyle;

	public Meeting getMeeting() {
		return meeting;
	}

	public void setMeeting(Meeting meeting) {
		this.meeting = meeting;
	}

	public DialStyle getDialStyle() {
		return dialStyle;
	}

	public void setDialStyle(DialStyle dialStyle) {
		this.dialStyle = dialStyle;
	}
}
