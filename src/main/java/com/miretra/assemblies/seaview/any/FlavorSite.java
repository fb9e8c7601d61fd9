/*
 * Wraps a flavor repository location given as a URL string. The string is parsed on construction,
 * so an invalid address fails early with MalformedURLException. A site's identity is its display
 * path, which toString, equals and hashCode all use. openRepository installs proxy credentials
 * taken from system properties, opens the repository and reports success or failure to an optional
 * listener; checkForUpdates uses it to compare installed versions with what the repository offers.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.FlavorList;

import java.io.File;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;

public class FlavorSite
{
  private final String url;
  private final FlavorRepoListener listener;
  /**
   * Non-null once the constructor returns.
   */
  private URL parsedUrl = null;

  public FlavorSite(String url, FlavorRepoListener listener) throws MalformedURLException {
    this.url = url;
    this.listener = listener;
    this.parsedUrl = new URL(url);
  }

  public String getUrl() {
    return this.url;
  }

  public URL getParsedUrl() {
    return this.parsedUrl;
  }

  /**
   * Matches any protocol that begins with "file" in any letter case.
   */
  public boolean isFile() {
    return this.parsedUrl.getProtocol().toLowerCase().startsWith("file");
  }

  public String getUrlText() {
    return this.parsedUrl.toString();
  }

  @Override
  public String toString() {
    return getDisplayPath();
  }

  public String getDisplayPath() {
    if (isFile()) {
      // File URLs are shown as absolute local paths; other URLs are shown in external form.
      return new File(this.parsedUrl.getFile()).getAbsolutePath();
    }
    return this.parsedUrl.toExternalForm();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Two sites built from different URL strings are equal when they give the same display path.
    return (obj != null) && ((obj instanceof FlavorSite)) && (toString().equals(obj.toString()));
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  public FlavorRepository openRepository() throws Exception
  {
    try
    {
      String user = System.getProperty("http.proxyUser");
      String pwd = System.getProperty("http.proxyPassword");

      // The authenticator is installed JVM-wide and only when a proxy user is set; the password
      // may be null.
      if (user != null) {
        Authenticator.setDefault(new CredentialsAuthenticator(user, pwd));
      }

      FlavorRepository result = new FlavorRepository(this.parsedUrl);
      if (this.listener != null) {
        this.listener.onConnectionOk(this);
      }
      return result;
    }
    catch (Exception e) {
      if (this.listener != null) {
        this.listener.onConnectionFailed(this);
      }
      // The listener is notified before the original exception is rethrown to the caller.
      throw e;
    }
  }

  public String checkForUpdates(FlavorList installed) throws Exception {
    // Returns null as soon as any installed named flavor has a strictly newer version in the
    // repository. For example, installed 1.0 against repository 1.2 gives compareTo greater than
    // 0, so the result is null. A string is returned only when there is nothing to update, and the
    // repository is opened only when some flavors are installed.
    if ((installed != null) && (installed.getNamedFlavorCount() > 0)) {
      FlavorRepository repo = openRepository();
      for (int i = 0; i < installed.getNamedFlavorCount(); i++) {
        com.miretra.flavor.Flavor installedFlavor = installed.getNamedFlavor(i);
        for (int r = 0; r < repo.size(); r++) {
          FlavorRepository.AvailableFlavor af = repo.getAt(r);

          if ((af.name.equals(installedFlavor.getName())) && (af.version.compareTo(installedFlavor.getVersion()) > 0)) {
            return null;
          }
        }
      }

      return "There are no updates available at \"" + this.parsedUrl.toString() + "\".";
    }
    return "There are no flavors installed.";
  }
}
