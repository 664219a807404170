package com.ixritia.SonyEricssonK750;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images by id, loaded on demand and cached, and the text, numbers and boxes drawn on them.
 */
public final class SpriteDrawer
{
	// The first three are used by every screen and survive releaseSprites.
	public static final int bgMain = 0, bgAlt = 1, cursorImage = 2, frame = 3, panelImage = 4, menuPanel = 5,
			introA = 6, introB = 7, boardImage = 8, linkWait = 11, linkFail = 12;
	// the PNG at the jar's root for each id; boardImage + mode is the board of that game mode
	private static final String[] files = { "bg", "bgalt", "cursor", "frame", "panel", "menupanel",
			"intro1", "intro2", "board0", "board1", "board2", "linkwait", "linkfail" };
	private static final int textColor = 0xFFFFFF;
	private static Image[] images;
	public static Font font;
	public static Font fontSmall;

	public static void prepare()
	{
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		clearCache();
	}

	public static void loadAll()
	{
		loadImage(bgMain);
		loadImage(bgAlt);
		loadImage(cursorImage);
	}

	public static void loadImage(int id)
	{
		image(id);
	}

	// The array is read once, so a cache cleared on another thread is never half seen.
	private static Image image(int id)
	{
		Image[] cache = images;
		if(cache[id] == null)
		{
			try
			{
				cache[id] = Image.createImage(new StringBuffer().append('/').append(files[id]).append(".png").toString());
			}
			catch (Exception e)
			{
				cache[id] = Image.createImage(1, 1);
			}
		}
		return cache[id];
	}

	public static void releaseSprites()
	{
		Image[] cache = images;
		for(int i = frame; i < cache.length; i++)
			cache[i] = null;
	}

	public static void clearCache()
	{
		images = new Image[files.length];
	}

	public static void loadBoardImage(int mode)
	{
		loadImage(boardImage + mode);
	}

	public static void drawImage(Graphics g, int id, int x, int y, int anchor)
	{
		g.drawImage(image(id), x, y, anchor);
	}

	public static int imageWidth(int id)
	{
		return image(id).getWidth();
	}

	public static int imageHeight(int id)
	{
		return image(id).getHeight();
	}

	/**
	 * Text is drawn with the full screen as clip, because callers leave a cursor clip behind. The
	 * anchor is 1 (centred on x) or 4 (left at x); the top is at y.
	 */
	public static void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		g.setClip(0, 0, 176, 220);
		g.setFont(fontSmall);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor | Graphics.TOP);
	}

	public static void drawGlyph(Graphics g, int id, int x, int y, int anchor)
	{
		drawString(g, ResourceLoader.strings[id], x, y, anchor);
	}

	// one line of help or about text in the Graphics' current font
	public static void drawLine(Graphics g, String text, int x, int y, int anchor)
	{
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static void drawButton(Graphics g, int id, boolean left)
	{
		drawString(g, ResourceLoader.strings[id], left ? 3 : 173, 218 - fontSmall.getHeight(), left ? Graphics.LEFT : Graphics.RIGHT);
	}

	public static int glyphWidth(int id)
	{
		return fontSmall.stringWidth(ResourceLoader.strings[id]);
	}

	/**
	 * n >= 0 is drawn as digits. -1, -2, -3 and -4 are arrows pointing left, right, down and up,
	 * in an 8 px square.
	 */
	public static void drawNumber(Graphics g, int n, int x, int y)
	{
		if(n >= 0)
		{
			drawString(g, String.valueOf(n), x, y, Graphics.LEFT);
			return;
		}
		g.setClip(0, 0, 176, 220);
		g.setColor(textColor);
		switch(n)
		{
			case -1:
				g.fillTriangle(x + 7, y, x + 7, y + 8, x, y + 4);
				break;
			case -2:
				g.fillTriangle(x, y, x, y + 8, x + 7, y + 4);
				break;
			case -3:
				g.fillTriangle(x, y, x + 8, y, x + 4, y + 7);
				break;
			default:
				g.fillTriangle(x, y + 7, x + 8, y + 7, x + 4, y);
				break;
		}
	}

	public static void drawPanel(Graphics g, int y, int w, int h)
	{
		drawBox(g, y, w, h, 0);
	}

	// the panel less its first skip item rows of 16 px
	public static void drawBox(Graphics g, int y, int w, int h, int skip)
	{
		int width = w * ScreenMetrics.cellSize;
		int x = 88 - width / 2;
		int top = y + skip * 16;
		int height = h * ScreenMetrics.cellSize - skip * 16;
		g.setClip(0, 0, 176, 220);
		g.setColor(0x202848);
		g.fillRect(x, top, width, height);
		g.setColor(textColor);
		g.drawRect(x, top, width - 1, height - 1);
	}
}
