/*
 * Stand-in for JAI's tile cache interface (outside code, not available here).
 */
package javax.media.jai;

public interface TileCache {

  /** Drops every cached tile. */
  void flush();
}
