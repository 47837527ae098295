/*
 * Static helpers for byte data: a fixed header value, an additive checksum and a hex dump.
 */
package com.solrovio.solrovio.ble;

public class CMD {

	static int getHeader() {
		return 0xAA;
	}

	/**
	 * Sums bytes as unsigned from start to end inclusive, without truncation: 0xFF and 0x02 give
	 * 0x101.
	 */
	static int getCheckSum(byte[] data, int start, int end) {
		int checksum = 0;
		for (int i = start; i <= end; i++) {
			checksum += data[i] & 0xff;
		}
		return checksum;
	}

	// 二进制转字符串
	public static String bytes2HexString(byte[] b, int length) {
		String ret = "";
		for (int i = 0; i < length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += "  " + hex.toLowerCase();
		}
		return ret;
	}
}
