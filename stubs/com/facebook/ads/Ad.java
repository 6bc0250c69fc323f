// Stand-in for the ad network's SDK (com.facebook.ads): an ad service is not rebuilt here.
// It holds only the members this app calls.
package com.facebook.ads;

/**
 * Declares nothing, unlike the SDK's Ad, which has destroy().
 */
public interface Ad {
}
