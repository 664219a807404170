package com.ixritia.SonyEricssonK750;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The phrase-guessing game. A puzzle is a hidden phrase (text), its category (title) and a clue
 * (hint). The 26 letters are the cells: FIRE guesses the letter under the cursor once.
 * Mode 0 is one player through 17 levels (or the hard game), mode 1 two to four players taking
 * turns on one phone, mode 2 two phones playing the same puzzle online.
 */
public final class GameBoard
{
	// The phase numbers 1 to 4 are also the ids of their labels in strings.txt.
	static final int PLAYING = 0, SOLVED = 1, TIME_UP = 2, TURN_OVER = 3, BEATEN = 4, NEW_ROUND = 6;
	static final int turnTime = 20, roundTime = 120, bonusStep = 50;
	public static int slideStep = 5;
	// each level's time in seconds; the hard game gets half
	public static int[] levelTimes = { 180, 170, 160, 150, 145, 140, 135, 130, 125, 120, 115, 110, 105, 100, 95, 90, 80 };

	int slideOffset = 0;
	int slideSpeed = 0;
	int mode = 0;
	int level = 0;
	int phase = PLAYING;
	boolean hardMode = false;
	boolean levelWon = false;
	boolean roundDone = false;
	boolean noMistakeBonus = false;
	boolean noHintBonus = false;
	boolean peerJoined = false;
	boolean connectedOut = false;
	int levelScore = 0;
	int timeBonus = 0;
	int bonusValue = 0;
	int timeLeft = 0;
	int streak = 0;
	int selected = 0;
	int cursor = 0;
	int cellCount = 26;
	// found, tried and not in the phrase, shown by the hint
	boolean[] foundLetters = new boolean[cellCount];
	boolean[] wrongLetters = new boolean[cellCount];
	boolean[] hintLetters = new boolean[cellCount];
	// each level's best total, and whether it may be chosen
	int[] bestScores = new int[17];
	boolean[] unlocked = new boolean[17];
	boolean[] inGame = new boolean[0];
	Player[] entries = new Player[0];
	String title = "";
	String text = "";
	String hint = "";
	String lastText = "";
	Countdown timer;
	private String[] puzzles;
	private RecordStore store;
	private final Random random = new Random();
	private final GameMidlet midlet;
	private final int width;
	private final int height;

	public GameBoard(int width, int height, GameMidlet midlet)
	{
		this.width = width;
		this.height = height;
		this.midlet = midlet;
	}

	/**
	 * Record 1 of the store holds the unlocked levels and their bests, record 2 the saved game
	 * (empty when there is none).
	 */
	void init()
	{
		puzzles = (String[])ResourceLoader.loadResource("/levels.txt", 0);
		timer = new Countdown();
		unlocked[0] = true;
		try
		{
			store = RecordStore.openRecordStore("progress", true);
			if(store.getNumRecords() == 0)
			{
				store.addRecord(null, 0, 0);
				store.addRecord(null, 0, 0);
			}
			DataInputStream in = read(1);
			for(int i = 0; in != null && i < 17; i++)
			{
				unlocked[i] |= in.readBoolean();
				bestScores[i] = in.readInt();
			}
		}
		catch (Exception e)
		{
		}
	}

	void release()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	private DataInputStream read(int record) throws Exception
	{
		byte[] data = store.getRecord(record);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	private void write(int record, ByteArrayOutputStream bytes)
	{
		byte[] data = bytes.toByteArray();
		try
		{
			store.setRecord(record, data, 0, data.length);
		}
		catch (Exception e)
		{
		}
	}

	private void saveLevels()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for(int i = 0; i < 17; i++)
			{
				out.writeBoolean(unlocked[i]);
				out.writeInt(bestScores[i]);
			}
		}
		catch (Exception e)
		{
		}
		write(1, bytes);
	}

	void saveProgress()
	{
		if(mode != 0 || hardMode)
			return;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(level);
			for(int i = 0; i < cellCount; i++)
			{
				out.writeBoolean(foundLetters[i]);
				out.writeBoolean(wrongLetters[i]);
				out.writeBoolean(hintLetters[i]);
			}
			out.writeInt(levelScore);
			out.writeInt(timeLeft);
		}
		catch (Exception e)
		{
		}
		write(2, bytes);
	}

	// whether a saved game exists; with load it is read into the board
	boolean checkSavedGame(boolean load)
	{
		try
		{
			DataInputStream in = read(2);
			if(in == null)
				return false;
			if(load)
			{
				level = in.readInt();
				usePuzzle(level);
				for(int i = 0; i < cellCount; i++)
				{
					foundLetters[i] = in.readBoolean();
					wrongLetters[i] = in.readBoolean();
					hintLetters[i] = in.readBoolean();
				}
				levelScore = in.readInt();
				timeLeft = in.readInt();
				timer.set(timeLeft);
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// Deletes the saved game and ends the board's game. The hard game never touches the saved one.
	void clearAll()
	{
		timer.pause();
		roundDone = true;
		if(!hardMode)
			write(2, new ByteArrayOutputStream());
	}

	void setMode(int level, boolean fresh, int mode)
	{
		this.mode = mode;
		selected = 0;
		if(mode == 0)
		{
			if(fresh)
				startLevel(hardMode ? random.nextInt(17) : level, true);
			else
				checkSavedGame(true);
			return;
		}
		// names are kept from the last game
		Player[] last = entries;
		entries = new Player[mode == 1 ? midlet.playerCount : 2];
		for(int i = 0; i < entries.length; i++)
		{
			entries[i] = new Player();
			entries[i].colorIndex = i;
			if(i < last.length)
				entries[i].name = last[i].name;
		}
		peerJoined = false;
	}

	void startLevel(int level, boolean play)
	{
		this.level = level;
		if(mode == 0 && !hardMode && level <= 16)
		{
			unlocked[level] = true;
			saveLevels();
		}
		if(!play)
			return;
		usePuzzle(level);
		levelScore = 0;
		saveProgress();
	}

	// One line of levels.txt: TITLE|PHRASE|HINT.
	private void usePuzzle(int index)
	{
		String line = puzzles[index];
		int first = line.indexOf('|');
		int second = line.indexOf('|', first + 1);
		setTitle(line.substring(0, first));
		setHint(line.substring(second + 1));
		setText(line.substring(first + 1, second));
	}

	void setTitle(String title)
	{
		this.title = title;
	}

	void setHint(String hint)
	{
		this.hint = hint;
	}

	// A new phrase starts a new round: no letter tried, the clock full and stopped.
	void setText(String text)
	{
		this.text = text;
		for(int i = 0; i < cellCount; i++)
		{
			foundLetters[i] = false;
			wrongLetters[i] = false;
			hintLetters[i] = false;
		}
		if(mode == 2)
			selected = connectedOut ? 0 : 1;
		phase = PLAYING;
		levelWon = false;
		roundDone = false;
		timeBonus = 0;
		noMistakeBonus = false;
		noHintBonus = false;
		bonusValue = 0;
		streak = 0;
		lastText = "";
		timeLeft = mode == 1 ? turnTime : mode == 2 ? roundTime : hardMode ? levelTimes[level] / 2 : levelTimes[level];
		timer.set(timeLeft);
	}

	// the results
	void showResults()
	{
		timer.pause();
		if(mode == 1)
			sortScores();
		midlet.setState(7);
	}

	// the next player still in gets the turn
	void nextTurn()
	{
		do
		{
			selected = (selected + 1) % entries.length;
		}
		while(!inGame[selected]);
		phase = PLAYING;
		streak = 0;
		lastText = "";
		timeLeft = turnTime;
		timer.set(turnTime);
		midlet.setState(14);
	}

	// the names are in: all players in and the round's puzzle chosen
	void finishEntry(boolean keepScores)
	{
		inGame = new boolean[entries.length];
		for(int i = 0; i < inGame.length; i++)
			inGame[i] = true;
		if(!keepScores)
			clearScores();
		usePuzzle(random.nextInt(puzzles.length));
		selected = 0;
	}

	int countLeft()
	{
		int count = 0;
		for(int i = 0; i < inGame.length; i++)
			if(inGame[i])
				count++;
		return count;
	}

	// highest first; equal scores keep their order
	void sortScores()
	{
		for(int i = 1; i < entries.length; i++)
		{
			Player entry = entries[i];
			int j = i;
			for(; j > 0 && entries[j - 1].score < entry.score; j--)
				entries[j] = entries[j - 1];
			entries[j] = entry;
		}
	}

	void clearScores()
	{
		for(int i = 0; i < entries.length; i++)
			entries[i].score = 0;
	}

	/**
	 * Phase 6 is the connecting phone's new round: it picks a puzzle, sends it to the other phone
	 * and plays.
	 */
	void setPhase(int p)
	{
		if(p == NEW_ROUND)
		{
			usePuzzle(random.nextInt(puzzles.length));
			midlet.sendCommand(11, title);
			midlet.sendCommand(10, text);
			midlet.sendCommand(9, hint);
			return;
		}
		phase = p;
		if(p != PLAYING)
			timer.pause();
	}

	boolean isBusy()
	{
		return phase != PLAYING;
	}

	void finishRound(boolean local)
	{
		peerJoined = false;
		timer.pause();
		if(local)
			midlet.sendCommand(13, "NONE");
		midlet.setState(7);
	}

	void pause()
	{
		timer.pause();
	}

	void refresh()
	{
		if(phase == PLAYING)
			timer.run();
	}

	// The clock runs while the board is shown and playing; the first tick of a round starts it.
	void tick()
	{
		if(phase != PLAYING)
			return;
		timer.run();
		timeLeft = timer.seconds();
		if(!timer.isDone())
			return;
		if(mode == 1)
		{
			endTurn();
			return;
		}
		roundDone = true;
		setPhase(TIME_UP);
	}

	private void endTurn()
	{
		setPhase(TURN_OVER);
		midlet.showMessageLines(ResourceLoader.turnOverMessage, 3);
	}

	private boolean hintUsed()
	{
		for(int i = 0; i < cellCount; i++)
			if(hintLetters[i])
				return true;
		return false;
	}

	// number of places the letter fills in the phrase
	private int places(int letter)
	{
		int count = 0;
		for(int i = 0; i < text.length(); i++)
			if(text.charAt(i) == 'A' + letter)
				count++;
		return count;
	}

	private boolean complete()
	{
		for(int i = 0; i < cellCount; i++)
			if(!foundLetters[i] && !hintLetters[i] && places(i) > 0)
				return false;
		return true;
	}

	void onKey(int keyCode, int gameAction, int eventType)
	{
		if(eventType != GameMidlet.pressEvent)
			return;
		if(keyCode == GameMidlet.softKeyRight)
		{
			midlet.goBack();
			return;
		}
		if(keyCode == GameMidlet.softKeyLeft)
		{
			if(phase == PLAYING)
			{
				if(mode == 0 && !hardMode && !hintUsed())
					showHint();
			}
			else if(mode == 0)
				showResults();
			else if(mode == 1)
				nextTurn();
			else
				finishRound(true);
			return;
		}
		// the letters are 9 to a row in 3 rows
		switch(gameAction)
		{
			case Canvas.LEFT:
				cursor = (cursor + 25) % 26;
				break;
			case Canvas.RIGHT:
				cursor = (cursor + 1) % 26;
				break;
			case Canvas.UP:
			case Canvas.DOWN:
				cursor = (cursor + (gameAction == Canvas.UP ? 18 : 9)) % 27;
				if(cursor > 25)
					cursor = 25;
				break;
			case Canvas.FIRE:
				guess(cursor);
				break;
		}
	}

	// one missing letter is shown
	private void showHint()
	{
		for(int i = 0; i < cellCount; i++)
			if(!foundLetters[i] && places(i) > 0)
			{
				hintLetters[i] = true;
				break;
			}
		if(complete())
			solved();
	}

	private void guess(int letter)
	{
		if(phase != PLAYING || foundLetters[letter] || wrongLetters[letter] || hintLetters[letter])
			return;
		int found = places(letter);
		StringBuffer status = new StringBuffer().append((char)('A' + letter)).append(' ');
		if(found == 0)
		{
			wrongLetters[letter] = true;
			lastText = status.append(ResourceLoader.strings[11]).toString();
			if(mode == 0)
			{
				// a wrong letter costs 5 seconds
				timer.add(-5);
				timeLeft = timer.seconds();
			}
		}
		else
		{
			foundLetters[letter] = true;
			lastText = status.append(found).append(' ').append(ResourceLoader.strings[10]).toString();
			// in turns, each letter found in a row multiplies the points
			if(mode == 1)
				found *= ++streak;
			if(mode == 0)
				levelScore += 10 * found;
			else
				entries[selected].score += 10 * found;
		}
		if(mode == 2)
			midlet.sendCommand(connectedOut ? 12 : 8, String.valueOf(entries[selected].score));
		if(complete())
			solved();
		else if(mode == 1 && found == 0)
			endTurn();
	}

	private void solved()
	{
		setPhase(SOLVED);
		if(mode == 1)
		{
			roundDone = true;
			showResults();
			return;
		}
		if(mode == 2)
		{
			// tells the other board that it was beaten
			midlet.sendCommand(7, String.valueOf(BEATEN));
			return;
		}
		levelWon = true;
		timeLeft = timer.seconds();
		timeBonus = 2 * timeLeft;
		noMistakeBonus = true;
		for(int i = 0; i < cellCount; i++)
			noMistakeBonus &= !wrongLetters[i];
		noHintBonus = !hintUsed();
		bonusValue = (noMistakeBonus ? bonusStep : 0) + (noHintBonus ? bonusStep : 0);
		if(hardMode)
			return;
		if(level < 16)
			unlocked[level + 1] = true;
		bestScores[level] = Math.max(bestScores[level], levelScore + timeBonus + bonusValue);
		saveLevels();
	}

	void draw(Graphics g)
	{
		SpriteDrawer.drawImage(g, SpriteDrawer.boardImage + mode, 0, 0, 20);
		int centre = width / 2;
		SpriteDrawer.drawString(g, title, centre, 4, Graphics.HCENTER);
		// The phrase is broken at spaces into lines of up to 14 cells of 12 px.
		int y = 22;
		int start = 0;
		while(start < text.length())
		{
			int end = text.length();
			if(end - start > 14)
				end = text.lastIndexOf(' ', start + 14);
			if(end <= start)
				end = Math.min(start + 14, text.length());
			int x = centre - (end - start) * 6;
			for(; start < end; start++, x += 12)
			{
				int c = text.charAt(start) - 'A';
				if(c == ' ' - 'A')
					continue;
				g.setColor(0x404068);
				g.fillRect(x, y, 11, 14);
				if(c < 0 || c > 25 || foundLetters[c] || hintLetters[c])
					SpriteDrawer.drawString(g, text.substring(start, start + 1), x + 6, y + 1, Graphics.HCENTER);
			}
			if(start < text.length() && text.charAt(start) == ' ')
				start++;
			y += 17;
		}
		SpriteDrawer.drawString(g, hint, centre, 96, Graphics.HCENTER);
		for(int i = 0; i < cellCount; i++)
		{
			int x = 8 + (i % 9) * 18;
			y = 116 + (i / 9) * 18;
			if(i == cursor)
			{
				g.setColor(0xFFEE00);
				g.fillRect(x - 2, y - 2, 18, 18);
			}
			g.setColor(foundLetters[i] ? 0x208030 : wrongLetters[i] ? 0x702020 : hintLetters[i] ? 0x205090 : 0x404068);
			g.fillRect(x, y, 14, 14);
			SpriteDrawer.drawString(g, String.valueOf((char)('A' + i)), x + 7, y + 1, Graphics.HCENTER);
		}
		SpriteDrawer.drawString(g, lastText, centre, 170, Graphics.HCENTER);
		y = 186;
		StringBuffer time = new StringBuffer().append(ResourceLoader.strings[6]).append(' ').append(timeLeft);
		if(mode == 0)
		{
			SpriteDrawer.drawString(g, time.toString(), 4, y, Graphics.LEFT);
			SpriteDrawer.drawString(g, new StringBuffer().append(ResourceLoader.strings[62]).append(' ').append(levelScore).toString(), width - 4, y, Graphics.RIGHT);
		}
		else
		{
			SpriteDrawer.drawString(g, time.toString(), centre, y, Graphics.HCENTER);
			// mode 1: the player whose turn it is; mode 2: both players
			for(int i = mode == 1 ? selected : 0; i < (mode == 1 ? selected + 1 : 2); i++)
			{
				int x = mode == 2 && i == 1 ? width - 56 : 4;
				g.setColor(Palette.colors[entries[i].colorIndex]);
				g.fillRect(x, y, 6, 12);
				SpriteDrawer.drawString(g, new StringBuffer().append(entries[i].name).append(' ').append(entries[i].score).toString(), x + 9, y, Graphics.LEFT);
			}
		}
		if(phase != PLAYING)
		{
			// a band of the frame over the hint line
			g.setClip(0, height / 2 - 17, width, 20);
			SpriteDrawer.drawImage(g, SpriteDrawer.frame, centre, height / 2 - SpriteDrawer.imageHeight(SpriteDrawer.frame) / 2, 17);
			SpriteDrawer.drawGlyph(g, phase, centre, height / 2 - 14, Graphics.HCENTER);
			SpriteDrawer.drawButton(g, 70, true);
		}
		else if(mode == 0 && !hardMode && !hintUsed())
			SpriteDrawer.drawButton(g, 0, true);
		SpriteDrawer.drawButton(g, 5, false);
	}
}
