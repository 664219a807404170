package com.ixritia.SonyEricssonK750;

import static com.ixritia.SonyEricssonK750.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Two to four players on one phone, run in the headless host. */
public class MultiplayerTest
{
	// Multiplayer, Same phone, three players named AAA, BBB and CCC
	private static GameBoard threePlayers() throws Exception
	{
		toMenu(false);
		press(DOWN, FIRE, FIRE, RIGHT);
		assertEquals(3, midlet.playerCount);
		press(FIRE);
		assertEquals(15, midlet.state);
		press(FIRE, FIRE, FIRE, FIRE, RIGHT, FIRE, FIRE, FIRE, FIRE, RIGHT, FIRE, FIRE, FIRE, FIRE);
		assertEquals(14, midlet.state);
		GameBoard board = midlet.board;
		assertEquals("CCC", board.entries[2].name);
		return board;
	}

	// the first letter that is, or is not, in the phrase
	private static String letter(GameBoard board, boolean in)
	{
		for(char c = 'A'; ; c++)
			if((board.text.indexOf(c) >= 0) == in && !board.foundLetters[c - 'A'])
				return String.valueOf(c);
	}

	@Test
	public void lettersInARowScoreMoreAWrongOneEndsTheTurnAndTheWinnerLeads() throws Exception
	{
		GameBoard board = threePlayers();
		press(SOFT_LEFT);
		assertEquals(2, midlet.state);
		assertEquals(0, board.selected);
		String first = letter(board, true);
		guess(first);
		String second = letter(board, true);
		guess(second);
		int places = board.text.length() - board.text.replace(first, "").length();
		int more = board.text.length() - board.text.replace(second, "").length();
		assertEquals(10 * places + 20 * more, board.entries[0].score);
		guess(letter(board, false));
		assertEquals(10, midlet.state);
		press(SOFT_LEFT);
		assertEquals(14, midlet.state);
		assertEquals(1, board.selected);
		press(SOFT_LEFT);
		solve();
		assertEquals(7, midlet.state);
		assertTrue(board.roundDone);
		assertEquals("BBB", board.entries[0].name);
		assertTrue(board.entries[0].score >= board.entries[1].score && board.entries[1].score >= board.entries[2].score);
		press(SOFT_LEFT);
		assertEquals(0, midlet.state);
	}

	@Test
	public void turnsSkipWhoDroppedOutAndPassWhenTheTimeRunsOut() throws Exception
	{
		GameBoard board = threePlayers();
		// AAA drops out
		press(SOFT_LEFT, SOFT_RIGHT, DOWN, FIRE, SOFT_LEFT);
		assertFalse(board.inGame[0]);
		assertEquals(1, board.selected);
		// BBB's time runs out; back on the board its left soft key passes the turn
		press(SOFT_LEFT);
		board.timer.add(-100);
		waitFor(() -> midlet.state == 10);
		press(SOFT_RIGHT);
		assertEquals(GameBoard.TURN_OVER, board.phase);
		press(SOFT_LEFT);
		assertEquals(2, board.selected);
		// CCC's wrong letter skips AAA
		press(SOFT_LEFT);
		guess(letter(board, false));
		press(SOFT_LEFT);
		assertEquals(1, board.selected);
		// End game
		press(SOFT_LEFT, SOFT_RIGHT, DOWN, DOWN, FIRE, SOFT_LEFT);
		assertEquals(7, midlet.state);
	}
}
