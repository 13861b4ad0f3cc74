/*
 * Contract for string-based HTTP calls: one GET and two POST variants, each returning a String.
 */
package app.prognosis;

public interface HttpTransport {
    String get(String url);
    String postWithMediaType(String url, String data, String mediaType);
    String postJson(String url, String data);
}
