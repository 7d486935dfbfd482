/*
 * Converts IPv4 addresses between InetAddress, dotted text and unsigned 32-bit values held in a
 * long. It also derives a network's first and last address from CIDR text.
 */
package com.fenvavio.lib.net;

import java.net.InetAddress;

/**
 * IPv4 addresses as unsigned 32-bit values in a long.
 */
public class KNetUtil {

	public static String longAddressToString(long address) {
		return String.format("%d.%d.%d.%d", (address >> 24) & 0xff, (address >> 16) & 0xff, (address >> 8) & 0xff, address & 0xff);
	}

	public static long InetAddressTolong(InetAddress address) {
		long value = 0;
		for (byte b : address.getAddress()) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/**
	 * "172.31.0.0/24" gives {172.31.0.0, 172.31.0.255}; without "/" the prefix is 24.
	 */
	public static long[] getFromToAddress(String cidr) throws Exception {
		String[] cols = cidr.split("/");
		int prefix = cols.length > 1 ? Integer.parseInt(cols[1]) : 24;
		// With prefix 24 the mask is 0xffffff00; the and with 0xffffffffL keeps the value within
		// 32 bits.
		long mask = (0xffffffffL << (32 - prefix)) & 0xffffffffL;
		long from = InetAddressTolong(InetAddress.getByName(cols[0])) & mask;
		return new long[] { from, from | (~mask & 0xffffffffL) };
	}

	/**
	 * The first address of the network: "172.31.0.0/24" gives "172.31.0.1".
	 */
	public static String networkGateway(String cidr) throws Exception {
		return longAddressToString(getFromToAddress(cidr)[0] + 1);
	}
}
