/*
 * Plain data holder for a package: validity range, channel counts per kind, the ids of its
 * channels and its priced time intervals. hasOrder starts false.
 */
package sk.quavebex.smartiptv.data;

import java.util.List;

public class ProductPackage
{
	public String name;
	public long from;
	public long to;
	public int radioCount;
	public int camCount;
	public int tvCount;
	public String processingType;
	public List<Integer> channels;
	public List<ProductTimeInterval> intervals;
	public long id;
	public boolean hasOrder = false;
	public boolean adult;
}
