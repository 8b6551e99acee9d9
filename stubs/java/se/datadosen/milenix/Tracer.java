package se.datadosen.milenix;

import java.util.logging.Logger;

/**
 * Stand-in for the host application's usage tracer: it logs each event.
 */
public class Tracer {

  private static final Tracer instance = new Tracer();

  public static Tracer getInstance() {
    return instance;
  }

  public void trace(String event, String... details) {
    Logger.getLogger(Tracer.class.getName()).info(event + (details.length > 0 ? " " + String.join(", ", details) : ""));
  }
}
