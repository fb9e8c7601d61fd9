/*
 * Sets a system property and expands a template that uses it twice. Checks how the template splits
 * into literal and variable parts, that an unterminated ${ stays literal text, and that an unknown
 * variable raises an exception whose message is the variable's name.
 */
package com.miretra.util.vars;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Templates with ${name} parts, expanded from the system properties. */
class VariableExpanderTest {

  @Test
  void expandsTemplatesAndReportsUnknownVariables() throws Exception {
    System.setProperty("u12.dir", "/opt/app");
    VarString t = new VarString("${u12.dir}/conf/${u12.dir}.ini");
    // The parts are variable, "/conf/", variable and ".ini", which makes four, with the variable
    // first.
    assertEquals(4, t.partCount());
    assertTrue(t.isVariable(0));
    assertEquals("/conf/", t.partText(1));
    assertEquals("/opt/app/conf//opt/app.ini", new VariableExpander().expand(t));
    assertEquals("plain ${open", new VarString("plain ${open").toString());
    assertEquals("plain ${", new VariableExpander().expand(new VarString("plain ${")));
    UnknownVariableException ex = assertThrows(UnknownVariableException.class,
        () -> new VariableExpander().expand(new VarString("a${u12.none}b")));
    assertEquals("u12.none", ex.getMessage());
  }
}
