/*
 * Handles the repository editor page. When an HTTP request carries a "repoEditor" parameter, it
 * parses that XML and deletes the snapshot directories marked selected. It then saves the edited
 * description through the project; otherwise it loads the default description. The result, or a
 * "fault" element, is attached under "repositoryEditor" in the page root. The fields pass state
 * from collect to isInsideRepository and attachRepository, so collect sets repositoryPath before
 * either is used.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Edits the repository description and deletes the selected snapshots.
 */
public class RepositoryEditorCollector extends PageCollector {

  /**
   * repositoryResult is what attachRepository adds to the page, and editedRepository is the parsed
   * request description.
   */
  private Element repositoryResult = null, editedRepository = null;
  private String repositoryPath;

  /**
   * @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext)
   */
  @Override
  public void collect(PageContext con) throws Exception {

    RepositoryFactory project = (RepositoryFactory)con.getProject(true);
    // The absolute base directory is the root under which snapshot paths are built and checked.
    repositoryPath = project.getBaseDirectory().getAbsolutePath();
    PageRequest request = con.getRequest(true);

    if (request.getRequest() instanceof HttpServletRequest) {

      SAXBuilder sax = new SAXBuilder();
      // the edited repository comes from the request, so external entities are not resolved
      sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
      sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Without this parameter nothing is edited or deleted, and the default description is loaded
      // below.
      if (request.getParameter("repoEditor") != null) {

        // The parse runs outside the try further down, so a parse error leaves collect without
        // attaching anything.
        editedRepository =
            sax.build(new StringReader((String)request.getParameter("repoEditor"))).getRootElement();

        for (Iterator divIter = editedRepository.getChildren("project").iterator(); divIter.hasNext();) {

          Element divElement = (Element)divIter.next();
          List snaps = divElement.getChildren("snapshot");
          Element snapElement;

          // The loop runs only while the project has more than one snapshot, so the last one is
          // never deleted. For example, with three selected snapshots, two are deleted and the
          // third stays.
          for (Iterator iter = snaps.iterator(); iter.hasNext() && snaps.size() > 1;) {

            snapElement = (Element)iter.next();
            try {
              // A snapshot with no "selected" attribute throws NullPointerException here. The
              // empty catch below absorbs it and leaves that snapshot untouched.
              if (snapElement.getAttributeValue("selected").equals("true")) {

                // The path is base directory, then the project's name attribute, then the
                // snapshot's location attribute.
                File snapshotFile =
                    new File(
                        repositoryPath
                            + File.separator
                            + divElement.getAttributeValue("name")
                            + File.separator
                            + snapElement.getAttributeValue("location"));

                // Only files whose canonical path lies under the repository base are deleted; any
                // other selected snapshot just loses its flag.
                if (isInsideRepository(snapshotFile)) {
                  divElement.removeContent(snapElement);
                  RepositoryFactory.deleteRecursively(
                      snapshotFile,
                      "Cannot Delete Snapshot Repository");

                  // The list and iterator are fetched again after the removal, so iteration
                  // restarts at the first remaining snapshot with the current count. Snapshots
                  // already passed no longer carry "selected", so they are skipped.
                  snaps = divElement.getChildren("snapshot");
                  iter = snaps.iterator();
                } else
                  snapElement.removeAttribute("selected");
              } else
                snapElement.removeAttribute("selected");

            } catch (NullPointerException e) {
            }
          }
        }
      }
    }
    try {

      if (editedRepository != null) {

        // The element is detached from the document it was parsed into, since a JDOM element can
        // have only one parent.
        repositoryResult =
            project.save(
                (Element)editedRepository.detach()).getRootElement();

      } else {

        repositoryResult = project.loadDefault();
      }

    } catch (JDOMException je) {

      // Each failure is turned into a fault element with a fixed message, so the page always
      // receives some content from this try.
      repositoryResult =
          new Element("fault").setText("repository.xml file is malformed");

    } catch (IOException ex) {

      repositoryResult =
          new Element("fault").setText("Access denied for File : repository.xml ");

    } catch (Exception e) {

      repositoryResult =
          new Element("fault").setText(
              "Unknow Error Occured,. Contact Support ");

    } finally {

      // Runs after success or any caught failure, attaching whichever result was set.
      attachRepository(con.getRoot());
    }
  }

  /**
   * Canonical paths resolve ".." segments, and the separator is appended so that a sibling such as
   * "repo2" does not pass as inside "repo".
   */
  private boolean isInsideRepository(File file) throws IOException {
    String base = new File(repositoryPath).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return file.getCanonicalPath().startsWith(prefix);
  }

  private void attachRepository(Element root) {

    Element repository = addElement(root, "repositoryEditor");
    // The result is detached before adding, since it may still belong to a loaded document.
    repository.addContent(repositoryResult.detach());

  }
}
