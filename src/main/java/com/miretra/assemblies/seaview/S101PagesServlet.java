package com.miretra.assemblies.seaview;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;
import com.miretra.seaview.pages.presenter.Presenter;
import com.miretra.seaview.pages.presenter.PresenterException;
import com.miretra.seaview.pages.presenter.PresenterRegistry;
import com.miretra.util.Resources;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

/**
 * S101PagesServlet serves the report pages of the repository. The path names the page and its
 * form ("/summary.html", "/matrix.xml" ...): the extension picks the presenter, and the page's
 * collector gathers its XML from the repository. The stylesheets are under /tracker/ on the
 * class path.
 */
public class S101PagesServlet extends SeaviewServlet {

	public static final String STYLESHEETS = "/tracker/";

	private PresenterRegistry registry;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		registry = new PresenterRegistry(languagePack, Resources.getResourcePath(STYLESHEETS));
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String path = req.getPathInfo();
		if (path == null || path.length() < 2)
			path = "/summary.html";

		Map parameters = new HashMap();
		for (Iterator it = req.getParameterMap().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			parameters.put(e.getKey(), ((String[])e.getValue())[0]);
		}
		if (defaultProject != null && defaultProject.length() > 0 && !parameters.containsKey("project"))
			parameters.put("project", defaultProject);

		// The page path is taken relative, so the links a page makes to its other forms stay
		// under the servlet.
		PageRequest request = new PageRequest(path.substring(1), parameters, req);
		Presenter presenter;
		try {
			presenter = registry.getPresenter(request);
		} catch (PresenterException e) {
			resp.sendError(404, e.getMessage());
			return;
		}

		// The page is written to a buffer first, so a failure can still send an error page.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			PageContext response = registry.createResponse(request);
			response.setProject(new RepositoryFactory(languagePack, repositoryDir));
			Document doc = new Document(response.getRoot());
			registry.createCollector(request).collect(response);
			presenter.present(registry, request, response, doc, out);
		} catch (FileNotFoundException e) {
			// the page has no stylesheet
			resp.sendError(404, "No page " + path.substring(1));
			return;
		} catch (Exception e) {
			HeadwayLogger.logStackTrace(e);
			Element error = new Element("error");
			error.addContent(new Element("page").setText(request.getPageName()));
			error.addContent(new Element("message").setText(String.valueOf(e.getMessage())));
			out.reset();
			try {
				presenter.presentError(registry, request, new Document(error), out);
			} catch (Exception ex) {
				throw new ServletException(e);
			}
			resp.setStatus(500);
		}
		resp.setContentType(presenter.getMimeType());
		resp.setContentLength(out.size());
		out.writeTo(resp.getOutputStream());
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		doGet(req, resp);
	}
}
