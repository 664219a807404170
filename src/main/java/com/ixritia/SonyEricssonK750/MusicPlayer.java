/*
 * Plays one MIDI track from the jar through the media API, as a single Player that each play or
 * stop closes first; with sound off, play only stops.
 */
package com.ixritia.SonyEricssonK750;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a MIDI track while sound is on (GameMidlet.soundOn).
 */
public final class MusicPlayer
{
	private static final String[] tracks = { "/music.mid" };
	private final GameMidlet midlet;
	Player player = null;

	public MusicPlayer(GameMidlet midlet)
	{
		this.midlet = midlet;
	}

	public void play(int track, boolean loop)
	{
		stop();
		if(!midlet.soundOn)
			return;
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(tracks[track]), "audio/midi");
			// A loop count of -1 repeats the track until the player is closed.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		}
		catch (Exception e)
		{
		}
	}

	public void stop()
	{
		if(player != null)
		{
			player.close();
			player = null;
		}
	}
}
