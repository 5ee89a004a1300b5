/*
 * Holds limit records and returns the first one matching both a channel id and a promo value by
 * linear scan. A null id or no match gives null.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;
import java.util.List;

public class ChannelLimitList {

	public List<ChannelLimit> limits;

	public ChannelLimitList() {
		this.limits = new ArrayList<>();
	}

	public ChannelLimit findLimitByChannelIdAndPromo(String channelId, int promo) {
		if (channelId != null) {
			for (ChannelLimit limit : limits) {
				if (channelId.equals(limit.channelId) && promo == limit.promo) {
					return limit;
				}
			}
		}

		return null;
	}
}
