package com.miretra.assemblies.seaview.any;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.recent.RecentList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FlavorRepoPanel extends JPanel implements FlavorRepoListener
{
	private final RecentList repositories;
	private final JComboBox repoCombo;
	private final List listeners = new ArrayList();
	private final ActionListener comboListener;
	private FlavorSite selectedRepo = null;

	/**
	 * This panel displays an editable combo with a history of flavor repositories.
	 * 
	 * The selectedRepo property is updated when the fireChangeListeners method 
	 * is called, which happens when the selected item in the combo changes
	 * or is edited. Registered change listeners are notified at the same time.
	 * 
	 * A successful connection pushes the repository into the history list.
	 * 
	 * A FlavorSite object (representing the url being entered by the user) 
	 * can be retrieved using the getSelectedRepo method
	 */

	public FlavorRepoPanel(RecentList repositories)
	{
		super();
		this.repositories = repositories;
		repoCombo = new JComboBox();
		repoCombo.setEditable(true);
		repoCombo.setMaximumRowCount(10);

		setLayout(new BorderLayout());
		add(repoCombo, BorderLayout.NORTH);
		// Height is capped at the preferred height, so vertical box layouts stretch the combo only
		// in width.
		setMaximumSize(new Dimension(10000, getPreferredSize().height));

		comboListener = new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				fireChangeListeners();
			}
		};

		repoCombo.addActionListener(comboListener);
		refreshItems();
	}

	public void fireChangeListeners()
	{
		try
		{
			FlavorSite tmpRepo = getSelectedRepo();			
			// getSelectedRepo always builds a new FlavorSite, so this reference test only fails
			// when both are null.
			if (tmpRepo != selectedRepo)
			{
				selectedRepo = tmpRepo;
			}
		}
		catch (MalformedURLException e)
		{
			// A malformed entry keeps the previous selectedRepo, but listeners are still notified
			// below.
			HeadwayLogger.info(" Malformed URL Exception thrown");
		}

		for (int i = 0; i < listeners.size(); i++)
		{
			((ChangeListener) listeners.get(i)).stateChanged(new ChangeEvent(this));
		}
	}

	
	public void onConnectionOk(final FlavorSite repo)
	{
		HeadwayLogger.info(" Connection to flavor repo ok - " + repo.toString());
		// The history and the combo are updated on the event thread, so this callback may arrive
		// from any thread.
		SwingUtilities.invokeLater(new Runnable() {

			public void run()
			{
				repositories.push(repo);
				refreshItems();												
			}
		});
		
	}

	public void onConnectionFailed(final FlavorSite repo)
	{
		HeadwayLogger.info(" Connection to flavor repo failed - " + repo.getUrl());
	}

	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}
	
	public void refreshItems()
	{
		// Detached while rebuilding so that removing and adding items fires no change events;
		// finally reattaches it even if the rebuild throws.
		repoCombo.removeActionListener(comboListener);
		try
		{
			repoCombo.removeAllItems();			
			for (int i = 0; i < repositories.size(); i++)
			{
				FlavorSite repo = (FlavorSite) repositories.get(i);
				// Null entries are skipped; RecentFlavorRepos restores unreadable history entries
				// as null.
				if (repo != null)
				{
					repoCombo.addItem(repo.toString());
				}
			}
		}
		finally
		{
			repoCombo.addActionListener(comboListener);
		}

	}

	public FlavorSite getSelectedRepo() throws MalformedURLException
	{
		if (repoCombo.getSelectedItem() != null)
		{
		return new FlavorSite(repoCombo.getSelectedItem().toString(),this);
	}
		return null;	
	}

	public String getSelectedText()
	{
		// Requires a selected item; with none this throws.
		return repoCombo.getSelectedItem().toString();
	}
	
}
