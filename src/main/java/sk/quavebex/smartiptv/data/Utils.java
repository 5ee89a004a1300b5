package sk.quavebex.smartiptv.data;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Addresses of this device's network interfaces, sent to the server with each request.
 */
public class Utils {

	/**
	 * Returns the first non-loopback address of the device, IPv4 in dotted form or IPv6 without
	 * its zone suffix, or "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : interfaces) {
				List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
				for (InetAddress address : addresses) {
					if (!address.isLoopbackAddress()) {
						String hostAddress = address.getHostAddress();
						boolean isIPv4 = hostAddress.indexOf(':') < 0;

						if (useIPv4 && isIPv4) {
							return hostAddress;
						} else if (!useIPv4 && !isIPv4) {
							int zone = hostAddress.indexOf('%');
							return zone < 0 ? hostAddress : hostAddress.substring(0, zone);
						}
					}
				}
			}
		} catch (Exception ignore) { }

		return "";
	}

	/**
	 * Returns the hardware address of the named interface as AA:BB:CC:DD:EE:FF, or "" when the
	 * interface or its address is not available.
	 */
	public static String getMACAddress(String interfaceName) {
		try {
			NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
			if (networkInterface != null) {
				byte[] mac = networkInterface.getHardwareAddress();
				if (mac != null) {
					StringBuilder builder = new StringBuilder();
					for (byte b : mac) {
						if (builder.length() > 0) {
							builder.append(':');
						}
						builder.append(String.format("%02X", b));
					}
					return builder.toString();
				}
			}
		} catch (Exception ignore) { }

		return "";
	}
}
