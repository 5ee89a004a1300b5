/*
 * Plain data holder for a product channel, looked up by its numeric id in Products.
 */
package sk.quavebex.smartiptv.data;

public class ProductChannel
{
	public String name;
	public String type;
	public String idContent;
	public int id;
	public String logo;
	public boolean adult;
}
