package com.miretra.seaview;

/**
 * The offenders a language pack finds in a model for a metric: the items that break its
 * threshold, such as the items of a tangle or the fattest items.
 */
public interface Offenders {
}
