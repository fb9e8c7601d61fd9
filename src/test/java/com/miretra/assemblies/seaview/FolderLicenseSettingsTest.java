package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.util.license.License;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GUI's "licenses" space: with no license file, or a file that is no license, nothing passes. */
class FolderLicenseSettingsTest {

  @TempDir
  File dir;

  @Test
  void nothingIsLicensedWithoutAValidLicenseFile() throws Exception {
    Files.write(new File(dir, "forged.lic").toPath(), "client=1".getBytes("UTF-8"));
    Files.write(new File(dir, "client").toPath(), "1".getBytes("UTF-8"));
    FolderLicenseSettings licenses = new FolderLicenseSettings(dir);
    assertEquals(0, licenses.getLicenseType());
    assertNull(licenses.getDefaultLicense());
    for (String feature : new String[] {"client", "publisher", "build"}) {
      assertFalse(licenses.hasProperty(feature), feature);
      assertFalse(licenses.isEnabled(feature), feature);
      assertFalse(licenses.matchesFlag(feature, 0), feature);
      assertTrue(licenses.isExpired(feature), feature);
      assertTrue(licenses.getStatusMessage(feature).startsWith("No license"), feature);
    }
    assertNull(licenses.getSerial());
    assertNull(new FolderLicenseSettings(new File(dir, "missing")).getLicensee());
  }

  /** The filter that the folder's licenses and a license file given by name both pass refuses each of these. */
  @Test
  void expiredEarlyOrForeignLicenseIsRefused() throws Exception {
    FolderLicenseSettings licenses = new FolderLicenseSettings(dir);
    for (String state : new String[] {"isExpired", "isNotYetValid", "isValidHost"})
      assertFalse(licenses.isValid(refused(state)), state);
  }

  /** A stand-in, not a license: it answers only the filter's three questions, and the one named goes against it. */
  private static License refused(String state) {
    return (License) Proxy.newProxyInstance(License.class.getClassLoader(), new Class[] {License.class}, (proxy, method, args) ->
        method.getName().equals("isValidHost") ? !state.equals("isValidHost") : method.getName().equals(state));
  }
}
