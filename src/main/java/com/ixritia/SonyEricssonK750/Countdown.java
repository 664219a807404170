package com.ixritia.SonyEricssonK750;

/**
 * The board's timer. It counts down only between run() and pause().
 */
final class Countdown
{
	private long remaining = 0;
	private long endTime;
	private boolean running = false;

	// stopped, with the given time left
	void set(int seconds)
	{
		running = false;
		remaining = seconds * 1000L;
	}

	void run()
	{
		if(running)
			return;
		endTime = System.currentTimeMillis() + remaining;
		running = true;
	}

	void pause()
	{
		remaining = left();
		running = false;
	}

	void add(int seconds)
	{
		if(running)
			endTime += seconds * 1000L;
		else
			remaining = Math.max(0, remaining + seconds * 1000L);
	}

	long left()
	{
		if(running)
			return Math.max(0, endTime - System.currentTimeMillis());
		return remaining;
	}

	// whole seconds left, rounded up
	int seconds()
	{
		return (int)((left() + 999) / 1000);
	}

	boolean isDone()
	{
		return left() <= 0;
	}
}
