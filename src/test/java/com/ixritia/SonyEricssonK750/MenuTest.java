/*
 * Steps through the screens around the game by pressing keys on the headless host: the opening
 * sound question, pause and resume, the main menu, the sound screen, help and about scrolling, and
 * quitting.
 */
package com.ixritia.SonyEricssonK750;

import static com.ixritia.SonyEricssonK750.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens around the game, run in the headless host. */
public class MenuTest
{
	@Test
	public void yesOnTheFirstScreenTurnsSoundOnAndTheMenuPlaysMusic() throws Exception
	{
		start();
		press(SOFT_LEFT);
		waitFor(() -> midlet.state == 0);
		assertTrue(midlet.soundOn);
		assertEquals(Player.STARTED, midlet.music.player.getState());
	}

	@Test
	public void aResumeAfterAPauseRestartsTheMenuMusicAndTheFrames() throws Exception
	{
		toMenu(true);
		// as the host pauses and resumes a minimized window
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		press();
		// State 8 is the screen shown after a pause, and the menu music is playing again by then.
		assertEquals(8, midlet.state);
		assertEquals(Player.STARTED, midlet.music.player.getState());
		press(SOFT_LEFT, DOWN);
		waitFor(() -> midlet.state == 0 && midlet.board.slideOffset == 0);
	}

	@Test
	public void menuCursorWrapsPastTheHiddenContinue() throws Exception
	{
		toMenu(false);
		assertFalse(midlet.firstItemOptional);
		press(UP);
		// With Continue hidden, UP from the first shown item wraps to the last, 6, and DOWN from
		// there returns to 1, skipping 0.
		assertEquals(6, hidden("menuIndex"));
		press(DOWN);
		assertEquals(1, hidden("menuIndex"));
		assertTrue(midlet.board.slideOffset != 0);
	}

	@Test
	public void soundScreenSwitchesTheMusicOnAndOff() throws Exception
	{
		toMenu(false);
		assertNull(midlet.music.player);
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(5, midlet.state);
		press(RIGHT);
		assertTrue(midlet.soundOn);
		assertEquals(Player.STARTED, midlet.music.player.getState());
		press(SOFT_LEFT);
		assertFalse(midlet.soundOn);
		// Switching sound off closes the Player and drops it.
		assertNull(midlet.music.player);
		press(SOFT_RIGHT);
		assertEquals(0, midlet.state);
	}

	@Test
	public void helpAndAboutScrollThreeLinesAndAboutEndsWithTheVersion() throws Exception
	{
		toMenu(false);
		int line = SpriteDrawer.font.getHeight();
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(3, midlet.state);
		press(DOWN);
		// One DOWN scrolls three lines of the medium font.
		assertEquals(3 * line, midlet.helpScroll);
		for(int i = 0; i < 20; i++)
			press(DOWN);
		// After many presses the scroll stops where the last line is within an 11-line view,
		// overshooting it by less than three lines.
		assertTrue(midlet.helpScroll / line + 11 >= midlet.helpTexts.length);
		assertTrue(midlet.helpScroll / line + 11 < midlet.helpTexts.length + 3);
		press(SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(4, midlet.state);
		assertTrue(midlet.aboutTexts[midlet.aboutTexts.length - 1].endsWith("1.0.0"));
		press(DOWN, UP);
		// Scrolling up from the top stays at 0.
		assertEquals(0, midlet.aboutScroll);
	}

	@Test
	public void quitAsksAndYesEndsTheMidlet() throws Exception
	{
		toMenu(false);
		press(SOFT_RIGHT);
		assertEquals(10, midlet.state);
		press(SOFT_RIGHT);
		assertEquals(0, midlet.state);
		press(SOFT_RIGHT);
		// the host's events end with the MIDlet, so the press is not waited for
		display().keyPressed(SOFT_LEFT);
		// The MIDlet has ended once the host holds no context for it.
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
