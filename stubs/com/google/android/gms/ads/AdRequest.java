/*
 * Stand-in for Play Services' AdRequest: an empty request built by its Builder; no ad service.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
