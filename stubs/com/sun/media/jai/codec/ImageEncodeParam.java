/*
 * Stand-in for the JAI codec library's encode parameter marker (outside code, not available here).
 */
package com.sun.media.jai.codec;

public interface ImageEncodeParam {
}
