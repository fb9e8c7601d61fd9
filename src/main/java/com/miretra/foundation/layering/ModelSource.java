package com.miretra.foundation.layering;

import org.jdom.Element;

/**
 * A source of layering models that can be written as XML.
 */
public interface ModelSource {

	Element toElement(int target);
}
