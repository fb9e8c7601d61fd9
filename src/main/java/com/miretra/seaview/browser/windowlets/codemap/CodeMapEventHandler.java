/*
 * Sets the code map's browser event policy. A starting event points at a model component's root,
 * or at the target a proxy event yields for it. Only events with a target are passed to the
 * controller's model hub. Broadcasting keeps the earlier event, nothing is pushed, and going up is
 * refused and does nothing.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.BrowserEventHandler;
import com.miretra.seaview.browser.BrowserProxyEvent;
import com.miretra.seaview.browser.ProjectBrowser;

public class CodeMapEventHandler implements BrowserEventHandler {

    private ProjectBrowser controller;

    public CodeMapEventHandler(ProjectBrowser controller) {
        this.controller = controller;
    }

    public BrowserEvent getEventToBroadcast(BrowserEvent old, BrowserEvent newEvent) {
        return old;
    }

    public BrowserEvent getEventToPush(BrowserEvent old, BrowserEvent newEvent) {
        return null;
    }

    public BrowserEvent getInitialEventFor(ModelComponent mc, BrowserProxyEvent proxy) {
        
        // Falls back to mc.root; a non-null proxy overrides it with the target of its own event
        // for mc, and a fresh Object becomes the event source.
        Element2 target_rs = mc.root;
        if (proxy!=null)
            target_rs = proxy.getEventFor(mc).getTarget();
        
        return new BrowserEvent(new Object(), target_rs);
    }

    public boolean canGoUpFrom(BrowserEvent event) {
        return false;
    }
    public void goUpFrom(BrowserEvent event) {
    }

    public boolean canPerformExternal(BrowserEvent event) {
        return event.getTarget() != null;
    }
    
    public void performExternal(BrowserEvent event) {
        controller.getModelHub().handleEvent(event);
    }

    public BrowserProxyEvent getProxyEvent() {
        return null;
    }

}
