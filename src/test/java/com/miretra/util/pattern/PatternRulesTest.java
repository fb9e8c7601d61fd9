/*
 * Checks the pattern package: PatternComparator picks the more specific of two patterns, matching
 * respects the separator, and rules build exclude lists and replacement chains. Single-field rules
 * build a PatternList that leaves out inactive and unparsable inputs. Dual-field rules build a
 * ReplacementChain that applies each rule in turn, and they refuse a right side whose wildcards or
 * variables the left side does not supply.
 */
package com.miretra.util.pattern;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The pattern rules: matching, specificity, lists of excludes and chains of transformations. */
class PatternRulesTest {

  @Test
  void comparatorPrefersTheMoreSpecificPattern() throws Exception {
    PatternComparator c = new PatternComparator();
    Pattern exact = new Pattern("a.b.c", '.');
    Pattern star = new Pattern("a.b.*", '.');
    // The result does not depend on argument order.
    assertSame(exact, c.mostSpecific(exact, star));
    assertSame(exact, c.mostSpecific(star, exact));
    // Two equal patterns have no winner, so the result is null.
    assertNull(c.mostSpecific(exact, new Pattern("a.b.c", '.')));
    // A negated exact pattern ranks below a.b.*.
    assertSame(star, c.mostSpecific(new Pattern("!a.b.c", '.', true), star));
    // Running main with no arguments must only finish without throwing.
    PatternComparator.main(new String[0]);
  }

  /** Each separator is a node of its own, so a literal part beats a wildcard wherever it stands. */
  @Test
  void comparatorRanksPartByPart() throws Exception {
    PatternComparator c = new PatternComparator();
    // Trace of the first pair: the second parts (b) and third parts (?) are equal, and the literal
    // a beats * in the first part, so a.b.? is more specific.
    String[][] pairs = { { "*.b.?", "a.b.?" }, { "?.?.?", "a.b.?" }, { "com.*.util", "com.acme.util" }, { "com.*", "com.acme.*" } };
    for (String[] pair : pairs) {
      Pattern wide = new Pattern(pair[0], '.');
      Pattern narrow = new Pattern(pair[1], '.');
      // Both argument orders are tried for every pair.
      assertSame(narrow, c.mostSpecific(wide, narrow), pair[1]);
      assertSame(narrow, c.mostSpecific(narrow, wide), pair[1]);
    }
  }

  @Test
  void matchingHonoursSeparators() throws Exception {
    assertTrue(new Pattern("com.*.Util", '.').matches("com.acme.Util"));
    // A single * spans one part only, while ** spans several.
    assertFalse(new Pattern("com.*.Util", '.').matches("com.acme.x.Util"));
    assertTrue(new Pattern("com.**.Util", '.').matches("com.acme.x.Util"));
    // A trailing * still matches several parts, here x.Y.
    assertTrue(new Pattern("com.acme.*", '.').matches("com.acme.x.Y"));
    // ? matches exactly one character.
    assertFalse(new Pattern("a.?", '.').matches("a.bc"));
    // A negated pattern matches names that the pattern without the ! does not.
    assertTrue(new Pattern("!com.*", '.', true).matches("org.x"));
    assertEquals(0, new Pattern("**", '.').specificity());
    // An unclosed brace fails when the pattern is built.
    assertThrows(PatternException.class, () -> new Pattern("a.{x", '.'));
  }

  @Test
  void rulesBuildListsAndChains() throws Exception {
    Rule excludes = new SingleFieldRule('.');
    RuleInput off = new RuleInput(excludes, "org.*");
    off.setActive(false);
    PatternList list = new PatternList(Arrays.asList(new RuleInput(excludes, "com.*.test.*"), off, new RuleInput(excludes, "a.{x")));
    // Of three inputs only one counts: the inactive one and the unparsable "a.{x" are left out.
    assertEquals(1, list.count());
    assertTrue(list.matchesAny("com.acme.test.T"));
    // org.x does not match because its rule is inactive.
    assertFalse(list.matchesAny("org.x"));

    Rule transforms = new DualFieldRule('.');
    // parseLine splits the line at the tab into the from and to patterns.
    RuleInput ri = transforms.parseLine("com.{co}.*\tcorp.{co}.*");
    ReplacementChain chain = new ReplacementChain(Arrays.asList(ri, new RuleInput(transforms, "corp.acme.*", "acme.*")));
    // Trace: com.acme.x.Y binds {co}=acme and becomes corp.acme.x.Y, which the second rule turns
    // into acme.x.Y.
    assertEquals("acme.x.Y", chain.apply("com.acme.x.Y").toString());
    // A name that no rule matches passes through unchanged.
    assertEquals("org.x", chain.apply("org.x").toString());
    // The same input given twice is counted twice.
    assertEquals(2, new TransformRuleList(Arrays.asList(ri, ri)).count());
    assertEquals("com.{co}.*\tcorp.{co}.*", transforms.format(ri));

    // The right side has more wildcards than the left side can supply.
    assertThrows(UnmatchedWildcardException.class, () -> transforms.buildToken(new RuleInput(transforms, "a.*", "b.*.*")));
    // Variable y is never bound on the left side.
    assertThrows(UnmatchedVariableException.class, () -> transforms.buildToken(new RuleInput(transforms, "a.{x}", "b.{y}")));
    // An invalid input returns a null token instead of throwing.
    assertNull(new RuleInput(transforms, "a.*", "b.*.*").getToken());
  }
}
