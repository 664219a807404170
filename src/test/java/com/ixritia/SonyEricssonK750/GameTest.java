/*
 * Drives the one-player and hard games by key presses on the headless host and checks the board's
 * fields afterwards: letter scores, the clock, the hint, bonuses, unlocking, options, and the
 * saved game across a restart.
 */
package com.ixritia.SonyEricssonK750;

import static com.ixritia.SonyEricssonK750.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The one-player game and the hard game, run in the headless host. */
public class GameTest
{
	@BeforeClass
	public static void storesInATemporaryHome() throws Exception
	{
		// All tests in the class share this temporary user.home, set before any test starts.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	// Play, then Select on the level select
	private static GameBoard play() throws Exception
	{
		toMenu(false);
		press(FIRE);
		assertEquals(1, midlet.state);
		press(SOFT_LEFT);
		assertEquals(2, midlet.state);
		return midlet.board;
	}

	@Test
	public void playScoresLettersChargesWrongOnesAndHintsOnce() throws Exception
	{
		GameBoard board = play();
		assertEquals("APPLE PIE", board.text);
		// Level 0 starts at 180; a lower value means tick() has run the clock for at least a
		// second, so the timer is running when the wrong guess subtracts 5000 ms from its end
		// time.
		waitFor(() -> board.timeLeft < 180);
		guess("P");
		// APPLE PIE has three Ps at 10 points each.
		assertEquals(30, board.levelScore);
		long left = board.timer.left();
		guess("Z");
		assertTrue(board.wrongLetters['Z' - 'A']);
		// Left before minus left after is the 5 s charge plus whatever time passed between the two
		// reads.
		assertTrue(left - board.timer.left() >= 5000);
		// The second press finds the hint already used, so onKey does nothing and one hint letter
		// remains.
		press(SOFT_LEFT, SOFT_LEFT);
		int shown = 0;
		for(int i = 0; i < 26; i++)
			shown += board.hintLetters[i] ? 1 : 0;
		assertEquals(1, shown);
		solve();
		assertEquals(GameBoard.SOLVED, board.phase);
		assertFalse(board.noMistakeBonus || board.noHintBonus);
		assertEquals(0, board.bonusValue);
	}

	@Test
	public void solvedLevelShowsResultsUnlocksAndLeadsToTheNext() throws Exception
	{
		GameBoard board = play();
		solve();
		assertEquals(GameBoard.SOLVED, board.phase);
		assertTrue(board.levelWon && board.unlocked[1]);
		assertEquals(2 * board.timeLeft, board.timeBonus);
		// A solve with no wrong letter and no hint earns both bonuses, 2 × 50.
		assertEquals(100, board.bonusValue);
		assertEquals(board.levelScore + board.timeBonus + 100, board.bestScores[0]);
		press(SOFT_LEFT);
		assertEquals(7, midlet.state);
		press(SOFT_LEFT);
		assertEquals(2, midlet.state);
		assertEquals(1, board.level);
		assertEquals("BROWN BEAR", board.text);
		// Quit, Yes; the level select starts on level 2 and offers levels 1 and 2 only
		press(SOFT_RIGHT, DOWN, DOWN, FIRE, SOFT_LEFT, FIRE);
		assertEquals(1, midlet.levelIndex);
		press(LEFT);
		assertEquals(0, midlet.levelIndex);
		press(RIGHT, RIGHT);
		assertEquals(1, midlet.levelIndex);
	}

	@Test
	public void timeUpLeadsThroughTheResultsBackToTheMenu() throws Exception
	{
		GameBoard board = play();
		// Takes 1000 s off, more than any level's time, so the next tick finds the clock at zero
		// whether it was running or stopped.
		board.timer.add(-1000);
		waitFor(() -> board.phase == GameBoard.TIME_UP);
		assertTrue(board.roundDone);
		// Running out of time does not unlock the next level.
		assertFalse(board.unlocked[1]);
		press(SOFT_LEFT);
		assertEquals(7, midlet.state);
		press(SOFT_LEFT);
		assertEquals(0, midlet.state);
		assertFalse(midlet.firstItemOptional);
	}

	@Test
	public void optionsResumeRestartFinishAndQuit() throws Exception
	{
		GameBoard board = play();
		guess("A");
		press(SOFT_RIGHT);
		assertEquals(6, midlet.state);
		assertEquals(1, hidden("optionIndex"));
		press(UP);
		// Before a win the options begin at index 1, and UP wraps from there to 3.
		assertEquals(3, hidden("optionIndex"));
		press(DOWN, FIRE);
		assertEquals(2, midlet.state);
		press(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(10, midlet.state);
		press(SOFT_LEFT);
		assertEquals(2, midlet.state);
		// The guessed A and its points are gone after the confirmed restart.
		assertEquals(0, board.levelScore);
		assertFalse(board.foundLetters[0]);
		solve();
		// once won, Finish level is offered above Resume
		press(SOFT_RIGHT, UP);
		assertEquals(0, hidden("optionIndex"));
		press(DOWN, DOWN, DOWN, FIRE, SOFT_LEFT);
		assertEquals(0, midlet.state);
		assertTrue(board.unlocked[1]);
		assertFalse(midlet.firstItemOptional);
	}

	@Test
	public void pausedGameIsSavedAndContinuedAfterARestart() throws Exception
	{
		toMenu(false, "--rms", "file");
		press(FIRE, SOFT_LEFT);
		guess("P");
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		host.pauseApp();
		assertEquals(8, midlet.state);
		host.startApp();
		press(SOFT_LEFT);
		assertEquals(2, midlet.state);
		// The time shown when the game was left; the restarted game must read the same value back.
		int left = midlet.board.timeLeft;

		toMenu(false, "--rms", "file");
		assertTrue(midlet.firstItemOptional);
		press(UP);
		assertEquals(0, hidden("menuIndex"));
		press(FIRE);
		assertEquals(2, midlet.state);
		assertTrue(midlet.board.foundLetters['P' - 'A']);
		assertEquals(30, midlet.board.levelScore);
		assertEquals(left, midlet.board.timeLeft);
	}

	@Test
	public void hardGameHasHalfTimeNoHintAndSavesNothing() throws Exception
	{
		toMenu(false);
		press(DOWN, DOWN, FIRE);
		GameBoard board = midlet.board;
		assertTrue(board.hardMode);
		assertEquals(GameBoard.levelTimes[board.level] / 2, board.timeLeft);
		press(SOFT_LEFT);
		for(int i = 0; i < 26; i++)
			assertFalse(board.hintLetters[i]);
		solve();
		press(SOFT_LEFT, SOFT_LEFT);
		assertEquals(0, midlet.state);
		// Level 0 is unlocked by init anyway; the hard game unlocks and scores no other level.
		for(int i = 1; i < 17; i++)
			assertFalse(board.unlocked[i] || board.bestScores[i] > 0);
		assertFalse(midlet.firstItemOptional);
	}

	@Test
	public void theLastLevelEndsTheGameWithoutUnlockingPastIt() throws Exception
	{
		toMenu(false);
		// Level 16 is the last, so solving it must leave unlocked untouched instead of writing
		// past its 17 entries.
		midlet.board.unlocked[16] = true;
		press(FIRE, RIGHT, LEFT, SOFT_LEFT);
		GameBoard board = midlet.board;
		assertEquals(16, board.level);
		solve();
		assertEquals(GameBoard.SOLVED, board.phase);
		press(SOFT_LEFT, SOFT_LEFT);
		assertEquals(0, midlet.state);
	}
}
