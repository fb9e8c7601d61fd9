package com.miretra.util.events;

/**
 * Marks a part of the program that hears the application's events: a windowlet that implements
 * it is added to the application's event bus when it is made.
 */
public interface ApplicationListener {
}
