package vc.bjn.catalyst.common.enums;

/**
 * Define various levels that an event may be.
 */
public enum EventSeverity {
	/**
	 * An informational event. Not as serious as a warning, but useful nonetheless.
	 */
	INFO,
	/**
	 * A warning. An event that may otherwise go unnoticed, but is generally a precursor to something more ominous.
	 */
	WARNING,
	/**
	 * An error. A seemingly-significant occurrence has occurred, and should be addressed.
	 */
	ERROR,
	/**
	 * A catastrophe. If this occurs, something went horribly wrong within the application.
	 */
	CATASTROPHE
}
