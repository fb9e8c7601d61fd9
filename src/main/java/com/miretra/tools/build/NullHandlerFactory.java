/*
 * A HandlerFactory whose contexts do nothing. Each call to createContext returns a new anonymous
 * ModelContext that reports itself invalid and returns null from every getter and from buildModel.
 * The context ignores source, target and property updates, and applyState ignores its element.
 */
package com.miretra.tools.build;

import org.jdom.Element;

import com.miretra.foundation.handlers.HandlerFactory;
import com.miretra.foundation.model.ModelContext;
import com.miretra.foundation.model.ModelNode;
import com.miretra.foundation.model.NodeModel;
import com.miretra.foundation.model.NodeTest;

public class NullHandlerFactory implements HandlerFactory {

	
	/**
	 * The name argument is ignored; a new context object is made on every call.
	 */
	public ModelContext createContext(String arg0) {
		return new ModelContext() {

			@Override
			public Object getRoot() {
				return null;
			}

			@Override
			public void setSource(String arg0) {
				
			}

			@Override
			public void setTarget(String arg0) {
				
			}

			@Override
			public void putProperty(Object arg0, Object arg1) {
				
			}

			@Override
			public boolean isValid() {
				return false;
			}

			@Override
			public NodeTest getNodeTest() {
				return null;
			}

			@Override
			public Object getProperty(Object arg0) {
				return null;
			}

			@Override
			public String getName() {
				return null;
			}

			@Override
			public NodeModel buildModel(ModelNode arg0, boolean arg1,
					boolean arg2) {
				return null;
			}

			@Override
			public String getDescription() {
				return null;
			}};
	}

	public void applyState(Element el) {
		
	}
	

}
