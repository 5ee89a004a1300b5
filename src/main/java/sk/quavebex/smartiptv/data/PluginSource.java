/*
 * Plain data holder for one plugin source: ids, texts, type, image URLs and a url.
 */
package sk.quavebex.smartiptv.data;

public class PluginSource
{
	public int id;
	public String title;
	public String description;
	public String type;
	public int typeId;
	public String snapshot;
	public String logo;
	public String url;
}
