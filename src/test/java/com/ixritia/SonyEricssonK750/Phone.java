package com.ixritia.SonyEricssonK750;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host from the built JAD and presses its keys as the
 * host does. Each start replaces the running copy.
 */
final class Phone
{
	// the key codes of MicroEmulator's default device
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameMidlet midlet;

	// up to the first screen; extra host arguments come first, e.g. --rms file
	static GameMidlet start(String... extra) throws Exception
	{
		GameMidlet.splashDelay = 0;
		GameMidlet.menuDelay = 300;
		String[] args = new String[extra.length + 5];
		System.arraycopy(extra, 0, args, 0, extra.length);
		System.arraycopy(new String[] { "--appclassloader", "system", "com.ixritia.SonyEricssonK750.Game",
				"--propertiesjad", "target/game.jad" }, 0, args, extra.length, 5);
		final GameMidlet last = GameMidlet.instance;
		if(last != null)
		{
			// closed as the host closes it; its game thread ends within a frame, then exits once more
			if(MIDletBridge.getMIDletContext(last) != null)
				MIDletBridge.getMIDletAccess(last).destroyApp(true);
			Thread.sleep(400);
		}
		Headless.main(args);
		waitFor(() -> GameMidlet.instance != last && GameMidlet.instance.state == 19);
		midlet = GameMidlet.instance;
		return midlet;
	}

	// to the main menu, sound on or off
	static GameMidlet toMenu(boolean sound, String... extra) throws Exception
	{
		start(extra);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitFor(() -> midlet.state == 0);
		return midlet;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	// presses and releases each key, then waits until the host has handled them
	static void press(int... keys) throws Exception
	{
		for(int key : keys)
		{
			display().keyPressed(key);
			display().keyReleased(key);
		}
		CountDownLatch handled = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}

	// moves the board's cursor right to the letter and tries it
	static void guess(String letters) throws Exception
	{
		for(char c : letters.toCharArray())
		{
			for(int i = (c - 'A' - midlet.board.cursor + 26) % 26; i > 0; i--)
				press(RIGHT);
			press(FIRE);
		}
	}

	// every letter of the board's phrase that is not found yet
	static void solve() throws Exception
	{
		GameBoard board = midlet.board;
		for(int i = 0; i < 26 && board.phase == GameBoard.PLAYING; i++)
			if(board.text.indexOf('A' + i) >= 0 && !board.foundLetters[i] && !board.hintLetters[i])
				guess(String.valueOf((char)('A' + i)));
	}

	// a private int of GameMidlet, such as the menu's cursor
	static int hidden(String name) throws Exception
	{
		java.lang.reflect.Field field = GameMidlet.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(midlet);
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
