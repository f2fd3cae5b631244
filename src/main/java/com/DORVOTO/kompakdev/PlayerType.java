package com.DORVOTO.kompakdev;

/**
 * How the player takes its tracks; this app streams them.
 */
public enum PlayerType
{
   STREAM
}
