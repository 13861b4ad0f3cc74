/*
 * Empty abstract base that implements HttpTransport but adds no members, so any subclass must
 * implement all three methods itself.
 */
package app.prognosis;

public abstract class AbstractHttpTransport implements HttpTransport
{



}
