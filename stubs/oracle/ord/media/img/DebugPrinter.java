/*
 * Stand-in for the imaging library's debug printer (outside code, not available here). Messages
 * go to the java.util.logging logger "oracle.ord.media.img": level 1 is logged at FINE, level 2
 * at FINER, deeper levels at FINEST.
 */
package oracle.ord.media.img;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugPrinter {

  private static final Logger logger = Logger.getLogger("oracle.ord.media.img");

  private final int level;

  public DebugPrinter(int level) {
    this.level = level;
  }

  public void print(String message) {
    log(level, message, null);
  }

  public void print(Throwable t) {
    log(level, String.valueOf(t), t);
  }

  public static void staticPrint(int level, Throwable t) {
    log(level, String.valueOf(t), t);
  }

  public static void staticDebugPrint(String message) {
    log(1, message, null);
  }

  public static void staticDebugPrint(Throwable t) {
    log(1, String.valueOf(t), t);
  }

  /** Whether staticDebugPrint output is logged at all. */
  public static boolean staticWillDebugPrint() {
    return logger.isLoggable(levelOf(1));
  }

  private static Level levelOf(int level) {
    if (level <= 1) {
      return Level.FINE;
    }
    return level == 2 ? Level.FINER : Level.FINEST;
  }

  private static void log(int level, String message, Throwable t) {
    Level l = levelOf(level);
    if (!logger.isLoggable(l)) {
      return;
    }
    if (t != null) {
      logger.log(l, message, t);
    } else {
      logger.log(l, message);
    }
  }
}
