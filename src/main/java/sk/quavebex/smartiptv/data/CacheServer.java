package sk.quavebex.smartiptv.data;

public class CacheServer {

	// server URL
	public String url;

	// server name or identifier
	public String name;

	// test file location
	public String testUrl;

	/**
	 * Left at 0 unless set after a speed test against testUrl.
	 */
	public int time;
}
