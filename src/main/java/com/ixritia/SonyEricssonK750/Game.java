package com.ixritia.SonyEricssonK750;

/**
 * The MIDlet that the JAD names. GameMidlet does all the work.
 */
public final class Game extends GameMidlet
{
}
