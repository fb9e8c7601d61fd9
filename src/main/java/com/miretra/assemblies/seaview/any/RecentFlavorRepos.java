/*
 * Recent-list of flavor repository sites, saved as their URL text and rebuilt into FlavorSite
 * objects when read back. Entries that cannot be converted in either direction become null. After
 * restoring, an empty list is given one default site.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.util.recent.RecentList;

import java.net.MalformedURLException;

public class RecentFlavorRepos extends RecentList
{
	public RecentFlavorRepos(int max)
	{
		// Uses a fixed key name when none is given.
		this(max, "recent-flavor-repositories");
	}

	public RecentFlavorRepos(int max, String name)
	{
		super(max, name);
	}

	
	@Override
	public boolean push(Object item)
	{
		// Items that are not FlavorSite fail this cast, so only sites can be pushed.
		return super.push((FlavorSite)item);
		
	}

	@Override
	protected String toPersistString(Object object)
	{
		try
		{
			return ((FlavorSite)object).getUrlText();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	protected Object fromPersistString(String text)
	{
		try
		{
			// Sites read back here have no listener attached.
			return new FlavorSite(text, null);
		}
		catch (Exception e)
		{
			HeadwayLogger.info("Bad flavor repository: " + text);
			return null;
		}
	}

	@Override
	public void restore(Options result)
	{
		super.restore(result);

		// Added only when nothing was restored, so a saved history is never mixed with the
		// default.
		if (size() == 0)
		{
			// get an initial scan ocation
			try
			{
				push(new FlavorSite("http://toolsuite.example/toolsuite/g/flavors", null));
			}
			catch (MalformedURLException e)
			{
				// this shouldnt happen :) 
			}
		}
	}	
	
}
