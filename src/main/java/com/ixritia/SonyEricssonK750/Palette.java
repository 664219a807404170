package com.ixritia.SonyEricssonK750;

public final class Palette
{
	// one colour per player
	public static final int[] colors = { 0xE04040, 0x4070E0, 0x40B040, 0xE0C030 };
}
