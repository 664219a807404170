/*
 * Runs a menu-driven puzzle game as a MIDlet. A full-screen canvas passes key events, under a
 * shared input lock, into handleGameAction and handleKeyEvent. These change an integer screen
 * state through setState and drive a GameBoard. A separate game thread loads resources and shows
 * two timed intro images. It then loops: it closes the network link when a close was requested,
 * calls update for network responses and board ticks, and flushes a repaint that renders the
 * current state into a 176x220 back buffer that paint copies to the screen. pauseApp and
 * hideNotify set paused and switch to the pause state; showNotify and startApp clear it and wake
 * the thread through pauseLock. Online play goes through a NetworkLink: incoming data becomes
 * numbered commands in onNetworkCommand, and outgoing commands go through sendCommand.
 */
package com.ixritia.SonyEricssonK750;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The instance is itself the body of gameThread. The loop in run ends as soon as gameThread no
 * longer refers to the thread running it.
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{
	/**
	 * Filled in loadResources from the MIDlet-Version application property and appended to the
	 * last line of the about text.
	 */
	String appVersion = "";
	/**
	 * Static handle to the most recently constructed midlet, assigned in the constructor.
	 */
	public static GameMidlet instance = null;
	/**
	 * Created in the GameCanvas constructor and held only around serviceRepaints in flush.
	 */
	private Object repaintLock;
	/**
	 * Serialises key handlers, update, suspendGame and restartMusic, so state changes made on the
	 * event thread and on the game thread do not interleave.
	 */
	private Object inputLock;
	/**
	 * The game thread waits on this while paused; showNotify notifies it to resume the loop.
	 */
	private Object pauseLock = new Object();
	/**
	 * Set by pauseApp and hideNotify, cleared by showNotify and startApp; run checks it before
	 * each frame.
	 */
	private boolean paused;
	/**
	 * Target milliseconds per loop pass. setState uses 108 on menu screens and 54 in state 2, so
	 * play runs at roughly twice the menu frame rate.
	 */
	int frameDelay = 108;
	/**
	 * Created on the first showNotify. paint draws nothing until backGraphics is set, so repaints
	 * before that are harmless.
	 */
	private Image backBuffer;
	private Graphics backGraphics;
	
	/**
	 * Raw key codes assigned in the constructor and compared against the key codes the canvas
	 * receives.
	 */
	public static int softKeyLeft;
	public static int softKeyRight; 

	/**
	 * Event type tags passed into the handlers. keyRepeated reuses pressEvent, so a held key acts
	 * like repeated presses.
	 */
	public static int pressEvent = 0;
	public static int releaseEvent = 2;
	/**
	 * 0 shows introA; run sets it to 1 after loading so state 11 shows introB.
	 */
	int introStage = 0;
	/**
	 * Minimum time in milliseconds that the first intro image stays up, counting the time spent
	 * loading resources.
	 */
	public static int splashDelay = 3000;
	/**
	 * How long the second intro image is shown before the welcome screen.
	 */
	public static int menuDelay = 4000;
		
	private GameCanvas canvas;
	 
	/**
	 * Null until the first showNotify. destroyApp sets it back to null, which ends the loop in
	 * run.
	 */
	private Thread gameThread; 

	//Texts
	int aboutScroll = 0;
	/**
	 * aboutScroll and helpScroll are pixel offsets into these line arrays. renderAboutList and
	 * renderHelpList split them into whole lines plus a pixel remainder.
	 */
	String[] aboutTexts = null;
	int helpScroll = 0;
	String[] helpTexts = null;
	//Screens
	int state = 0;
	/**
	 * The state that was current when the pause screen (state 8) was entered. The left soft key on
	 * that screen returns to it.
	 */
	int previousState;
	/**
	 * In state 12 subSelection mirrors selection. It then tells states 13 and 15 whether the local
	 * (0) or online (1) path was chosen.
	 */
	int subSelection = 0;
	/**
	 * Cursor row on the two-entry choice screens 12 and 16.
	 */
	int selection = 0;
	//Game Logic
	int playerCount = 2;
	//Animations
	long animStart = 0; 
	/**
	 * Blink period for the on-screen arrows and cursors. The render methods show them during the
	 * second half of each period and restart animStart once a full period has passed.
	 */
	static long animPeriod = 1000;
	//Menus
	private int[] menuItems = ResourceLoader.mainMenu;
	/**
	 * Set from board.checkSavedGame on entering state 0. When false, menu item 0 is neither drawn
	 * nor reachable by the cursor.
	 */
	boolean firstItemOptional = false;
	/**
	 * Index into menuItems. It restarts at 1 on every return to the main menu.
	 */
	private int menuIndex = 1;
	/**
	 * This is the ResourceLoader array itself, not a copy, so goBack writing index 3 changes that
	 * shared array.
	 */
	private int[] optionItems = ResourceLoader.levelOptions;
	private int optionIndex = 0;
	/**
	 * When true, item 0 of optionItems (finish) is shown and selectable, and the options screen
	 * uses a tighter vertical spacing.
	 */
	boolean finishOffered = false;
	private int[] multiplayerItems = ResourceLoader.multiplayerOptions; 		
	/**
	 * The last two entries are the left and right soft key labels; the rest are text lines.
	 * messageMode picks how handleSoftKey reacts.
	 */
	int[] messageLines;
	int messageMode;
	//Game Board
	GameBoard board = null;
	/**
	 * Level chosen on the level select screen, from 0 to 16, shown to the player as one higher.
	 */
	int levelIndex = 0;
	
	//Name entry
	String[] letters = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","-"," "," "," "};
	/**
	 * Index into letters for the name entry grid. Navigation keeps it between 0 and 26, so entries
	 * past 26 are drawn but never selected.
	 */
	int cursorPos = 0;
	/**
	 * Name being entered, at most three characters long.
	 */
	String typed = "";
	/**
	 * shakeX and shakeY offset the highlighted cell after a move, and shakeVX and shakeVY pull it
	 * back. renderKeyboard decays them every frame.
	 */
	int shakeX = 0;
	int shakeY = 0;
	int shakeVX = 0;
	int shakeVY = 0;
	/**
	 * Chosen on the welcome screen and toggled on the sound screen; when on, the sound screen
	 * starts the music.
	 */
	boolean soundOn = false;
	//Sound
	MusicPlayer music = null;
	//Online
	NetworkLink link = null;
	/**
	 * Cleared only by setState for states 17 and 18, and set again by setState for every other
	 * state. suspendGame uses it to skip showing the pause screen.
	 */
	boolean pauseEnabled = true;
	/**
	 * Set when listening for a peer. handleLinkResponse polls the link state until it reaches 3 or
	 * 4.
	 */
	boolean pendingSubmit = false;
	/**
	 * Requested from key handlers and network commands, and carried out on the game thread by
	 * processPending before the next update.
	 */
	boolean pendingClose = false;

	/**
	 * GameCanvas is built here, and its constructor already calls setState(11) and creates both
	 * locks. So everything startApp and showNotify need exists before the first lifecycle call.
	 */
	public GameMidlet()
	{
		instance = this;
		softKeyLeft = -6;
		softKeyRight = -7;
				
		// assign event handlers
		canvas = new GameCanvas();
	}

	// full screen canvas that forwards input to the midlet and shows the back buffer
	private final class GameCanvas extends Canvas
	{
		/**
		 * Locks are created before SpriteDrawer.prepare and setState. introStage 0 with state 11
		 * makes introA the first image shown.
		 */
		GameCanvas()
		{
			setFullScreenMode(true);
			repaintLock = new Object();
			inputLock = new Object();
			SpriteDrawer.prepare();
			introStage = 0;
			setState(11); 
		}

		/**
		 * The first call allocates the buffer and starts the game thread, then returns; paused is
		 * still false at that point. Later calls resume after a hide.
		 */
		public final void showNotify()
		{
			if (gameThread == null)
			{
				// lets allocate a buffer!
				backBuffer = Image.createImage(176,220);
				backGraphics = backBuffer.getGraphics();
				backGraphics.setFont(SpriteDrawer.fontSmall);
				startThread();
				return;
			}

			// Clearing paused before notifying lets the woken thread see false when it rechecks
			// under pauseLock, so it does not wait again.
			paused = false;
			synchronized (inputLock)
			{
				// restartMusic reads state and previousState, so it takes inputLock like every
				// other state access.
				restartMusic();
			}
			try
			{
				synchronized (pauseLock)
				{
					pauseLock.notifyAll();
				}
			}
			catch (Exception ex)
			{
				// ignore
			}
		}
		public final void keyPressed(int keyCode)
		{
			// Raw key codes go through handleGameAction, which sends soft keys on to
			// handleKeyEvent and maps the rest to game actions.
			synchronized (inputLock)
			{
				handleGameAction(pressEvent,keyCode );
			}
		}
		public final void keyReleased(int keyCode)
		{
			synchronized (inputLock)
			{
				handleGameAction(releaseEvent,keyCode);
			}
		}
		public final void keyRepeated(int keyCode)
		{
			// Repeats are only honoured on the help (3) and about (4) screens, so holding up or
			// down keeps scrolling there; everywhere else a held key acts once.
			if(state != 3 && state != 4)
				return;
			synchronized (inputLock)
			{
				handleGameAction(pressEvent,keyCode );
			}
		}
		/**
		 * repaint only queues a paint. serviceRepaints then blocks until paint has run, so the
		 * frame time measured in run includes drawing.
		 */
		public final void flush()
		{
			repaint();
			synchronized (repaintLock)
			{
				serviceRepaints();
			}
		}
		/**
		 * The whole frame is rendered into the back buffer inside paint, and the buffer is then
		 * copied at the top-left corner (anchor 20 is TOP|LEFT).
		 */
		public final void paint(Graphics g)
		{
			synchronized (g)
			{
				if ( backGraphics != null)
				{
					renderState();
					g.drawImage( backBuffer, 0, 0, 20);
				}
			}
		}
		protected final void hideNotify()
		{
			// paused is set before suspendGame, so the game thread stops at its next check even
			// while the pause screen is being set up.
			paused = true;
			synchronized (inputLock)
			{
				suspendGame();
			}
			super.hideNotify();
		}
	}
	
	public final void startApp()
	{
		Display display = Display.getDisplay(this);
		// Setting the canvas that is already current would hide it again in the host, so a
		// resume after pauseApp wakes the game as showNotify does.
		if(display.getCurrent() == canvas)
			canvas.showNotify();
		else
			display.setCurrent( canvas );
		// Covers both branches above, so the game loop runs again after a resume.
		paused = false;
	}
	
	private void startThread()
	{
		// The midlet's own run method is the thread body.
		gameThread = new Thread( this );
		gameThread.start();
	}
	
	public final void pauseApp()
	{
		// Same steps as hideNotify: stop the loop, then switch to the pause screen under
		// inputLock.
		paused = true;
		synchronized (inputLock)
		{
			suspendGame();
		}
	}
	
	public final void destroyApp(boolean unconditional)
	{
		// Clearing gameThread makes the loop in run exit at its next check. The empty synchronized
		// block waits until any handler holding inputLock has returned.
		gameThread = null;
		synchronized (inputLock)
		{
		}
		if (board != null)
		{
			// Board resources are released before the midlet reports itself destroyed.
			board.release();
		}
		System.gc();
		notifyDestroyed();
	}
	
	// implement runnable
	public final void run()
	{
		// cache the current thread
		Thread current = Thread.currentThread();
		// Any exception from loading or the loop is printed and ends the thread. An
		// InterruptedException, which pauseLock.wait can throw, ends it silently.
		try
		{
			// load the resources and cache the start time
			long startTime = System.currentTimeMillis();
			loadResources();
			// For example, if loading takes 1200 ms, remaining is 3000 - 1200 = 1800 ms of extra
			// splash time. If loading takes longer than splashDelay, there is no extra wait.
			long remaining = splashDelay - (System.currentTimeMillis() - startTime);
			// check splash delay
			if (remaining > 0)
			{
				try
				{
					Thread.sleep( remaining );
				}
				catch (InterruptedException ex)
				{}
			}
			// The intro cache is cleared before introB is loaded, and introStage 1 makes state 11
			// draw introB on the next flush.
			SpriteDrawer.clearCache();
			// start intro animation
			SpriteDrawer.loadImage(SpriteDrawer.introB);
			introStage = 1;
		
			// check menu delay
			startTime = System.currentTimeMillis();
			// Shows introB right away; the following sleep subtracts the time this flush took from
			// menuDelay.
			canvas.flush();
			try
			{
				Thread.sleep( menuDelay - (System.currentTimeMillis() - startTime) );
			} catch (InterruptedException ex){}
			
			// The intro ends on the welcome screen, state 19. Its soft keys choose soundOn and
			// lead to the main menu.
			setState( 19 );
			while (current == gameThread)
			{
				// The thread blocks here until showNotify notifies pauseLock. paused is read again
				// under the lock, so a showNotify between the two checks is not missed.
				if (paused)
				{
					synchronized (pauseLock)
					{
						if (paused)
							pauseLock.wait();
						continue;
					}
				}
				// Each pass handles pending closes, then updates under inputLock, then draws.
				// Network state is therefore settled before the frame is rendered.
				startTime = System.currentTimeMillis();
				processPending();
				synchronized (inputLock)
				{
					update();
				}
				canvas.flush();
				long elapsed = System.currentTimeMillis() - startTime;
				// Pads short frames to frameDelay. For example, with frameDelay 54 and a pass of
				// 20 ms, the thread sleeps 34 ms. A pass of 54 ms or more gets no sleep.
				if (elapsed < frameDelay)
				{
					try
					{
						Thread.sleep( frameDelay - elapsed );
					} catch (InterruptedException ex) {}
				}
			}
			// the thread was stopped, shut down
			exit();
			return;
		}
		catch (InterruptedException ex)
		{
			// Interrupts reaching this point, such as one during the pause wait, end the thread
			// without shutting down the midlet.
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}
	
	public final void exit()
	{
		destroyApp( false );  
	}
	
	protected final void update()
	{		
		// Network responses are handled on every pass, but the board only ticks in state 2, so
		// menus and pause screens freeze game time.
		handleLinkResponse();
		if(state == 2 && board != null)		
			board.tick();
	}
	
	/**
	 * pendingClose is a one-shot request; clearing it before closeLink keeps the close from
	 * repeating.
	 */
	final void processPending()
	{
		if(pendingClose)
		{
			pendingClose = false;
			closeLink();
		}
	}
	
	final void handleLinkResponse()
	{
		// Without a link there is nothing to poll. The board is expected to exist whenever a link
		// does.
		if(link == null)
			return;
		// Once a peer has joined, any link state other than 3 counts as a lost connection. The
		// round is finished once, because peerJoined is cleared first.
		if(board.peerJoined && link.state() != 3)
		{
			board.peerJoined = false;
			board.finishRound(false);
			return;
		}
		// While waiting as listener, state 3 means the peer arrived: it is handled as command 0,
		// which sends this player's name. State 4 only ends the wait.
		if(pendingSubmit)
			if(link.state() == 3 || link.state() == 4)
			{
				pendingSubmit = false;
				if(link.state() == 3)
					onNetworkCommand(0,"NONE");
				return;
			}
		if(!link.hasData())
			return;
		// All bytes available at that moment become one payload, read before clearData. The
		// command code comes from link.dataKind.
		DataInputStream stream = link.dataStream();
		int code = link.dataKind();		
		byte[] payload = null;
		try
		{
			int available = stream.available();
			payload = new byte[available];
			stream.read(payload, 0, available);
		}
		catch(Exception e){}
		link.clearData();
		// Payloads that are empty or failed to read are dropped, so each command needs at least
		// one byte of text, hence the "NONE" argument sent with commands that carry no data.
		if(payload != null && payload.length > 0)
			onNetworkCommand(code,new String(payload));
	}
	
	final void showMessageLines(int[] lines,int mode)
	{
		// A copy is kept, so the caller's array can be reused or changed without affecting the
		// shown message.
		messageLines = new int[lines.length];
		System.arraycopy(lines,0, messageLines,0,lines.length);
		messageMode = mode;
		setState(10);
	}
	
	/**
	 * Item 0 of the options list is hidden unless finishOffered is set, so the cursor starts on item
	 * 1.
	 */
	final void goBack()
	{
		// The board is paused only if play was running. Calls from message screens find it already
		// paused.
		if(state == 2)
			board.pause();
		setState(6);
		if(board.mode == 0)
		{
			// Slot 3 of the shared optionItems array gets a different glyph for hard mode. It is
			// rewritten on each call, so switching modes shows the matching label.
			if(board.hardMode)
				optionItems[3] = 44;
			else
				optionItems[3] = 42;
			// finishOffered follows whether the level was won, which decides whether item 0
			// (finish) appears on the options screen.
			finishOffered = board.levelWon;
			optionIndex = 1;
		}
	}
	
	protected final void loadResources()
	{
		// All three text files are read before SpriteDrawer.loadAll. The about text must have at
		// least one line for the version to be appended.
		aboutTexts = (String[])ResourceLoader.loadResource("/a.txt",0);
		helpTexts = (String[])ResourceLoader.loadResource("/h.txt",0);
		ResourceLoader.strings = (String[])ResourceLoader.loadResource( "/strings.txt",0 );			
		SpriteDrawer.loadAll();
		appVersion = getAppProperty("MIDlet-Version");
		aboutTexts[aboutTexts.length-1] = new StringBuffer().append(aboutTexts[aboutTexts.length-1]).append(appVersion).toString();
		resetFlags();
		// The music player is created last. Until then setState and suspendGame skip all music
		// calls because music is null.
		music = new MusicPlayer(this);
	}
	
	/**
	 * Pausing is disabled in states 17 and 18. There, and when already paused, the call only
	 * enables it again and shows no pause screen, so the next suspend will pause.
	 */
	protected final void suspendGame()
	{ 
		// A second suspend while already on the pause screen changes nothing except pauseEnabled.
		if(state == 8 || !pauseEnabled)
		{
			pauseEnabled = true;
			return;
		}
		// Music is stopped before setState(8) records previousState; restartMusic later restarts
		// it based on that saved state.
		if(music != null)
			music.stop();
		setState(8);
		// previousState has just been set by setState(8), so this pauses the board only when play
		// was interrupted.
		if(board != null && previousState == 2)
			board.pause();
	}
	
	protected final void restartMusic()
	{
		// the music that suspendGame stopped on the menu or the sound screen plays again
		if(music != null && state == 8 && (previousState == 0 || previousState == 5))
			music.play(0, true);
	}
	
	final void setState(int newState)
	{
		// Leaving the main menu stops the music, except when going to the sound screen (5). Case 0
		// does not restart it when coming back from 5, so the tune plays on between those two
		// screens.
		if(music != null && state == 0 && newState != 5)
			music.stop();
			// Reset for every state; only cases 17 and 18 clear it again below.
			pauseEnabled = true;
			switch(newState)
			{
				case 0:
					if(state != 5 && music != null)
						music.play(0, true);
					// Sprites are released before the board is first created and before
					// checkSavedGame runs.
					SpriteDrawer.releaseSprites();
					if(board == null)
						createBoard();
					// The board is created on first entry to the main menu. checkSavedGame decides
					// whether menu item 0 is shown.
					firstItemOptional = board.checkSavedGame(true);
					// Menus run at the slower frame rate, and the cursor restarts on item 1 even
					// when item 0 is shown.
					frameDelay = 108;
					menuIndex = 1;
					break;
	
				case 1:	
					SpriteDrawer.loadImage(SpriteDrawer.menuPanel);
					break;

				case 2:
					// Loads the board graphics for the current mode. The frame image is loaded as
					// well once the board timer is done.
					SpriteDrawer.loadBoardImage(board.mode);
					if(board.timer.isDone())
						SpriteDrawer.loadImage(SpriteDrawer.frame);
					// Play runs at the faster frame rate, 54 ms per pass.
					frameDelay = 54;
					break;
	
				case 5:
					SpriteDrawer.loadImage(SpriteDrawer.frame);
					break;

				case 6:
					SpriteDrawer.releaseSprites();
					// In mode 0 item 0 is hidden unless finishOffered, so the cursor starts on
					// item 1. The multiplayer list has no hidden item and starts on 0.
					if(board.mode == 0)
						optionIndex = 1;
					else if(board.mode == 1 || board.mode == 2)
						optionIndex = 0;
					frameDelay = 108;
					break;

				case 7:
					SpriteDrawer.releaseSprites();
					// Only mode 0 uses the stats panel image; the multiplayer stats screen draws a
					// plain panel.
					if(board.mode == 0)
						SpriteDrawer.loadImage(SpriteDrawer.panelImage);
					frameDelay = 108;
					break;

				case 8:
					//do not attempt to go to pause screen if application is already paused
					if(state == 8)
						return;
					// previousState is only written here, after the early return, so a repeated
					// pause request cannot overwrite the state to resume with the pause state
					// itself.
					previousState = state;
					SpriteDrawer.releaseSprites();
					SpriteDrawer.loadImage(SpriteDrawer.frame);
					frameDelay = 108;
					break;
	
				case 10:					
					SpriteDrawer.releaseSprites();
					SpriteDrawer.loadImage(SpriteDrawer.frame);
					break;

				case 11:
					// The intro uses its own cache, cleared before either image is loaded. An
					// introStage above 1 loads nothing.
					SpriteDrawer.clearCache();
					if(introStage == 0)
					{
						SpriteDrawer.loadImage(SpriteDrawer.introA);
						break;
					}
					if(introStage == 1)
						SpriteDrawer.loadImage(SpriteDrawer.introB);
					break;

				case 12:
					SpriteDrawer.loadImage(SpriteDrawer.frame);
					// The mode select screen always starts with its first entry selected.
					subSelection = 0;
					selection = 0;
					break;
					
				case 13:
					SpriteDrawer.loadImage(SpriteDrawer.frame);
					// The player count screen always starts at two players.
					playerCount = 2;
					break;

				case 14:
					SpriteDrawer.releaseSprites();
					break;
					
				case 15:
					SpriteDrawer.loadImage(SpriteDrawer.frame);
					break;
					
				case 16:
					// The online select screen always starts on its first entry.
					selection = 0;
					break;
					
				case 17:
					// pauseEnabled is only read by suspendGame, so these two network screens are not
					// replaced by the pause screen.
					pauseEnabled = false;
					break;
				
				case 18:
					pauseEnabled = false;
					break;
				
				case 19:
					SpriteDrawer.releaseSprites();
					break;
			}
			// state changes only after the case has run, so each case can still read the previous
			// state, as cases 0, 8 and the music check at the top do.
			state = newState;
	}
	 
	/**
	 * messageMode is the mode given to showMessageLines. Only presses are handled, and each mode
	 * gives the two soft keys their own meaning.
	 */
	final void handleSoftKey(int type,int keyCode)
	{
		
		switch(messageMode){
//Quit
			case 0: 
				{
					// Mode 0, the quit prompt: left ends the midlet, right returns to the main
					// menu.
					if(type == pressEvent)
					{
						if(keyCode == softKeyLeft)
						{
							exit();
							return;
						}
						else if(keyCode == softKeyRight)
						{
							setState(0);
							return;
						}
					}
				}
				break;
//Restart the level
			case 1: 
			{

					if(type == pressEvent)
					{
						if(keyCode == softKeyLeft)
						{
							// The state becomes 2 before startLevel, so the board graphics are
							// loaded when the level restarts. finishOffered is cleared for the new
							// attempt.
							setState(2);
							finishOffered = false;
							board.startLevel(board.level,true);
							board.refresh();
							return;
						}
						else if(keyCode == softKeyRight)
						{
							goBack();
							return;
						}
					}	
			}
			break;
			case 2: 
			{
				if(type == pressEvent)
				{
					if(keyCode == softKeyLeft)
					{
						// In mode 2 dropping out finishes the round. Otherwise the selected player
						// is marked out of the game.
						if(board.mode == 2)
						{
							board.finishRound(true);
							return;
						}
						board.inGame[board.selected] = false;
						// For example, with three players one dropping out leaves two, so play
						// moves to the next turn. With two players it leaves one, and the round
						// ends with the results.
						if(board.countLeft() < 2)
						{
							board.roundDone = true;
							board.showResults();
							return;
						}
						board.refresh();
						board.nextTurn();
						return;
					}
					else if(keyCode == softKeyRight)
					{
						goBack();
						return;
					}	
				}
			}
				break;
			case 3:
				if(type == pressEvent)
				{
					if(keyCode == softKeyLeft)
					{
						// Mode 3: left moves on to the next turn, right returns to play.
						board.nextTurn();
						return;
					}
					else if(keyCode == softKeyRight)
					{
						setState(2);
						return;
					}
				}
				break;
//next round code
			case 4: 
			{

				if(type == pressEvent)
				{
					if(keyCode == softKeyLeft)
					{
						// Mode 4, ending the round: mode 2 finishes it as after a drop-out, and
						// other modes mark the round done and show the results.
						if(board.mode == 2)
						{
							board.finishRound(true);
							return;
						}
						board.roundDone = true;
						board.showResults();
						return;
					}
					else if(keyCode == softKeyRight)
					{
						goBack();
						return;
					}
				}	
			}
			break;
			case 5:
			{
				if(type == pressEvent)
				{
					if(keyCode == softKeyLeft)
					{
						// Mode 5, leaving the level: the level number is advanced only when finish
						// was offered or the no-hint bonus was earned. The board is then cleared
						// and the main menu shown.
						if(finishOffered || board.noHintBonus)
							board.startLevel(++board.level,false);
						board.clearAll();
						finishOffered = false;
						setState(0);
						return;
					}
					else if(keyCode == softKeyRight)
						goBack();
				}
			}
			break;
		}
	}
	
	final void handleKeyEvent(int eventType,int keyCode)
	{
		// In play, soft keys go straight to the board, with the fixed value -5000 passed in place
		// of a mapped game action.
		if(state == 2)	//Process when in game
		{
			board.onKey(keyCode,-5000,eventType);
			return;
		}
		else if(state == 3)
		{
			// On the help and about screens only a right soft key press gets through, and it falls
			// through to the common return to the main menu.
			if(eventType != pressEvent || keyCode != softKeyRight)
				return;
		}
		else if(state == 10)
		{
			// Message screens hand soft keys to handleSoftKey according to messageMode.
			handleSoftKey(eventType,keyCode);
			return;
		}	
		else if(state == 0)
		{
			if (eventType == pressEvent)
			{
				if(keyCode == softKeyLeft)
				{
					// The left soft key on the main menu acts like pressing 5, which
					// handleGameAction maps to FIRE on the current item.
					handleGameAction(pressEvent, Canvas.KEY_NUM5);
					return;
				}
				else if(keyCode == softKeyRight)
				{  
					showMessageLines(ResourceLoader.quitPrompt,0);
					return;
				}
			}
			return;
		}
		else if(state == 1)
		{
			if(eventType != pressEvent)
				return;
			if(keyCode == softKeyLeft)
			{
				// Left starts mode 0 at the chosen level. mode is set before setState(2) because
				// setState loads graphics for board.mode.
				board.mode = 0;
				setState(2);
				board.hardMode = false;
				board.setMode(levelIndex, true, 0);
				return;
			}
			if(keyCode != softKeyRight)
				return;
		}
	 	else if(state == 4)
		{
	 		if(eventType != pressEvent || keyCode != softKeyRight)
				return;
		}
		else if(state == 5)
		{
			if(eventType != pressEvent)
				return;
			// On the sound screen the left soft key acts like key 4 (LEFT), which toggles sound.
			// Only the right key goes on to the main menu.
			if(keyCode == softKeyLeft)
				handleGameAction(pressEvent, Canvas.KEY_NUM4);
			if(keyCode != softKeyRight)
				return;
		}
		else if(state == 6)
		{
			// On the options screen left acts as FIRE. The right key is ignored here, so only the
			// menu items lead away from this screen.
			if(eventType == pressEvent && keyCode == softKeyLeft)
				handleGameAction(pressEvent, Canvas.KEY_NUM5);
			return;
		}
		else if(state == 7)
		{
			if(eventType != pressEvent || keyCode != softKeyLeft)
				return;
			if(board.mode == 0)
			{
				// After a normal mode 0 level below 16, left starts the next one. For example, at
				// level 15 it starts 16. At 16, in hard mode or once the round is done, the board
				// is cleared and the menu shown.
				if(board.level < 16 && !board.hardMode && !board.roundDone)
				{
					setState(2);
					board.startLevel(++board.level,true);
					board.refresh();
					return;
				}
				board.roundDone = true;
				board.clearAll();
			}
			else
			{
				if(board.mode != 1 && board.mode != 2)
					return;
				// Multiplayer stats close the link on the game thread and return to the main menu
				// through the common path below.
				pendingClose = true;
			}
		}
		else if(state == 8)
		{
				if(eventType == pressEvent && keyCode == softKeyLeft)
				{
					// Progress is saved only when resuming play and the board reports it is not
					// busy.
					if(previousState == 2 && !board.isBusy())
						board.saveProgress();
					
					// Resumes the saved state. Only a resumed game needs a board refresh; any
					// other state just returns.
					setState(previousState);
					if(state == 2)
					{
						board.refresh();
						return;
					}
				}
				return;
		}	
		else if(state == 12)
		{
			if(eventType != pressEvent)
				return;
			if(keyCode == softKeyLeft)
			{
				handleGameAction(pressEvent, Canvas.KEY_NUM5);
				return;
			}
			if(keyCode != softKeyRight)
				return;
		}
		else if(state == 13)
		{
			if(eventType == pressEvent)
			{
				if(keyCode == softKeyLeft)
				{
					handleGameAction(pressEvent, Canvas.KEY_NUM5);
					return;
				}
				else if(keyCode == softKeyRight)
				{
					// The right soft key here goes back to mode select, not to the main menu.
					setState(12);
					return;
				}
			}
			return;
		}
		else if(state == 14)
		{
			if(eventType == pressEvent && keyCode == softKeyLeft)
			{
				// The next player screen resets the streak before play resumes.
				board.streak = 0;
				setState(2);
			}
			return;
		}
		else if(state == 15)
		{ 
			if(eventType != pressEvent)
				return;
			if(keyCode == softKeyLeft)
			{
				// With fewer than three letters, left types the letter under the cursor, the same
				// as FIRE.
				if(typed.length() < 3)
				{
					handleGameAction(pressEvent, Canvas.KEY_NUM5);
					return;
				}
				if(subSelection == 0)
				{
					board.entries[board.selected].name = typed;
					// In the local mode each of the playerCount players enters a name in turn. After the
					// last one the entries are finished and the name screen follows.
					if(board.selected == playerCount-1)
					{
						board.finishEntry(false);
						board.selected = 0;
						setState(14);
						return;
					}
					board.selected++;
					// The next player's existing name becomes the text to edit.
					typed = board.entries[board.selected].name;
					return;
				}
				if(subSelection == 1)
				{
					// The online path continues to the choice between the two connection
					// directions.
					setState(16);
					return;
				}
				return;
			}
			if(keyCode != softKeyRight)
				return;
		}
		else if(state == 16)
		{
			if(eventType != pressEvent)
				return;
			if(keyCode == softKeyLeft)
			{
				handleGameAction(pressEvent, Canvas.KEY_NUM5);
				return;
			}
			if(keyCode != softKeyRight)
				return;
		}
		else if(state == 17)
		{
			if(eventType != pressEvent)
				return;
			// While waiting for a peer the left key does nothing; right cancels, closes the link
			// and returns to the main menu.
			if(keyCode == softKeyLeft)
				return;
			if(keyCode != softKeyRight)
				return;
			pendingClose = true;
		}
		else if(state == 18)
		{
			if(eventType != pressEvent)
				return;
			// Starting is allowed only after a peer has joined; setState(2) comes before
			// sendStart, which sets state 2 again.
			if(keyCode == softKeyLeft && board.peerJoined)
			{
				setState(2);
				sendStart();
				return;
			}
			if(keyCode != softKeyRight)
				return;
			// The peer is sent command 14 before the local close, so it can leave its own session
			// as well.
			sendCommand(14,"NONE");
			pendingClose = true;
		}
		else
		{
			// On the first menu after the intro, the left soft key sets soundOn and any other key
			// clears it.
			if(state != 19 || eventType != pressEvent)
				return;
			// A left press turns sound on; any other key turns it off.
			if(keyCode == softKeyLeft)
				soundOn = true;
			else
				soundOn = false;
		}

		//common handling
		setState(0); //restore focus to first menu
	}
	
	protected final void handleGameAction(int eventType,int keyCode)
	{
		
		// During the intro every key is ignored, including soft keys.
		if(state == 11)
		{
			return;
		}
		
		// Both soft keys go to handleKeyEvent, which may call back here with a number key to reuse
		// its handling.
		if(keyCode == softKeyLeft || keyCode == softKeyRight)
		{
			handleKeyEvent(eventType,keyCode);
			return;
		}
		
		int gameAction;
	
		// number keys map to directions and fire
		switch(keyCode)
		{
			// Keys 2, 4, 5, 6 and 8 map to directions and fire regardless of the handset's own
			// mapping. Other keys use the canvas game action.
			case Canvas.KEY_NUM2:
				gameAction = Canvas.UP;
				break;
				
			case Canvas.KEY_NUM4:
				gameAction = Canvas.LEFT;
				break;
				
			case Canvas.KEY_NUM5:
				gameAction = Canvas.FIRE;
				break;
				
			case Canvas.KEY_NUM6:
				gameAction = Canvas.RIGHT;
				break;
				
			case Canvas.KEY_NUM8:
				gameAction = Canvas.DOWN;
				break;
				
			default:
				gameAction = canvas.getGameAction(keyCode);
				break;
		}
		
		if(state == 0)
		{
			if(eventType == pressEvent)
			{ 		
				switch(gameAction)
				{
					// For example, with items 1 to 6 shown, UP from 1 gives 0, which is below the
					// first shown item, so the cursor wraps to the last item. The slide offset
					// flips from -14 to 14 so the cursor slides in from below.
					case Canvas.UP:
						menuIndex--; 
						board.slideOffset = -14;
						board.slideSpeed = GameBoard.slideStep;
						if(menuIndex < (firstItemOptional ? 0 : 1))
						{
							menuIndex = menuItems.length -1;	
							board.slideOffset *= -1;
							return;
						}
						break;
					case Canvas.DOWN:
						menuIndex++;
						board.slideOffset = 14;
						board.slideSpeed = GameBoard.slideStep;
						// DOWN past the last item wraps to the first shown item, with the slide
						// offset flipped to -14.
						if(menuIndex == menuItems.length)
						{
							menuIndex = firstItemOptional ? 0 : 1;
							board.slideOffset *= -1;
							return;
						}
						break;
					case Canvas.FIRE:
					{
						switch(menuIndex)
						{
							case 0:
								board.hardMode = false;
								board.setMode(0,false,0);						
								setState(2);
								return;
							case 1:
							{	levelIndex = 0;		 
								board.mode = 0;
								// levelIndex ends on the highest unlocked level from 0 to 16. For
								// example, with levels 0 to 4 unlocked it is 4.
								for(int level = 0;level <= 16 ; level++)
									if(board.unlocked[level])
										levelIndex = level;
								setState(1);
							}								
								return;
							case 2:
								setState(12);
								return;
							case 3:
								// Menu item 3 starts hard mode from level 0; item 0 starts mode 0
								// the same way without hard mode.
								board.hardMode = true;
								board.setMode(0,true,0);
								setState(2);
								return;						
							case 4:
								setState(5);
								return;						
							case 5:
								helpScroll = 0;
								setState(3);
								return;
							case 6:
								aboutScroll = 0;
								setState(4);
								return;
							default:
								return;
						}
					}
					default:
						break;
				}
				return;
			}
		}
		else if(state == 2 && board != null)
		{
			board.onKey(keyCode, gameAction, eventType);
			return;
		}
		else if(state == 1)
		{
			if(eventType == pressEvent)
			{
				switch(gameAction)
				{
					case Canvas.LEFT:
					{
							// LEFT and RIGHT wrap between 0 and 16 but only move onto unlocked
							// levels. For example, LEFT at 0 reaches 16 only if 16 is unlocked;
							// otherwise the index stays put.
							int prev = levelIndex == 0? 16 : levelIndex -1;
							if(board.unlocked[prev])
								levelIndex = prev;
						break;
					}
					case Canvas.RIGHT:
					{
							int next = levelIndex == 16? 0 : levelIndex+1;
							if(board.unlocked[next])
							{
								levelIndex = next;
								return;
							}
						break;
					}
				}
				return;
			}
		}
		else if(state == 3)
		{
			if(eventType == pressEvent)
			{
				// Scrolling moves three text lines at a time. With 12-pixel lines, for example,
				// each step is 36 pixels.
				int height = SpriteDrawer.font.getHeight();			
				switch(gameAction)
				{
					case Canvas.UP:
			  			// UP subtracts three lines when at least one line is scrolled, then clamps
			  			// anything below three lines to 0. For example, 24 pixels at height 12
			  			// becomes 0.
			  			if(helpScroll / height > 0)
								helpScroll -= height * 3;							
						if(helpScroll < height * 3)
							helpScroll = 0;							
							break;				
					case Canvas.DOWN:
						// DOWN is allowed only while lines remain past the 11 on screen. For
						// example, with 20 lines, scrolling stops once the first visible line is 9
						// or more.
						if((helpScroll / height) + 11 < helpTexts.length )
						{
							helpScroll += height * 3;							
							return;
						}
						break;
				}
				return;
			}
		}
		else if(state == 4)
		{
			if(eventType == pressEvent)
			{ 
				int height = SpriteDrawer.font.getHeight();
				switch(gameAction)
				{
					case Canvas.UP:
						// Same stepping as the help list, without the clamp to 0.
						if(aboutScroll / height > 0)
						{
							aboutScroll -= height * 3;
						}
							break;				
					case Canvas.DOWN:
						if((aboutScroll / height) + 11 < aboutTexts.length)
						{
							aboutScroll += height * 3;
							return;
						}
						break;
				}
				return;
			}
		}
		else if(state == 6)
		{
			if(eventType == pressEvent)
			{
				if(board.mode == 0)
				{
					switch(gameAction)
					{
						case Canvas.UP:
							optionIndex--;
							// The wrap skips item 0 unless finishOffered, matching what
							// renderOptions draws.
							if(optionIndex < (finishOffered ? 0 : 1))
							{
								optionIndex = optionItems.length - 1;
								return;
							}
							break;
						case Canvas.DOWN:
							optionIndex++;
							if(optionIndex > (optionItems.length - 1))
							{
								optionIndex = finishOffered ? 0 : 1;
								return;
							}
							break;
						case Canvas.FIRE:
						{
							switch(optionIndex)
							{
								case 0:		
									// Finishing clears finishOffered and lets the board show the
									// results.
									finishOffered = false;
									board.showResults();
									return;
								case 1:
									setState(2);
									board.refresh();
									return;
								case 2:
									// Restart and leave go through confirmation messages. Modes 1
									// and 5 tell handleSoftKey what the left key then does.
									showMessageLines(ResourceLoader.restartPrompt,1);
									return;
								case 3:
									if(board.hardMode)
									{
										showMessageLines(ResourceLoader.endHardGamePrompt,5);
										return;
									}
									showMessageLines(ResourceLoader.leaveLevelPrompt,5);
									return;
								default:
									return;
							}
						}									
					}
					return;
				}
				if(board.mode == 1 || board.mode == 2)
				{
					switch(gameAction)
					{
						case Canvas.UP:
							optionIndex--;
							// The multiplayer list wraps through all of its items, with none
							// hidden.
							if(optionIndex < 0)
							{
								optionIndex = multiplayerItems.length - 1;
								return;
							}
							break;
						case Canvas.DOWN:
							optionIndex++;
							if(optionIndex > (multiplayerItems.length - 1))
							{
								optionIndex = 0;
								return;
							}
							break;
						case Canvas.FIRE:
						{
							switch(optionIndex)
							{					
								case 0:
									setState(2);
									board.refresh();
									return;
								case 1:
									// Drop-out and end-round prompts use message modes 2 and 4.
									showMessageLines(ResourceLoader.dropOutPrompt,2);
									return;
								case 2:
									showMessageLines(ResourceLoader.endRoundPrompt,4);
									return;
								default:
									return;
							}
						}									
					}
					return;
				}
			}
		}
		else if(state == 12)
		{
			if(eventType == pressEvent)
			{
				switch(gameAction)
				{
					case Canvas.UP:
						selection--;
						// Two entries: UP and DOWN wrap between 0 and 1, and subSelection follows
						// selection.
						if(selection < 0)
							selection = 1;
						subSelection = selection;
						return;
					case Canvas.DOWN:
						selection++;
						if(selection > 1)
							selection = 0;
						subSelection = selection;
						return;
					case Canvas.FIRE:
						if(subSelection == 0)
						{
							setState(13);
							return;
						}
						if(subSelection == 1)
						{
							// The online path always uses two players and starts with an empty
							// name.
							playerCount = 2;
							typed = "";
							setState(15);
						}
						break;
				}
				return;
			}
		}
		else if(state == 13)
		{
			if(eventType == pressEvent)
			{
				switch(gameAction)
				{
					case Canvas.LEFT:
						// playerCount wraps within 2 to 4. For example, LEFT at 2 gives 4 and
						// RIGHT at 4 gives 2.
						playerCount--;
						if(playerCount < 2)
						{
							playerCount = 4;
							return;
						}
						break;
					case Canvas.RIGHT:
						playerCount++;
						if(playerCount > 4)
						{
							playerCount = 2;
							return;
						}
						break;
					case Canvas.FIRE:
						if(subSelection == 0)
						{
							// Sets up the local mode before the name of the currently selected
							// entry is loaded for editing.
							board.setMode(0,true,1);
							typed = board.entries[board.selected].name;
							setState(15);
						}
						break;
				}					
				return;
			}
		}
		else if(state == 15)
		{   
			if(eventType == pressEvent)
			{
				// the letter grid is 6 columns wide, index 26 is the delete key
				switch(gameAction)
				{
					// UP moves one row of six. When that goes negative the cursor wraps to the
					// lower rows: from 2, -4 becomes 1 and then 26; from 0, -6 becomes -1 and then
					// 24.
					case Canvas.UP:
						cursorPos -= 6;
						shakeY = -2*8;
						shakeVY = 5;
						if(cursorPos < 0)
						{	//enact jitter
							shakeY = 0;
							shakeVY = 0;
							if(cursorPos >= -3)
								cursorPos--;
							else if(cursorPos < -3)
								cursorPos += 5;
							cursorPos += 25;
							return;
						}
						break;
					case Canvas.LEFT:
						shakeX = -2*8;
						shakeVX = 5;
						// At column 0 the offset is dropped, since the move wraps to the previous
						// row. Otherwise the cell slides in from the left.
						if(cursorPos % 6 == 0)	//enact jitter
						{
							shakeX = 0;
							shakeVX = 0;
						}
						if(cursorPos > 0)
						{
							cursorPos--;
							return;
						}
						// LEFT at index 0 wraps to the delete key, 26.
						cursorPos = 26;
						return;
					case Canvas.RIGHT:
						shakeX = 2*8;
						shakeVX = -5;
						// At column 5 or on the delete key the offset is dropped. RIGHT from 26
						// wraps to 0.
						if(cursorPos % 6 == 5 || cursorPos == 26)	//enact jitter
						{
							shakeX = 0;
							shakeVX = 0;
						}
						if(cursorPos < 26)
						{
							cursorPos++;
							return;
						}
						cursorPos = 0;
						return;
					case Canvas.DOWN:
						cursorPos += 6;
						shakeY = 14;
						shakeVY = -5;
						// DOWN past 26 wraps to the top rows: from 24, 30 becomes 25 and then 0;
						// from 22, 28 becomes 29 and then 4; from 26, 32 becomes 27 and then 2.
						if(cursorPos > 26)
						{ 	//enact jitter
							shakeY = 0;
							shakeVY = 0;
							if(cursorPos >= 30)
								cursorPos -= 5;
							else if(cursorPos >= 27 && cursorPos <= 29)
								cursorPos++;
							cursorPos -= 25;
							return;
						}
						break;
						
					case Canvas.FIRE:
					{	int l = typed.length();
						// On the delete key FIRE removes the last letter. Otherwise a letter is
						// added while fewer than three are typed.
						if(l > 0 && cursorPos == 26)
						{
							typed = typed.substring(0, l-1);
							return;
						}
						if(l < 3 && cursorPos != 26)
						{
							typed = new StringBuffer().append(typed).append(letters[cursorPos]).toString();
							return;
						}
						// With three letters FIRE acts as the left soft key, which confirms the
						// name in handleKeyEvent.
						if(l == 3)
							handleGameAction(pressEvent, softKeyLeft);
					}
						break;
				}
				return;
			}
		}
		else if(state == 5)
		{
			if(eventType == pressEvent)
			{
				switch(gameAction)
				{
					case Canvas.LEFT:
					case Canvas.RIGHT:
						// LEFT and RIGHT both toggle sound, starting or stopping the music
						// immediately.
						soundOn = !soundOn;
						if(soundOn)
						{
							music.play(0, true);
							return;
						}
						music.stop();
						break;
				}
				return;
			}
		}
		else if(state == 16 && eventType == pressEvent)
		{
			switch(gameAction)
			{
				case Canvas.UP:
				case Canvas.DOWN:
					if(selection == 0)
					{
						selection = 1;
						return;
					}
					selection = 0;
					return;
				case Canvas.FIRE:
					board.setMode(0,true,2);
					// A new link is made each time this screen is confirmed. Selection 0 means
					// this side connects out, and its name goes into entry 0; otherwise it goes
					// into entry 1.
					link = new NetworkLink("YOUR_APP_ID");	
					board.connectedOut = selection == 0;
					board.entries[board.connectedOut ? 0 : 1].name = typed;
					if(board.connectedOut)
					{
						// The connecting side shows the find-player screen; the listening side
						// waits for a peer in state 17 with pendingSubmit set.
						setState(18);
						link.connect();
						return;
					}
					pendingSubmit = true;
					setState(17);
					link.listen();
					break;
			}
		}
	}
	
	protected final void renderState()
	{
		Graphics g = backGraphics;

		// Each frame resets the clip to the full 176x220 buffer, because render methods narrow it
		// to draw cursors.
		g.setClip(0,0,176,220); 
		if(board != null && board.slideOffset != 0)
		{
			// The slide offset moves toward zero by slideSpeed each frame while the speed drops to
			// 1. For example, offset 14 with speed 5 goes to 9, 5, 2, then 0.
			board.slideOffset += board.slideSpeed*(board.slideOffset > 0 ? -1 : 1);
			if(board.slideSpeed > 1)
			board.slideSpeed--;
		}
		switch(state)
		{
			case 0: renderMainMenu(); 
			return;
			case 1: renderLevelSelect(); 
			return;
			case 2: renderGame();
			return;
			case 3: renderHelpList();
			return;
			case 4: renderAboutList();
			return;
			case 5: renderSound();
			return;
			case 6: renderOptions();
			return;
			case 7: renderStats();
			return;
			case 8: renderPause();
			return;
			case 10: renderMessage();
			return;
			// Intro images are drawn centred at the top (anchor 17 is HCENTER|TOP).
			case 11: SpriteDrawer.drawImage(g, introStage > 0 ? SpriteDrawer.introB : SpriteDrawer.introA, 88, 0, 17);
			return;
			case 12: renderModeSelect();
			return;
			case 13: renderPlayerCount();
			return;
			case 14: renderNextPlayer();
			return;
			case 15: renderKeyboard();
			return;
			case 16: renderOnlineSelect();
			return;
			case 17: renderWaitForPlayer();
			return;
			case 18: renderFindPlayer();
			return;
			case 19: renderWelcome();
			break;
			default:
			break;
		}
	}

	protected final void renderStats()
	{

		Graphics g = backGraphics;
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
		if(board.mode == 0)
		{
		// The stats panel is centred on the 176x220 screen, and the values are right-column
		// numbers at x + 104.
		int x = 88 - (SpriteDrawer.imageWidth(SpriteDrawer.panelImage) / 2);
		int y = 110 - (SpriteDrawer.imageHeight(SpriteDrawer.panelImage) / 2);
		SpriteDrawer.drawImage( g, SpriteDrawer.panelImage, x, y, 20);
		int[] offY = {16 - 3, 40 - 3, 64-3, 88-3, 120-3, 152-3};
		SpriteDrawer.drawNumber(g, board.levelScore,x + 104, y + offY[0] );
		SpriteDrawer.drawNumber(g, board.timeBonus,x + 104, y + offY[1] );
		// The bonus value is drawn only when one of the two bonuses was earned.
		if(board.noHintBonus || board.noMistakeBonus )
			SpriteDrawer.drawNumber(g, board.bonusValue,x + 104, y + offY[2] );
		{
			int count = 0;
			// A cell counts once for each flag set, so a cell that is both found and hinted adds
			// 2.
			for(int i = 0 ; i < board.cellCount; i++)
			{
				if(board.foundLetters[i])
					count++;
				if(board.wrongLetters[i])
					count++;
				if(board.hintLetters[i])
					count++;
			}		
			SpriteDrawer.drawNumber(g, count,x + 104, y + offY[3] );
		}
		SpriteDrawer.drawNumber(g, board.timeLeft,x + 104, y + offY[4] );
		SpriteDrawer.drawNumber(g, board.bestScores[board.level],x + 104, y + offY[5] );
		g.setClip(0,0,176,220);
		// The button label is picked by priority: hard mode, then round done, then level 16, else
		// the default.
		int b = 65;
		if(board.hardMode)
			b = 66;
		else if(board.roundDone)
			b = 67;
		else if(board.level == 16)
			b = 68;
		SpriteDrawer.drawButton(g, b, true);
		return;
		}
		if(board.mode == 1 || board.mode == 2)
		{
			int y = 64;
			SpriteDrawer.drawPanel( g, 64, 9, 10);
			y += 4;
			// Each entry takes two 14-pixel rows: number, colour slot and name, then a glyph with
			// the score.
			for(int i = 0; i < board.entries.length; i++)
			{
				SpriteDrawer.drawNumber(g, (i + 1), 45,  y );
				
				drawSlot(g, 66, y-2, 33, 14 , i);
				 
				SpriteDrawer.drawString(g, board.entries[i].name,73, y,4);
				
				y += 14;
				SpriteDrawer.drawGlyph( g, 62,  48+4,y, 4);
				SpriteDrawer.drawNumber(g, board.entries[i].score,89, y );
				y += 14;
			}
			SpriteDrawer.drawButton(g, 68, true);
		}
	}
	
	final void renderWaitForPlayer()
	{
		Graphics g = backGraphics;
		
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
		if(link != null )
		{
			// Until a peer joins the link's state image is shown; without a link "---" is drawn.
			if(!board.peerJoined)
				SpriteDrawer.drawImage(g, link.stateImage, 88, 73,17);
			else
				SpriteDrawer.drawGlyph(g, 7, 88, 110, 1);
		}
		else
			SpriteDrawer.drawString(g, "---", 88, 110, 1);
		SpriteDrawer.drawButton(g, 69, false);
		
	}
	
	final void renderOnlineSelect()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
		// The arrow marker sits beside the selected entry, 18 pixels per row.
		SpriteDrawer.drawNumber(g, -2, 24, 94 + selection * 18);
		SpriteDrawer.drawGlyph(g, 47, 88, 93, 1);
		SpriteDrawer.drawGlyph(g, 48, 88, 113, 1);
		SpriteDrawer.drawButton(g, 70, true);
		SpriteDrawer.drawButton(g, 69, false);
	}
	
	final void renderFindPlayer()
	{
		Graphics g = backGraphics;
		
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
		SpriteDrawer.drawGlyph(g, 8, 88, 110, 1);
		
		if(board.peerJoined)
		{
			// Once a peer has joined, their name from entry 1 is shown with a text from the loaded
			// strings, and the start button appears.
			SpriteDrawer.drawString(g, new StringBuffer().append(board.entries[1].name).append(" ").append(ResourceLoader.strings[9]).toString(), 88, 124, 1);
			SpriteDrawer.drawButton(g, 72, true);
		}
		
		SpriteDrawer.drawButton(g, 69, false);
	}

	final void renderKeyboard()
	{
			Graphics g = backGraphics;
			SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
			 
			SpriteDrawer.drawImage( g, SpriteDrawer.frame, 
					88,
					110 - (SpriteDrawer.imageHeight(SpriteDrawer.frame) / 2), 17 );	
			g.setColor(0xFFFFFF);
			 
			// Offsets move by their velocity each frame while the velocity magnitude drops to 1.
			// For example, shakeX -16 with velocity 5 goes -11, -7, -4, -2, -1, 0 and then stays
			// at 0.
			if(shakeX != 0)
			 shakeX += shakeVX;
			if(shakeY != 0)
			 shakeY += shakeVY;
			if(Math.abs(shakeVX) > 1)
				shakeVX = (Math.abs(shakeVX) - 1) * (shakeVX > 0 ? 1 : -1);
			if(Math.abs(shakeVY) > 1)
				shakeVY = (Math.abs(shakeVY) - 1) * (shakeVY > 0 ? 1 : -1);
				
			int x = 68;
			drawSlot(g, 38, 29, 100, 20, board.selected);

			// Three character slots at x 78, 88 and 98, with "." for each letter not yet typed.
			for(int i = 0; i < 3; i++)
			{
				x += 10;
				if(typed.length() >= i + 1)
					SpriteDrawer.drawString(g, typed.substring(i,i+1), x, 32, 1);
				else
					SpriteDrawer.drawString(g, ".", x, 32, 1);
			}
			
			// For example, cursorPos 8 is column 2, row 1, giving cellX 80 and cellY 89. The shake
			// offsets are subtracted when the box is drawn.
			int cellX = 48 + cursorPos % 6 * 16;
			int cellY = 77 + 14 * (cursorPos / 6) - 2;
			g.setClip(0,0,176,220);
			g.setColor(0xFFEE00);
			g.fillRoundRect(cellX - 6 - 1 - shakeX, cellY - 1 - shakeY, 14, 14, 3, 3);		
			g.setColor(0x606060);
			g.fillRoundRect(cellX - 6 - shakeX, cellY - shakeY, 12, 12, 3, 3);		
			for(int i = 0; i < letters.length; i++ )
			{
				SpriteDrawer.drawString(g, letters[i], 48 + i % 6 * 16, 77 + 14 * (i / 6), 1);
			}
			// The left button label changes once three letters are typed, since left then confirms
			// the name instead of typing.
			SpriteDrawer.drawButton( g,  typed.length() < 3 ? 73 : 74,  true);
			SpriteDrawer.drawButton( g, 69, false);
			
	}

	protected final void renderPlayerCount()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
		SpriteDrawer.drawImage( g, SpriteDrawer.frame, 88,
				110 - (SpriteDrawer.imageHeight(SpriteDrawer.frame) / 2), 17);
		SpriteDrawer.drawGlyph(g, 49, 88, 93, 1);
		SpriteDrawer.drawNumber(g, playerCount, 88, 123);	
		// The arrows blink in the second half of each animPeriod, and animStart restarts once a
		// full period has passed.
		if(System.currentTimeMillis() - animStart >= animPeriod / 2)
		{	
			SpriteDrawer.drawNumber(g, -1, 65, 123);
			SpriteDrawer.drawNumber(g, -2, 103, 123);
			if(System.currentTimeMillis() - animStart >= animPeriod)
				animStart = System.currentTimeMillis();
		}
		// One colour slot per player, stacked 8 pixels apart.
		for(int i = 0; i < playerCount; i++)
			drawSlot(g, 80 , 158 + i*8, 16 ,6, i);
		SpriteDrawer.drawButton(g, 70, true);		
		SpriteDrawer.drawButton(g, 71, false);
			
	}
	
	protected final void renderModeSelect()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
		SpriteDrawer.drawImage( g, SpriteDrawer.frame, 88,
				110 - (SpriteDrawer.imageHeight(SpriteDrawer.frame) / 2), 17 );
		SpriteDrawer.drawNumber(g, -2, 36, 94 + selection * 18);
		SpriteDrawer.drawGlyph( g, 51, 88, 93, 1);
		SpriteDrawer.drawGlyph( g, 52, 88, 113, 1);
		SpriteDrawer.drawButton(g, 70, true);
		SpriteDrawer.drawButton(g, 71, false);
	}

	protected final void renderNextPlayer()
	{
		Graphics g = backGraphics;
		 
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);

		SpriteDrawer.drawGlyph(g, 53, 88, 96, 1);
		
		drawSlot(g, 58, 132, 60, 24, board.selected);

		SpriteDrawer.drawString(g, board.entries[board.selected].name, 88, 139, 1);
		SpriteDrawer.drawButton(g, 75, true);
	}

	protected final void renderSound()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
		SpriteDrawer.drawImage( g, SpriteDrawer.frame,
				88,
				110 - (SpriteDrawer.imageHeight(SpriteDrawer.frame) / 2), 17);
		SpriteDrawer.drawGlyph( g, 54, 88, 94, 1);
		// Shows whichever glyph matches the current soundOn value.
		SpriteDrawer.drawGlyph( g, soundOn ? 55 : 56, 88, 112, 1);
		if(System.currentTimeMillis() - animStart >= animPeriod / 2)
		{
			SpriteDrawer.drawNumber(g, -1, 67, 112);
			SpriteDrawer.drawNumber(g, -2, 101, 112);
			if(System.currentTimeMillis() - animStart >= animPeriod)
				animStart = System.currentTimeMillis();
		}
		SpriteDrawer.drawButton( g,            76,             true);
		SpriteDrawer.drawButton( g,           71,             false);
	}
	
	protected final void renderAboutList()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
 
		g.setFont(SpriteDrawer.font);
		int txtOff = SpriteDrawer.font.getHeight();
		// offset is the first visible line and off the pixel remainder. For example, with 12-pixel
		// lines, aboutScroll 36 gives offset 3 and off 0.
		int offset = aboutScroll / txtOff;
		int off = aboutScroll % txtOff;
		for (int i = 0; i < 11; i++)
		{
			if(i + offset < aboutTexts.length)
					SpriteDrawer.drawLine(g, aboutTexts[i + offset], 88, i * txtOff + 25 - off , 17  );			 
		}
		SpriteDrawer.drawButton(g, 71, false);
		// Scroll arrows appear only when the text is longer than the 11 visible lines.
		if(aboutTexts.length > 11)
		{
			if(offset > 0)
				SpriteDrawer.drawNumber( g, -4, 84, 7 ); 
			if((offset + 11) < aboutTexts.length)
				SpriteDrawer.drawNumber( g, -3, 84, 205 );
		}
 	}

	protected final void renderHelpList()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
 
		g.setFont(SpriteDrawer.font);
		int txtOff = SpriteDrawer.font.getHeight();
		int offset = helpScroll / txtOff;
		int off = helpScroll % txtOff;
		for (int i = 0; i < 11; i++)
		{
			if(i + offset < helpTexts.length)
					SpriteDrawer.drawLine(g, helpTexts[i + offset], 88, i * txtOff + 25 - off, 17 );			 
		}
		SpriteDrawer.drawButton(g, 71, false);
	 
			// The up arrow shows once scrolled, the down arrow while lines remain below the 11 on
			// screen.
			if(offset > 0)
				SpriteDrawer.drawNumber( g, -4, 84, 7 ); 
			if((offset + 11) < helpTexts.length)
				SpriteDrawer.drawNumber( g, -3, 84, 205 );
 	}
	 
	protected final void renderLevelSelect()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage(g, SpriteDrawer.bgMain, 0, 0, 20);
		int x = 88 - (SpriteDrawer.imageWidth(SpriteDrawer.menuPanel) / 2);
		int y = 110 - (SpriteDrawer.imageHeight(SpriteDrawer.menuPanel) / 2);
		int[] offX = {20 + 56, 55};
		int[] offY = {-13 + 20, 35 + 20};
		SpriteDrawer.drawImage(g, SpriteDrawer.menuPanel, x, y, 20);
		SpriteDrawer.drawGlyph(g, 59, 88, y - 14 - 2, 1);
		//Level number
		SpriteDrawer.drawNumber(g, levelIndex + 1, x + offX[0], y + offY[0]);
		if(System.currentTimeMillis() - animStart >= animPeriod / 2)
		{	
			SpriteDrawer.drawNumber(g, -1, x + offX[0] - 20, y + offY[0]);
			SpriteDrawer.drawNumber(g, -2, x + offX[0] + 12, y + offY[0]);
			if(System.currentTimeMillis() - animStart >= animPeriod)
				animStart = System.currentTimeMillis();
		}
		// Shows the time for the chosen level from GameBoard.levelTimes, using the same 0-based
		// index.
		SpriteDrawer.drawNumber(g, GameBoard.levelTimes[levelIndex], x + offX[1], y + offY[1]);
		//Buttons
		SpriteDrawer.drawButton(g, 73, true);
		SpriteDrawer.drawButton(g, 71, false);
	}
	 
	protected final void renderPause()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage(g, SpriteDrawer.bgMain, 0, 0, 20);
		SpriteDrawer.drawImage( g,  
				SpriteDrawer.frame, 
				88, 
				110 - (SpriteDrawer.imageHeight(SpriteDrawer.frame) / 2), 
				17 );
		SpriteDrawer.drawGlyph(g, 60, 88, 106, 1);
		SpriteDrawer.drawButton(g, 77, true);
	}
	
	protected final void renderOptions()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage(g, SpriteDrawer.bgMain, 0, 0, 20);
		// Cursor drawing clips to an offset-by-offset square and draws cursorImage shifted two
		// squares left and one up, so only part of the image shows at each side.
		int offset = ScreenMetrics.cellSize - 1;
		SpriteDrawer.drawPanel(g, 75, 10, 6);
	 
				// blinking cursor on both sides of the selected item
				if(System.currentTimeMillis() - animStart >= animPeriod / 2)
				{	int width = SpriteDrawer.glyphWidth( board.mode == 0 ? optionItems[optionIndex] : multiplayerItems[optionIndex] );
					// For example, in mode 0 without finishOffered, item 1 has its glyph drawn at
					// 65 + 21 - 7 = 79. With finishOffered the base is 81 and the spacing 17.
					int height = board.mode == 0 ? 
							(75 - (finishOffered ? -6 : 10)) + (14 + (finishOffered ? 3 : 7))* optionIndex - ScreenMetrics.cellSize / 2 - 2 : 
							85 + 21 * optionIndex - ScreenMetrics.cellSize / 2 - 2 ;
					int leftX = 88 - (width / 2) - ScreenMetrics.cellSize - 2;
					g.setClip(leftX, height, offset, offset);
					SpriteDrawer.drawImage(g, SpriteDrawer.cursorImage, leftX - offset*2, height - offset, 20);
					int rightX = 88 + (width / 2) + 3;
					g.setClip(rightX, height, offset, offset);
					SpriteDrawer.drawImage(g, SpriteDrawer.cursorImage, rightX - offset*2, height - offset, 20);			 
							if (System.currentTimeMillis() - animStart >= animPeriod)
								animStart = System.currentTimeMillis();		 
				}
		        
		g.setClip(0, 0,176,220);
		if(board.mode == 0)
		{
				int y = (75 - (finishOffered ? -6 : 10));
				// Item 0 is drawn only when finishOffered, matching the wrap in handleGameAction.
				for(int index = finishOffered ? 0 : 1;index < optionItems.length;index++)
				{
					SpriteDrawer.drawGlyph(g,optionItems[index] , 88 , y + (14 + (finishOffered ? 3 : 7)) * index - 7,1 );
				}
		}
		else 
		if(board.mode == 1 || board.mode == 2)
		{
			// Multiplayer options show the current player's colour slot and name above the list.
			drawSlot(g, 58, 40, 60, 24, board.selected);
				
			SpriteDrawer.drawString(g, board.entries[board.selected].name, 88, 47, 1);				
			
			for(int index =0;index < multiplayerItems.length;index++)
			{
				SpriteDrawer.drawGlyph(g, multiplayerItems[index] , 88 , 85 + 21 * index - 7,1);
			}
		}
		SpriteDrawer.drawButton( g, 73, true);
	}
	 
	protected final void renderWelcome()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);
	
		SpriteDrawer.drawImage( g, SpriteDrawer.bgAlt, 0, 0, 20);
		int y = 55;
		// welcomeRange holds the first and last glyph ids, and the range is drawn inclusively.
		for(int index = 0;index <= (ResourceLoader.welcomeRange[1] - ResourceLoader.welcomeRange[0]);index++)
		{
			SpriteDrawer.drawGlyph(g, ResourceLoader.welcomeRange[0] + index, 88, 20 + y,1);
			y += 14;
		}
		SpriteDrawer.drawButton( g, 57,  true);
		SpriteDrawer.drawButton( g, 58,  false);
	}

 	protected final void renderMainMenu()
	{
		Graphics g = backGraphics;
		SpriteDrawer.drawImage(g, SpriteDrawer.bgMain, 0, 0, 20);
 
		SpriteDrawer.drawImage(g, SpriteDrawer.bgAlt, 0, 0, 20);
	 
		int offset = ScreenMetrics.cellSize - 1;
		// The box leaves out the row for item 0 when firstItemOptional is false.
		SpriteDrawer.drawBox(g, 64, 9, 10, (firstItemOptional ? 0 : 1));
		for(int index = firstItemOptional ? 0 : 1;index < menuItems.length;index++)
		{
			// The cursor shows in the second half of the blink period, and always while sliding in
			// from below (positive slideOffset).
			if(index == menuIndex && (System.currentTimeMillis() - animStart >= animPeriod / 2 
		        		|| board.slideOffset > 0))
			{
		        	int width = SpriteDrawer.glyphWidth(menuItems[index]);
		        	// The cursor y follows the slide offset, so after a wrap it moves in from the
		        	// far edge toward item y 64 + 16 * index.
		        	int y = 64 + 16 * index - 1 - board.slideOffset;
		        	int leftX = 88 - (width / 2) - ScreenMetrics.cellSize - 1;
					g.setClip(leftX, y, offset, offset);
		        	SpriteDrawer.drawImage(g, SpriteDrawer.cursorImage, leftX - offset*2, y - offset, 20 );
		        	int rightX = 88 + (width / 2) + 1;
					g.setClip(rightX, y, offset, offset);
					SpriteDrawer.drawImage(g, SpriteDrawer.cursorImage, rightX - offset*2, y - offset, 20);			 
						if (System.currentTimeMillis() - animStart >= animPeriod)
							animStart = System.currentTimeMillis();		
			}
			SpriteDrawer.drawGlyph(g,menuItems[index] , 88 , (64 + 16 * index),1);

		}
		SpriteDrawer.drawButton(g, 73, true);
		SpriteDrawer.drawButton(g, 78, false);
	}

	final void renderMessage()
	{
		if(messageLines == null)
			return;
		Graphics g = backGraphics;
 
		SpriteDrawer.drawImage( g, SpriteDrawer.bgMain, 0, 0, 20);	
		SpriteDrawer.drawImage( g, SpriteDrawer.frame ,
				88,
				110 - (SpriteDrawer.imageHeight(SpriteDrawer.frame) / 2), 17 );
		// Text lines are centred vertically on 110. For example, with five entries there are three
		// lines, per * ln / 2 = 19, and the lines are drawn at 91, 104 and 117.
		int per = messageLines.length - 2, ln = 13;
		for(int i = 0; i < messageLines.length - 2; i++)//the last two entries are the soft key labels
			SpriteDrawer.drawGlyph(g, messageLines[i], 88, 110 - per * ln / 2 + i * ln, 1);
		SpriteDrawer.drawButton(g, messageLines[messageLines.length-2] ,true);
		SpriteDrawer.drawButton(g, messageLines[messageLines.length-1] ,false);
	}
	 
	protected final void renderGame()
	{
		board.draw(backGraphics);
	}
	
	protected final void createBoard()
	{
		// The board gets the 176x220 screen size and this midlet.
		board = new GameBoard(176,220,this);
		board.init();
	}
	
	final void resetFlags()
	{
		soundOn = false;
	}
	
	final void drawSlot(Graphics g,int x,int y,int width,int height,int index)
	{
		// Draws a white 1-pixel border around a fill whose colour depends on the screen.
		g.setClip(0,0,176,220);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		// The online name entry uses black. The player count screen colours slots by position, and
		// other screens by each entry's colour index.
		if(subSelection == 1 && state == 15)
			g.setColor(0x000000);
		else
			if( state == 13)
				g.setColor(Palette.colors[index]);
			else
				g.setColor(Palette.colors[board.entries[ index].colorIndex]);
		g.fillRect(x+1, y+1, width-2, height-2);
	}
	
	public final void onNetworkCommand(int code,String command)
	{
		switch(code)
		{
			// Code 0 is raised locally by handleLinkResponse when the peer arrives. This side then
			// sends its name as command 1 and marks the peer joined.
			case 0:
				sendCommand(1, typed);
				board.peerJoined = true;
				pauseEnabled = true;
				break;
			case 1:
				// The peer's name goes into entry 1 and this side's name is sent back as command
				// 2. The player with the higher score starts, with ties going to entry 0.
				board.entries[1].name = command;
				sendCommand(2, typed);		
				board.setPhase(GameBoard.NEW_ROUND);
				board.sortScores();
				board.selected = board.entries[0].getScore() >= board.entries[1].getScore() ? 0 : 1;
				board.peerJoined = true;
				break;
			case 2:
				board.entries[0].name = command;
				break;
			case 3:
				// Codes 3, 4 and 6 start play; 4 and 6 clear scores first. sendStart sends 3 or 4
				// depending on who starts.
				setState(2);
				break;
			case 4:
				board.clearScores();
				setState(2);
				break;
			case 6:
				board.clearScores();
				setState(2);
				break;
			case 7:
				// Numeric commands use Integer.parseInt on the payload text, so their payloads
				// must be plain integers.
				board.setPhase(Integer.parseInt(command));
				break;
			case 8:
				board.entries[1].setScore(Integer.parseInt(command));
				break;
			case 9: 
				board.setHint(command);
				break;
			case 10: 
				board.setText(command);
				break;
			case 11: 	
				board.setTitle(command);
				break;
			case 12:
				// The score goes into entry 1 on the connecting side and entry 0 on the listening
				// side, the slots the peer does not use for its own name.
				board.entries[board.connectedOut ? 1 : 0].score = Integer.parseInt(command);
				break;
			case 13:
				board.finishRound(false);
				break;
			case 14:
				// Command 14, which the peer sends when cancelling its find-player screen, closes
				// the link on the next game-thread pass and returns to the main menu.
				pendingClose = true;
				setState(0);
				break;
			default:
				break;
		}
	}
	
	final void sendCommand(int code,String args)
	{
		// Each command is one stream tagged with its code and carrying the argument bytes in the
		// platform default encoding. Write errors are ignored and the link is flushed anyway.
		DataOutputStream stream = link.openStream(code);
		try
		{
			stream.write(args.getBytes());
		}
		catch (Exception e)
		{
		}
		link.flush();
	} 
	
	final void sendStart()
	{
		// When entry 0 starts, the peer gets code 3; otherwise it gets code 4, which also makes it
		// clear its scores.
		if(board.selected == 0)
		{
			sendCommand(3,"NONE");	
			setState(2);
		}
		else
		{
			sendCommand(4,"NONE");
			setState(2);
		}
		// lastText on the board is reset at the start of each game.
		board.lastText = "";
	}
	
	final void closeLink()
	{
		// Safe to call when no link exists. Clearing link makes handleLinkResponse return early
		// from then on.
		if(link != null)
		{
			link.close();
			link = null;
		}
	}
}
