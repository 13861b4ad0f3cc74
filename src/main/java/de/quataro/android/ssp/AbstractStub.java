/*
 * Declares an empty abstract class without members; only concrete subclasses can be instantiated.
 */
package de.quataro.android.ssp;

public abstract class AbstractStub {
}
