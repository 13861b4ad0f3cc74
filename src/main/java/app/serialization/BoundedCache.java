package app.serialization;

import g2.j_2;

import java.io.Serializable;
import java.util.HashMap;

public final class BoundedCache implements Serializable
{

	protected final HashMap entries = new HashMap(8);

	protected final j_2 store;


	public BoundedCache()
	{
		this(2000);
	}

	public BoundedCache(int bufferSize)
	{
		int bufferMaxEntries = bufferSize;
		// Segments are a quarter of the entry limit, capped at 64: 2000 gives 64, 100 gives 25.
		int segmentCount = Math.min(64, bufferMaxEntries >> 2);
		store = new j_2(segmentCount, bufferMaxEntries);
	}



}
