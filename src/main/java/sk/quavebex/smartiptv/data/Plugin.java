/*
 * Plain data holder for a plugin: its id, texts, an assigned value and its sources.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;

public class Plugin
{
	public String id;
	public String description;
	public String name;
	public int assigned;
	public ArrayList<PluginSource> sources;
}
