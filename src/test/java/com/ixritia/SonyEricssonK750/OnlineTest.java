/*
 * Drives the game through its online menu in the headless host, while a NetworkLink held by the
 * test plays the other copy over loopback. Each message is a numeric code plus a text payload.
 * send writes one, and receive formats the next one as "code payload", so tests check the game's
 * replies in the order they arrive. In waitingRound the game waits and the peer connects and
 * supplies the names and the puzzle; in findingRound the peer listens and the game connects and
 * sends the puzzle. Each test shares the peer field with the helpers, and it is closed after every
 * test.
 */
package com.ixritia.SonyEricssonK750;

import static com.ixritia.SonyEricssonK750.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/**
 * Online play over loopback: the game in the headless host, and a NetworkLink in the test in the
 * other copy's part.
 */
public class OnlineTest
{
	private NetworkLink peer;

	@After
	public void closePeer()
	{
		// Null when the test never made a peer, as in the cancel test.
		if(peer != null)
			peer.close();
	}

	// Multiplayer, Online, the name AAA, then Find a player or Wait for a player
	private static void goOnline(boolean find) throws Exception
	{
		toMenu(false);
		press(DOWN, FIRE, DOWN, FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals(16, midlet.state);
		if(!find)
			press(DOWN);
		press(FIRE);
	}

	private void send(int code, String text) throws Exception
	{
		// Flushing pushes the payload out, so the game can see it while the test waits on the
		// game's reply.
		peer.openStream(code).write(text.getBytes());
		peer.flush();
	}

	// the peer's next message as "code payload"
	private String receive() throws Exception
	{
		waitFor(peer::hasData);
		DataInputStream in = peer.dataStream();
		// The buffer is sized from available(), so this call takes whatever bytes are buffered at
		// that moment as the message's payload.
		byte[] payload = new byte[in.available()];
		in.readFully(payload);
		String message = peer.dataKind() + " " + new String(payload);
		// Clearing lets the next receive wait for a new message instead of reading this one again.
		peer.clearData();
		return message;
	}

	// the game waits, the peer finds it and starts a round of APPLE PIE
	private GameBoard waitingRound() throws Exception
	{
		goOnline(false);
		assertEquals(17, midlet.state);
		// The peer is created only after the game shows state 17, so connect finds the waiting
		// copy.
		peer = new NetworkLink("YOUR_APP_ID");
		peer.connect();
		assertEquals("1 AAA", receive());
		waitFor(() -> midlet.board.peerJoined);
		send(2, "BBB");
		send(11, "FOOD");
		send(10, "APPLE PIE");
		send(9, "Sweet and baked");
		send(3, "NONE");
		waitFor(() -> midlet.state == 2);
		return midlet.board;
	}

	// the game finds the peer, which joins; Start begins the round
	private GameBoard findingRound() throws Exception
	{
		peer = new NetworkLink("YOUR_APP_ID");
		goOnline(true);
		assertEquals(18, midlet.state);
		// Listening starts only after the game has reached state 18.
		peer.listen();
		waitFor(() -> peer.state() == 3);
		send(1, "BBB");
		assertEquals("2 AAA", receive());
		GameBoard board = midlet.board;
		assertEquals("11 " + board.title, receive());
		assertEquals("10 " + board.text, receive());
		assertEquals("9 " + board.hint, receive());
		waitFor(() -> board.peerJoined);
		assertEquals("BBB", board.entries[1].name);
		press(SOFT_LEFT);
		assertEquals("3 NONE", receive());
		assertEquals(2, midlet.state);
		return board;
	}

	@Test
	public void waitingCopyTakesTheRoundFromTheFinder() throws Exception
	{
		GameBoard board = waitingRound();
		assertEquals("BBB", board.entries[0].name);
		assertEquals("AAA", board.entries[1].name);
		assertEquals(1, board.selected);
		assertEquals("APPLE PIE", board.text);
		assertEquals("Sweet and baked", board.hint);
	}

	@Test
	public void findingCopySendsThePuzzleAndStarts() throws Exception
	{
		assertEquals(0, findingRound().selected);
	}

	@Test
	public void scoresCrossAndTheBeatenBoardEndsTheRoundOnBoth() throws Exception
	{
		GameBoard board = waitingRound();
		// APPLE PIE holds three P's, so the expected "8 30" is ten points for each place.
		guess("P");
		assertEquals("8 30", receive());
		send(12, "40");
		waitFor(() -> board.entries[0].score == 40);
		send(7, "4");
		waitFor(() -> board.phase == GameBoard.BEATEN);
		press(SOFT_LEFT);
		assertEquals("13 NONE", receive());
		assertEquals(7, midlet.state);
		press(SOFT_LEFT);
		waitFor(() -> midlet.state == 0 && midlet.link == null);
		waitFor(() -> peer.state() == 4);
	}

	@Test
	public void completingThePhraseTellsTheOtherItWasBeaten() throws Exception
	{
		GameBoard board = findingRound();
		solve();
		assertEquals(GameBoard.SOLVED, board.phase);
		String message;
		// Completing the phrase can send code-12 score messages first, so the loop skips them
		// until another code arrives.
		do
			message = receive();
		while(message.startsWith("12 "));
		assertEquals("7 4", message);
		send(13, "NONE");
		waitFor(() -> midlet.state == 7);
	}

	@Test
	public void cancelWhileWaitingReturnsToTheMenuAndFreesThePort() throws Exception
	{
		goOnline(false);
		press(SOFT_RIGHT);
		waitFor(() -> midlet.state == 0 && midlet.link == null);
		// Binding the port throws if the game still holds it, so this line proves the port was
		// released.
		new ServerSocket(Integer.parseInt(midlet.getAppProperty("Link-Port"))).close();
	}

	@Test
	public void dropOutEndsTheRoundOnBoth() throws Exception
	{
		waitingRound();
		press(SOFT_RIGHT, DOWN, FIRE, SOFT_LEFT);
		assertEquals("13 NONE", receive());
		assertEquals(7, midlet.state);
	}

	@Test
	public void otherCopyClosingMidRoundBringsTheResults() throws Exception
	{
		waitingRound();
		// Closing the peer without sending any message must still bring the game to state 7 and
		// leave its link in state 4.
		peer.close();
		waitFor(() -> midlet.state == 7);
		assertEquals(4, midlet.link.state());
	}

	@Test
	public void peerWithAnotherAppIdFailsTheLink() throws Exception
	{
		goOnline(false);
		peer = new NetworkLink("ANOTHER_APP");
		peer.connect();
		// A peer with a different app id must leave both links in state 4.
		waitFor(() -> midlet.link.state() == 4 && peer.state() == 4);
		assertEquals(SpriteDrawer.linkFail, midlet.link.stateImage);
		assertFalse(midlet.board.peerJoined);
	}
}
