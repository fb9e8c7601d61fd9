package com.miretra.seaview.pages.presenter;

import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import java.io.OutputStream;

import org.jdom.Document;

/**
 * Writes a collected page document in one form (HTML, XML, a chart ...), chosen by the
 * request's extension.
 */
public interface Presenter {

	String getMimeType();

	String getExtension();

	String[] getExtensions();

	void present(PresenterRegistry registry, PageRequest request, PageContext response, Document doc, OutputStream out) throws Exception;

	void presentError(PresenterRegistry registry, PageRequest request, Document doc, OutputStream out) throws Exception;
}
