package com.miretra.foundation.restructuring;

/**
 * Marker interface without methods
 */
public interface RestructureMarker {
}
