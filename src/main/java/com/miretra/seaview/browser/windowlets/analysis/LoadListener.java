package com.miretra.seaview.browser.windowlets.analysis;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

/**
 * Waits for a page of a web engine to load, then has a {@link ClickEventListener} hear the clicks
 * on each of its links.
 */
public class LoadListener implements ChangeListener<Worker.State> {

	private final WebEngine engine;

	private final ClickEventListener clicks = new ClickEventListener();

	public LoadListener(WebEngine engine) {
		this.engine = engine;
	}

	public void changed(ObservableValue<? extends Worker.State> value, Worker.State old, Worker.State state) {
		if (state != Worker.State.SUCCEEDED)
			return;
		Document doc = engine.getDocument();
		if (doc == null)
			return;
		NodeList links = doc.getElementsByTagName("a");
		for (int i = 0; i < links.getLength(); i++)
			((EventTarget) links.item(i)).addEventListener(ClickEventListener.CLICK_EVENT, clicks, false);
	}
}
