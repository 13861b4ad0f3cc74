/*
 * Empty abstract base class; it declares no fields or methods.
 */
package de.quataro.android.ssp;

public abstract class BaseComponent {
}
