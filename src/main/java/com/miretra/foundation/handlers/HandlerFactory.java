package com.miretra.foundation.handlers;

import com.miretra.foundation.model.ModelContext;

import org.jdom.Element;

/**
 * Makes the model contexts of a language: one context for each named source, and takes back the
 * factory's saved state.
 */
public interface HandlerFactory {

	public ModelContext createContext(String name);

	public void applyState(Element state);
}
