/*
 * Empty abstract base type with no members, state or behavior.
 */
package de.quataro.android.ssp;

public abstract class AbstractNotifier {
}
