package com.miretra.util.config;

/**
 * A configuration lacks a value it must have, or holds one that cannot be used.
 */
public class ConfigException extends Exception {

  public ConfigException(String message) {
    super(message);
  }
}
