/*
 * Plain data holder for what identifies a meeting to join: its id, a passcode that may stay null,
 * and the cluster it runs on.
 */
package vc.bjn.catalyst.data.entity;

import vc.bjn.catalyst.common.enums.Cluster;

/**
 * A meeting that an Endpoint joins.
 */
public class Meeting {

	private String meetingId;

	private String passcode;

	private Cluster cluster;

	public String getMeetingId() {
		return meetingId;
	}

	public void setMeetingId(String meetingId) {
		this.meetingId = meetingId;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}
}
