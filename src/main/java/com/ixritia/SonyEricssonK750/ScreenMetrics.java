package com.ixritia.SonyEricssonK750;

public final class ScreenMetrics
{
	// the cell size of panels and of the cursor strip
	public static final int cellSize = 12;
}
