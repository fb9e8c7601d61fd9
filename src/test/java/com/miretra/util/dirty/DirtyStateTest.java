package com.miretra.util.dirty;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** A dirty flag tells its listeners of real changes only. */
class DirtyStateTest {

  @Test
  void notifiesOnChangesOnly() {
    DirtyState state = new DirtyStateImpl(false);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DirtyLogger(state, new PrintStream(bytes, true), "doc");
    state.setDirty(true);
    state.setDirty(true);
    state.setDirty(false);
    assertEquals("=====> DIRTY STATE CHANGED TO true ON doc" + System.lineSeparator()
        + "=====> DIRTY STATE CHANGED TO false ON doc" + System.lineSeparator(), bytes.toString());
  }
}
