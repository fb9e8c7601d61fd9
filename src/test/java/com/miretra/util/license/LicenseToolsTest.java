/*
 * Checks the license tools: the printer refuses text that is not a license and a path that does
 * not exist, and the reader refuses a file in the license layout whose fields were written
 * unencrypted. A license built from options without a vendor is refused, the machine id survives a
 * round trip through its string form, and the file checksum equals the CRC32 of the file's bytes,
 * or -1 for a missing file.
 */
package com.miretra.util.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.miretra.util.options.Options;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The license tools: printing a license file, the machine id, the file checksum. */
class LicenseToolsTest {

  @TempDir
  File dir;

  @Test
  void printerRefusesANonLicenseAndAMissingFile() throws Exception {
    File text = new File(dir, "notes.lic");
    Files.write(text.toPath(), "not a license".getBytes("UTF-8"));
    // Plain text fails with the READ_ERROR reason, while a missing path lets FileNotFoundException
    // through unchanged.
    LicenseException ex = assertThrows(LicenseException.class, () -> LicensePrinter.main(new String[] {text.getPath()}));
    assertEquals(LicenseException.READ_ERROR, ex.reason);
    assertThrows(FileNotFoundException.class, () -> LicensePrinter.main(new String[] {new File(dir, "none.lic").getPath()}));
  }

  /** A file in the license layout whose fields were not encrypted with the key is refused. */
  @Test
  void licenseMadeWithoutTheKeyIsRefused() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The layout is a deflated object stream holding an Integer, the vendor and an array of
    // BigInteger fields.
    ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes));
    out.writeObject(Integer.valueOf(1));
    out.writeObject(License.VENDOR);
    BigInteger[] plain = new BigInteger["plain text".length()];
    for (int i = 0; i < plain.length; i++)
      plain[i] = BigInteger.valueOf("plain text".charAt(i));
    out.writeObject(plain);
    out.close();
    LicenseLoader loader = new LicenseReader(RsaDecoder.getInstance());
    assertThrows(LicenseException.class, () -> loader.load(new ByteArrayInputStream(bytes.toByteArray())));
    Options noVendor = new Options();
    noVendor.put(License.LICENSEE, "someone");
    // Options with a licensee but no vendor are refused with BadLicenseException.
    assertThrows(BadLicenseException.class, () -> new LicenseFile(noVendor));
  }

  @Test
  void machineIdAndChecksum() throws Exception {
    MachineId here = MachineId.getInstance();
    // Parsing the string form gives back an equal machine id.
    assertEquals(here, new MachineId(here.toString()));
    assertTrue(here.isValidForThisMachine());
    // A string that cannot be parsed as a number fails with NumberFormatException.
    assertThrows(NumberFormatException.class, () -> new MachineId("x"));
    File f = new File(dir, "data.bin");
    try (FileOutputStream fos = new FileOutputStream(f)) {
      fos.write("checksum me".getBytes("UTF-8"));
    }
    CRC32 crc = new CRC32();
    crc.update("checksum me".getBytes("UTF-8"));
    // A missing file yields -1 instead of an exception.
    assertEquals(crc.getValue(), Checksum.computeChecksum(f.getPath()));
    assertEquals(-1, Checksum.computeChecksum(new File(dir, "none").getPath()));
  }
}
