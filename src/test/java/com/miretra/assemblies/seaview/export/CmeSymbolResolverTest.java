package com.miretra.assemblies.seaview.export;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Symbols resolved to source lines by the outside tool (its stand-in in stubs/). */
class CmeSymbolResolverTest {

  @TempDir
  File dir;

  @Test
  void resolvesMethodsTypesAndFallsBackToSimpleNames() throws Exception {
    File src = new File(dir, "Acme/Parser.cs");
    src.getParentFile().mkdirs();
    Files.write(src.toPath(), String.join("\n",
        "namespace Acme.Text",
        "{",
        "    public class Parser",
        "    {",
        "        public Parser(string text) { }",
        "",
        "        public int Parse(string input)",
        "        {",
        "            return input.Length;",
        "        }",
        "    }",
        "}").getBytes("UTF-8"));
    SymbolResolver r = new CmeSymbolResolver(new File("stubs/cme").getAbsolutePath(), dir.getPath());
    SourceRef method = r.resolve("Acme.Text.Parser.Parse(string)");
    assertEquals(src.getPath(), method.getSourceName());
    assertEquals(7, method.getSourceLine());
    assertEquals(3, r.resolve("Acme.Text.Parser").getSourceLine());
    assertEquals(5, r.resolve("Acme.Text.Parser..ctor(string)").getSourceLine());
    // an unknown class: the tool is asked for the class name alone, then for the method name
    assertEquals(7, r.resolve("Acme.Other.Parse(int)").getSourceLine());
    // symbols the tool cannot find at all: line 1, no file
    assertEquals(1, r.resolve("Acme.Text.Missing.Nothing(int)").getSourceLine());
    assertNull(r.resolve("Acme.Text.Missing").getSourceName());
    assertSame(method, r.resolve("Acme.Text.Parser.Parse(string)"));
  }
}
