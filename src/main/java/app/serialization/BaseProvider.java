package app.serialization;

import q1.h_2;

public abstract class BaseProvider extends h_2
{

	protected BaseProvider(BaseHolder src, BoundedCache cacheProvider)
	{
		super(src, cacheProvider);
	}






	/**
	 * Variant with no cache: passes null as the BoundedCache to h_2.
	 */
	public static final class DefaultImpl extends BaseProvider
	{

		public DefaultImpl(BaseHolder src)
		{
			super(src, null);
		}
	}
}
