package sk.quavebex.smartiptv.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Accumulates watch time per channel and emits Influx line-protocol records once a channel reaches
 * the minimum collect time; entries below the threshold stay in the map for later calls.
 */
public class StatisticsDataModel {

	private String deviceId;
	private Map<String, Integer> statistics;
	private int collectTime;

	public StatisticsDataModel(final String deviceId, final int collectTime) {
		this.statistics = new HashMap<>();
		this.deviceId = deviceId;
		this.collectTime = collectTime;
	}

	/**
	 * Adds watch time for given channel.
	 *
	 * @param channelId channel id as string
	 * @param value     time value (will be added to current value)
	 */
	public void addWatchTime(String channelId, int value) {
		// add watching value for contentId
		final int watchingTime = statistics.containsKey(channelId) ? value + statistics.get(channelId) : value;

		// put value into map
		statistics.put(channelId, watchingTime);
	}

	/**
	 * Gets Influx-compatible lines
	 *
	 * @return string with lines separated by \n (for multiple lines)
	 */
	public String getLines() {
		StringBuilder lines = new StringBuilder();
		Iterator<Map.Entry<String, Integer>> iterator = statistics.entrySet().iterator();

		// for each Entry (contains channel id and watch time)
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> entry = iterator.next();

			// check if minimum collect time has been achieved
			if (entry.getValue() >= collectTime) {

				// create a line
				lines.append("watch");
				lines.append(",device_id=");
				lines.append(deviceId);
				lines.append(",content_id=");
				lines.append(entry.getKey());
				lines.append(",mobile=1");
				lines.append(" value=");
				lines.append(entry.getValue());
				lines.append(",device_id=\"");
				lines.append(deviceId);
				lines.append("\"");
				lines.append("\n");

				// remove this entry once it has been written to a line
				iterator.remove();
			}
		}

		// return string builder as a single string
		return lines.toString();
	}
}
