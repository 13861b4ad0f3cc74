package app.serialization;

import java.io.Serializable;
import java.util.Map;

import q1.w_2;

import s1.j_2;

/**
 * Base for serializers: subclasses hand their j_2 configuration to the constructor and read it
 * through config.
 */
public abstract class BaseSerializer extends BaseHolder implements Serializable
{
	private final static Class OBJECT_TYPE = Object.class;

	private final static Class STRING_TYPE = String.class;

	private final static Class CHAR_SEQUENCE_TYPE = CharSequence.class;

	private final static Class ITERABLE_TYPE = Iterable.class;



	private final static Class MAP_ENTRY_TYPE = Map.Entry.class;

	protected final static w_2 UNWRAPPED_ANNOTATION = new w_2("@JsonUnwrapped");


	private final static Class SERIALIZABLE_TYPE = Serializable.class;


	protected final j_2 config;


	/**
	 * Stores config as given, without a null check.
	 */
	protected BaseSerializer(j_2 config)
	{
		this.config = config;
	}

}
