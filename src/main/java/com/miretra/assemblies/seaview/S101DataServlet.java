/*
 * Serves files from the repository directory over HTTP, choosing a content type from the ending of
 * the path. A path ending in .unzip is served as XML: the suffix is dropped and the stored file is
 * inflated as it is read. A request with no path serves repository.xml. The requested file, after
 * canonicalisation, must lie below the repository directory, or the request is refused.
 */
package com.miretra.assemblies.seaview;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.miretra.util.StreamUtil;

/**
 *  S101DataServlet gives access to the S101 data in the repository.
 */
public class S101DataServlet extends com.miretra.assemblies.seaview.SeaviewServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException {
        String path = req.getPathInfo();

        String contentType;
        boolean zipped = false;

        // Paths shorter than two characters, such as a bare slash, fall through to repository.xml.
        if (path != null && path.length() >= 2) {

            if (path.endsWith(".unzip")) {
                contentType = "text/xml";
                zipped = true;

                // Drops the six characters of .unzip, so /a/data.xml.unzip reads the stored file
                // /a/data.xml.
                path = path.substring(0, path.length() - 6);
            } else if(path.endsWith(".xml")) {
                contentType = "text/xml";
            } else {
                contentType = "application/hsx";
            }
        } else {
            contentType = "text/xml";
            
            //no file given: serve repository.xml
            path = "repository.xml";
        }

        //get the file
        File f = null;
        File root = null;

        try {
            // Canonical forms resolve .. segments and links, so the containment test below
            // compares the real locations.
            f = new File(this.repositoryDir, path).getCanonicalFile();
            root = this.repositoryDir != null ? this.repositoryDir.getCanonicalFile() : null;
        } catch (Exception ex) {
            resp.sendError(400); //bad request..
            return;
        }

        //check that it is inside our path
        boolean outside = true;

        // The walk starts at the parent, so the root itself is never served. With no repository
        // directory, root is null and every request is refused.
        for (File check = f.getParentFile(); check != null;
                check = check.getParentFile()) {
            if (check.equals(root)) {
                outside = false;

                break;
            }
        }

        if (outside) {
            resp.sendError(403); //forbidden

            return;
        }

        //check it exists
        if (f.exists() && f.isFile()) {
            // The value is the file's modification time in milliseconds, written as plain digits.
            resp.setHeader("last-modified", String.valueOf(f.lastModified()));
        } else {
            resp.sendError(404); //not found

            return;
        }

        //set up for output
        resp.setContentType(contentType);

        InputStream in = new BufferedInputStream(new FileInputStream(f));

        if(zipped) {
            in = new InflaterInputStream(in);
        }

        //the work
        final byte[] buf = new byte[128];
        int count;

        try {
            while ((count = in.read(buf)) != -1) {
                resp.getOutputStream().write(buf, 0, count);
            }
        } finally {
        	StreamUtil.closeQuietly(in);
        }
    }


    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException {
        // POST behaves exactly like GET.
        doGet(req, resp);
    }
}
