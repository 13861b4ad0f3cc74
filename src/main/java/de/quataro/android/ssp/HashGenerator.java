package de.quataro.android.ssp;

import log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * Simple Klasse um einen Hash zu bilden.
 * 
 */
public class HashGenerator {
  /**
   * Shared instance; hash() locks on it because a MessageDigest keeps state between calls.
   */
  private MessageDigest digest;

  private final String algorithm = "SHA-256";

  private final int outputLength = 10;

  /**
   * Konstruktor.
   */
  public HashGenerator() {
    // If SHA-256 is unavailable, digest stays null and hash() returns its input unchanged.
    try {
      digest = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      Logger.info("HashGenerator", "Algorithmus SHA-256 nicht gefunden");
    }
  }

  /**
   * Erzeugt einen Hash. Wenn ein Fehler auftritt, wird der Ursprungswert
   * zurückgegeben.
   * 
   * @param input
   *          zu hashene Eingabedaten
   * @return der Hashwert in Hex-Darstellung
   */
  public String hash(String input) {
    // Null, empty input or a missing digest returns the input as is.
    if (digest != null && input != null && !input.isEmpty()) {
      synchronized (digest) {
        //@formatter:off
        try {
          digest.reset();
          byte[] byteData = input.getBytes("UTF-8");
          digest.update(byteData);
          byte[] hash = digest.digest();
          StringBuffer sb = new StringBuffer();
          for (int i = 0; i < hash.length; i++) {
            // Bytes below 0x10 give a single digit (0x0a becomes "a"). 32 bytes still give at
            // least 32 characters, so the 10-character cut never fails.
            sb.append(Integer.toHexString(0xFF & hash[i]));
          }
          return sb.toString().substring(0, outputLength);
        } catch (UnsupportedEncodingException e) {
          Logger.info("HashGenerator", "UTF-8 ist nicht unterstützter Zeichensatz! " + e);
        }
      }
      //@formatter:on
    }
    // Fallback for the skipped cases and for an encoding failure.
    return input;
  }
}
