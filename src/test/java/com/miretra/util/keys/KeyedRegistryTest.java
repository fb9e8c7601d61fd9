package com.miretra.util.keys;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Registries and keys: lookup by key, duplicate keys, path keys and interning. */
class KeyedRegistryTest {

  @Test
  void registersByKey() {
    KeyedRegistry r = new KeyedRegistry();
    r.register(new StringKey("a"));
    r.register(new PathKey("x.y.z", '.'));
    assertThrows(DuplicateKeyException.class, () -> r.register(new StringKey("a")));
    assertTrue(r.contains(new StringKey("a")));
    assertEquals("z", ((PathKey) r.lookupByKey("x.y.z")).getName());
    assertEquals(new PathKey("x.y", '.'), new PathKey("x.y.z", '.').getParent());
    assertNotEquals(new PathKey("x.y", '.'), new PathKey("x.y", ':'));
    assertTrue(r.unregister(new StringKey("a")));
    assertEquals(1, r.size());

    Interner in = new Interner();
    String a = new String("k"), b = new String("k");
    assertSame(a, in.intern(a));
    assertSame(a, in.intern(b));
    in.setEnabled(false);
    assertSame(b, in.intern(b));
  }
}
