package com.miretra.foundation.undo;

/**
 * The layer style of a layering system: how its layers are drawn. Only some kinds of system have
 * one.
 */
public class UndoManager {
}
