package com.lanretro.lib.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An IPv4 network written a.b.c.d/n, the value of an in or nin test on an address field.
 */
public final class Network {
	private static final Pattern Dotted= Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

	private final int address;
	private final int mask;
	private final String text;

	private Network(int address, int mask, String text) {
		this.address= address & mask;
		this.mask= mask;
		this.text= text;
	}

	/**
	 * The network text stands for, or null if it is not a.b.c.d/n with n from 0 to 32.
	 */
	static Network of(String text) {
		int slash= text.indexOf('/');
		String bits= text.substring(slash + 1);
		long address= slash > 0 ? address(text.substring(0, slash)) : -1;
		if(address < 0 || !bits.matches("\\d{1,2}") || Integer.parseInt(bits) > 32)
			return null;

		int n= Integer.parseInt(bits);
		return new Network((int)address, n == 0 ? 0 : -1 << (32 - n), text);
	}

	/**
	 * False for anything but a dotted IPv4 address.
	 */
	public boolean hasMember(String address) {
		long a= address != null ? address(address) : -1;
		return a >= 0 && hasMember((int)a);
	}

	public boolean hasMember(int address) {
		return (address & mask) == this.address;
	}

	/**
	 * The address may be unsigned or a sign-extended int; anything outside 32 bits is no member.
	 */
	public boolean hasMember(long address) {
		return address >= Integer.MIN_VALUE && address <= 0xFFFFFFFFL && hasMember((int)address);
	}

	@Override
	public String toString() {
		return text;
	}

	// the address as an unsigned number, or -1
	private static long address(String s) {
		Matcher m= Dotted.matcher(s);
		if(!m.matches())
			return -1;

		long a= 0;
		for(int i= 1; i <= 4; i++) {
			int b= Integer.parseInt(m.group(i));
			if(b > 255)
				return -1;
			a= a << 8 | b;
		}
		return a;
	}
}
