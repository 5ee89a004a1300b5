/*
 * Holds the product catalogue of channels and packages and turns a package's channel id list into
 * channel objects.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;
import java.util.List;

public class Products {

	public List<ProductChannel> productChannels;
	public List<ProductPackage> productPackages;

	/**
	 * Keeps the order of ids and drops ids with no matching channel; a duplicate id yields the
	 * same channel twice. Each lookup is a linear scan, so the cost grows as ids times channels.
	 */
	public List<ProductChannel> filterChannelsById(List<Integer> ids){
		List<ProductChannel> filteredChannels = new ArrayList<>(ids.size());
		for(int i =0; i<ids.size();i++){
			final ProductChannel channel = getChannelById(ids.get(i));
			if (channel != null){
				filteredChannels.add(channel);
			}
		}
		return filteredChannels;
	}

	private ProductChannel getChannelById(int id){
		for(int i = 0; i< productChannels.size();i++){
			if (id == productChannels.get(i).id){
				return productChannels.get(i);
			}
		}
		return null;
	}
}
