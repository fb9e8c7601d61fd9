/*
 * Maps request extensions to the presenters that write responses, and hands out per-request
 * collectors and response contexts. The constructor registers the built-in presenters, and
 * getPresenter later picks one by the request's extension. An attribute map gives shared key-value
 * storage to whoever holds the registry.
 */
package com.miretra.seaview.pages.presenter;

import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;
import com.miretra.seaview.pages.collectors.Chain2;
import com.miretra.util.Resources;
import com.miretra.util.xml.XmlCollector;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Manages the response generation for the suffix of an {@link PageRequest}.
 */
public class PresenterRegistry {

    public PresenterRegistry(SeaviewApplication context, Resources resources) {
        this.context = context;
        this.resources = resources;

        // Registration order matters: a later presenter claiming an extension that is already
        // registered replaces the earlier one.
        register(new XslPresenter("text/html", new String[] {"html", "htm"}));
        register(new XmlPresenter());
        register(new MatrixPresenter());
        register(new XslPresenter("text/xml", new String[] {"plot"}));
        register(new ReportPresenter());
        register(new ChartPresenter());
        register(new XslPresenter("text/xml", new String[] {"rss"}));
        register(new FeedPresenter());
    }

    private final SeaviewApplication context;
    private final Resources resources;
    private final Map presentersByExtension = new HashMap();
    private final Map attributes = new HashMap();

    /**
     * Each extension is stored separately, so one presenter can answer several; an empty extension
     * array registers nothing.
     */
    public void register(Presenter presenter) {
        String[] extensions = presenter.getExtensions();
        for (int i = 0; i < extensions.length; i++)
            presentersByExtension.put(extensions[i], presenter);
    }

    public final SeaviewApplication getContext() {
        return context;
    }

    public final Resources getResources() {
        return resources;
    }

    /**
     * The request is not consulted; every call returns a new Chain2.
     */
    public XmlCollector createCollector(PageRequest request) throws ReaderException {
        // create a default reader
        return new Chain2();
    }

    public PageContext createResponse(PageRequest request) {
        // The response is built around an element named "response" and bound to System.out, then
        // linked to the application and the request.
        PageContext r = new PageContext(new Element("response"), System.out);
        r.setApplication(context);
        r.setRequest(request);
        return r;
    }

    public Presenter getPresenter(PageRequest request) throws PresenterException {
        Presenter p = (Presenter)presentersByExtension.get(request.getExtension());
        // An unregistered or null extension ends here, with the extension named in the message.
        if (p == null)
            throw new PresenterException("No Presenter registered for extension " + request.getExtension());

        return p;
    }

    public final void putAttribute(Object key, Object value) {
        attributes.put(key,  value);
    }

    public final Object getAttribute(Object key) {
        return attributes.get(key);
    }

}
