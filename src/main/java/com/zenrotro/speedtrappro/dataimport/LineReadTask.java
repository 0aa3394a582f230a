/*
 * Wraps one readLine call on a settable BufferedReader as a Callable, so a single line can be read
 * by whatever runs the task.
 */
package com.zenrotro.speedtrappro.dataimport;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class LineReadTask implements Callable<String>
{
	public static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

	private BufferedReader reader = null;

	@Override
	public String call() throws IOException
	{
		// With no reader set, the task returns null, which is also what readLine returns at the
		// end of the stream.
		if (reader != null)
		{
			return reader.readLine();
		}

		return null;
	}


	public void setReader(BufferedReader reader)
	{
		this.reader = reader;
	}
}
