package com.miretra.util.args;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Option parsing as the program's starts use it: switches, named values and positionals. */
class OptionSetTest {

  @Test
  void parsesSwitchesNamedValuesAndPositionals() throws Exception {
    OptionSet options = new OptionSet(ArgParser.tokenize("project.hsp -headless -out=a=b  more"));
    assertTrue(options.hasOption("headless"));
    assertEquals("a=b", options.getOptionalValue("out"));
    assertEquals(2, options.countPositional());
    assertEquals("more", options.getPositional(1).value);
    assertThrows(ParseException2.class, () -> new OptionSet(new String[] {""}));
  }
}
