package com.miretra.seaview.browser.windowlets.analysis;

/**
 * An unchecked exception of the analysis views.
 */
public class AnalysisException extends RuntimeException {
}
