// Stand-in for the ad request of the old com.google.ads ad SDK, which is not rebuilt.
package com.google.ads;

public class AdRequest {
}
