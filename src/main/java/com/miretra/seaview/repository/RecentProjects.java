package com.miretra.seaview.repository;

import com.miretra.seaview.FileProxy;
import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.RepositoryProxy;
import com.miretra.util.recent.RecentList;

import java.io.File;

public class RecentProjects extends RecentList {

	public RecentProjects(int capacity) {
		this(capacity,"recent-projects");
	}
	
	public RecentProjects(int capacity,String label) {
		super(capacity,label);
	}

	/**
	 * Adds a repository proxy
	 * @return true if the proxy was added
	 */
	public boolean addRepositoryProxy(ProjectSource proxy) {
		// A source with no proxy is not recorded and false is returned. getProxy itself may throw,
		// as ModelSource does.
		ProjectProxy proxy2 = proxy.getProxy();
		return proxy2==null ? false : super.push(proxy2);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.miretra.util.recent.RecentList#toPersistString(java.lang.Object)
	 */
	@Override
	protected String toPersistString(Object object) {
		// The label is the stored form and is parsed back by ProjectProxy.fromString. A label that
		// is neither a valid repository string nor an existing file reloads as null.
		ProjectProxy proxy = (ProjectProxy)object;
		return proxy.getLabel();
	}

	/*
	 * (non-Javadoc)
	 * @see com.miretra.util.recent.RecentList#fromPersistString(java.lang.String)
	 */
	@Override
	protected Object fromPersistString(String persisted) {
		return ProjectProxy.fromString(persisted);
	}

	/**
	 * @return The first instance of a file proxy
	 */
	public File getFirstFile() {
		for(int a=0;a<size();a++) {
			ProjectProxy proxy = (ProjectProxy)get(a);
			if(proxy instanceof FileProxy) {
				return ((FileProxy)proxy).file;
			}
		}
		return null;
	}
	
	/**
	 * @return The project's name
	 */
	public String getNameAt(int index) {
		ProjectProxy proxy = (ProjectProxy)get(index);
		if(proxy instanceof FileProxy) {
			return ((FileProxy)proxy).file.getName();
		} else {
			return proxy.toString();
		}
	}

	/**
	 * @return The project's name; for files the last two dot-separated parts are dropped
	 */
	public String getShortNameAt(int index) {
		ProjectProxy proxy = (ProjectProxy)get(index);
		if (proxy instanceof FileProxy) {
			// The last two dot-parts are dropped and the rest joined without dots:
			// "one.two.three.four" gives "onetwo", "alpha.beta.gamma" gives "alpha", and
			// "plain.txt" gives "".
			String[] parts = ( (FileProxy) proxy).file.getName().split("\\.");
			String name = "";
			for (int a = 0; a < parts.length-2; a++) {
				name+=parts[a];
			}
			return name;
		} else if (proxy instanceof RepositoryProxy) {
			String name = ( (RepositoryProxy) proxy).depotName;
			// A full (not lite) view is shown as a " (normal)" suffix on the depot name.
			if(!( (RepositoryProxy) proxy).liteView)
				name+=" (normal)";
			return name;
		} else {
			return proxy.toString();
		}
	}

	public RepositoryProxy getFirstServerProxy() {
		for(int a=0;a<size();a++) {
			ProjectProxy proxy = (ProjectProxy)get(a);
			if(proxy instanceof RepositoryProxy) {
				return (RepositoryProxy)proxy;
			}
		}
		return null;
	}
}
