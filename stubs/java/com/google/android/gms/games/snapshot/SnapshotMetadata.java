package com.google.android.gms.games.snapshot;

/**
 * Stand-in for a saved game's metadata: only its name.
 */
public class SnapshotMetadata
{
	private final String uniqueName;

	SnapshotMetadata(String uniqueName)
	{
		this.uniqueName = uniqueName;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}
}
