// Stand-in for Google Mobile Ads' InitializationStatus: what initialising reports; the code reads
// nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
