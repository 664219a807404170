package com.ixritia.SonyEricssonK750;

/**
 * One entry of the board: a player's name, score and colour.
 */
final class Player
{
	String name = "";
	int score = 0;
	int colorIndex = 0;

	int getScore()
	{
		return score;
	}

	void setScore(int score)
	{
		this.score = score;
	}
}
