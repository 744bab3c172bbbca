/*
 * Defines a fixed set of audit event kinds, each wrapping a numeric code, and keeps a static
 * registry from code to instance so that a code held as a number can be turned back into its
 * constant.
 */
package com.raltafen.audit.client;

import java.util.HashMap;
import java.util.Map;

public class AuditEventType {
	private Integer eventCode = null;

	public Integer getEventCode() {
		return eventCode;
	}

	/**
	 * Registration happens in the constructor, so a later constant built with a repeated code
	 * would replace the earlier one in lookups.
	 */
	private AuditEventType(Integer eventCode) {
		this.eventCode = eventCode;
		mapAuditEventType.put(eventCode, this);
	}

	/**
	 * The registry is declared above the constants because static fields initialise in textual
	 * order and each constant's constructor puts itself here; declared below them, it would still
	 * be null at that point.
	 */
	private static final Map<Integer, AuditEventType> mapAuditEventType = new HashMap<>();

	/**
	 * Returns null for any code no constant registered, such as 60.
	 */
	public static AuditEventType getAuditEventType(Integer eventCode) {
		return mapAuditEventType.get(eventCode);
	}

	public static final AuditEventType SAHI_START = new AuditEventType(10);

	public static final AuditEventType SAHI_STOP = new AuditEventType(20);

	public static final AuditEventType RECORD_START = new AuditEventType(30);

	public static final AuditEventType RECORD_STOP = new AuditEventType(40);

	public static final AuditEventType PLAYBACK_START = new AuditEventType(50);

	public static final AuditEventType ACCESS_DENIED1 = new AuditEventType(4001);

	public static final AuditEventType ACCESS_DENIED2 = new AuditEventType(4002);

	public static final AuditEventType ACCESS_DENIED3 = new AuditEventType(4003);

	public static final AuditEventType ACCESS_DENIED4 = new AuditEventType(4004);

	public static final AuditEventType ACCESS_DENIED5 = new AuditEventType(4005);

	public static final AuditEventType ACCESS_DENIED6 = new AuditEventType(4006);

	public static final AuditEventType ACCESS_DENIED7 = new AuditEventType(4007);

	public static final AuditEventType ACCESS_DENIED8 = new AuditEventType(4008);

	public static final AuditEventType ACCESS_DENIED9 = new AuditEventType(4009);

	public static final AuditEventType ACCESS_DENIED10 = new AuditEventType(
			4010);

	public static final AuditEventType ACCESS_DENIED11 = new AuditEventType(
			4011);
}
