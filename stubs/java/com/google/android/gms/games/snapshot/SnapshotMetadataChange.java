package com.google.android.gms.games.snapshot;

/**
 * Stand-in for a change to a saved game's metadata; the stand-in keeps no metadata but the name,
 * so every change is empty.
 */
public class SnapshotMetadataChange
{
	private SnapshotMetadataChange()
	{
	}

	public static final class Builder
	{
		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange();
		}
	}
}
