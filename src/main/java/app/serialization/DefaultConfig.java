package app.serialization;

import s1.j_2;

public class DefaultConfig extends BaseSerializer
{
	/**
	 * Shared instance, created once when the class loads, around a new j_2.
	 */
	public static final DefaultConfig DEFAULT = new DefaultConfig(new j_2());



	private final static Class[] THROWABLE_CLASSES = new Class[] { Throwable.class };



	public DefaultConfig(j_2 config)
	{
		super(config);
	}


}
