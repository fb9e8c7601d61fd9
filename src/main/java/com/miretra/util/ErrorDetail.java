package com.miretra.util;

/**
 * The details of an error, carried by an ErrorException.
 */
public class ErrorDetail {
}
