/*
 * Four worker states, whose toString gives German display labels; fromOrdinal maps an int back to
 * a state by declaration order.
 */
package app.prognosis;

public enum WorkerState
{
	WAIT,
	WORK,
	STOP,
	SLEEP;

	/**
	 * An index outside 0..3 throws ArrayIndexOutOfBoundsException; for example, 1 yields WORK, and
	 * reordering the constants changes the mapping.
	 */
	public static WorkerState fromOrdinal(int n)
	{
		return values()[n];
	}

	@Override
	public String toString()
	{
		// Only toString is translated, and name() stays English, so valueOf(toString()) works only
		// for STOP.
		String state = null;
		switch(this)
		{
			case WAIT:
				state = "WARTE";
				break;
			case WORK:
				state = "ARBEITE";
				break;
			case STOP:
				state = "STOP";
				break;
			case SLEEP:
				state = "SCHLAFE";
				break;
		}
		return state;
	}

}
