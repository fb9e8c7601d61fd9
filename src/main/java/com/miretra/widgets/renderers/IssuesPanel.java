package com.miretra.widgets.renderers;

import com.miretra.util.IssueCollection;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a collection of issues grouped by category: a combo chooses the category, a description
 * field tells what the category is and a list shows its issues. The category of an issue is the
 * text before the first colon of its text, or its kind (its class) where there is none.
 */
public class IssuesPanel extends JPanel {

	private final JComboBox categories = new JComboBox();

	private final JTextArea description = new JTextArea(3, 40);

	private final DefaultListModel items = new DefaultListModel();

	private final Map byCategory = new LinkedHashMap();

	public IssuesPanel(String text) {
		super(new BorderLayout(4, 4));
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(new JLabel(text), BorderLayout.NORTH);
		top.add(categories, BorderLayout.CENTER);
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		top.add(description, BorderLayout.SOUTH);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(new JList(items)), BorderLayout.CENTER);
		categories.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCategory((String) categories.getSelectedItem());
			}
		});
	}

	/** Groups the issues by category and shows the first category. */
	public void setIssues(IssueCollection issues) {
		byCategory.clear();
		List all = issues.getIssues();
		for (int i = 0; i < all.size(); i++) {
			Object issue = all.get(i);
			String category = getCategory(issue);
			List list = (List) byCategory.get(category);
			if (list == null) {
				list = new ArrayList();
				byCategory.put(category, list);
			}
			list.add(issue);
		}
		categories.removeAllItems();
		for (Object c : byCategory.keySet())
			categories.addItem(c);
		showCategory(byCategory.isEmpty() ? null : (String) byCategory.keySet().iterator().next());
	}

	/** @return the category of the issue */
	public static String getCategory(Object issue) {
		String s = String.valueOf(issue);
		int colon = s.indexOf(':');
		if (colon > 0)
			return s.substring(0, colon).trim();
		return issue == null ? "Unknown" : issue.getClass().getSimpleName();
	}

	private void showCategory(String category) {
		items.clear();
		List list = category == null ? null : (List) byCategory.get(category);
		if (list == null) {
			description.setText("");
			return;
		}
		description.setText(category + ": " + list.size() + (list.size() == 1 ? " issue" : " issues") + " of this kind were reported.");
		for (int i = 0; i < list.size(); i++) {
			String s = String.valueOf(list.get(i));
			int colon = s.indexOf(':');
			items.addElement(colon > 0 && s.substring(0, colon).trim().equals(category) ? s.substring(colon + 1).trim() : s);
		}
	}
}
