package app.serialization;

public abstract class BaseHolder
{

	/**
	 * One shared zero-length array, so empty results need no new allocation.
	 */
	protected final static BaseElement[] EMPTY_ARRAY = new BaseElement[0];



}
