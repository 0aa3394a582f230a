/*
 * Checked exception with no fields or message of its own.
 */
package com.zenrotro.speedtrappro;

public class SpeedTrapException extends Exception
{
}
