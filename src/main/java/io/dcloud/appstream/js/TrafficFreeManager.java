/*
 * Holds one process-wide BaseTrafficFree reference, created lazily through a holder class and
 * replaced by whichever module a caller registers last.
 */
package io.dcloud.appstream.js;

public class TrafficFreeManager {

	private BaseTrafficFree trafficFree;

	private TrafficFreeManager() {
	}

	private static class InstanceHolder {
		
		public static final TrafficFreeManager INSTANCE = new TrafficFreeManager();
	}

	public static TrafficFreeManager getInstance() {
		
		return InstanceHolder.INSTANCE;
	}

	public void setTrafficFree(BaseTrafficFree trafficFree) {
		this.trafficFree = trafficFree;
	}

}
