package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for the contents of an open saved game, kept in memory.
 */
public class SnapshotContents
{
	private byte[] data;

	SnapshotContents(byte[] data)
	{
		this.data = data.clone();
	}

	public byte[] readFully() throws IOException
	{
		return data.clone();
	}

	/**
	 * Returns void here; the real one returns whether writing succeeded.
	 */
	public void writeBytes(byte[] content)
	{
		data = content.clone();
	}
}
