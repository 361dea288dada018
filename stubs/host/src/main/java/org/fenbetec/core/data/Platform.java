/*
 * Stand-in for the railway core's platform: an id and the dwell time of vehicles stopping there.
 */
package org.fenbetec.core.data;

public class Platform {

	private final long id;
	private long dwellTime;

	public Platform(long id, long dwellTime) {
		this.id = id;
		this.dwellTime = dwellTime;
	}

	public long getId() {
		return id;
	}

	public long getDwellTime() {
		return dwellTime;
	}

	public void setDwellTime(long dwellTime) {
		this.dwellTime = dwellTime;
	}
}
