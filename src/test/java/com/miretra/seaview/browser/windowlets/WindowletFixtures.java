package com.miretra.seaview.browser.windowlets;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.BlankIcons;
import com.miretra.seaview.browser.Workspace;
import com.miretra.util.job.Job;
import com.miretra.widgets.app.ApplicationContext;
import com.miretra.widgets.layering.LayerCellLabel;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.layering.actions.DiagramCanvas;
import com.miretra.widgets.layering.actions.VisibilityMarkerNode;

import edu.umd.cs.piccolo.PCanvas;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * What the windowlet tests build their browsers from: a project of no files, a workspace that
 * answers only what a test gives it, an application on blank icons, view settings that switch
 * everything off, and a press of the mouse on a canvas, such as on a cell's marker.
 */
public class WindowletFixtures {

	public static final NLanguagePack PACK = new NLanguagePack();

	/** Settings of the language pack that write nothing and match no other project. */
	public static ProjectSettings settings() {
		return new ProjectSettings(PACK) {
			protected void writeSettingsBody(Element el, java.io.File outDir) {
			}

			protected boolean matchesProject(ProjectSettings psb) {
				return false;
			}
		};
	}

	/**
	 * The project "p" with the settings; with shown, its one model is shown[0] as it stands.
	 *
	 * @param shown null for a project of the default components
	 */
	public static ProjectSource source(ProjectSettings settings, ModelComponent[] shown) {
		return new ProjectSource(false, PACK) {
			public String getDisplayName() { return "p"; }
			public String getShortName() { return "p"; }
			protected XbModel loadModel(Job task) { return null; }
			public Graph getGraph(Dicer dicer) { return null; }
			public ProjectSettings getSettings() { return settings; }
			public boolean isLiteView() { return false; }
			public ProjectProxy getProxy() { return null; }
			public ModelComponent[] getComponents() { return shown == null ? super.getComponents() : new ModelComponent[] { shown[0] }; }
			public XbModel getGraphHolder() { return shown == null ? super.getGraphHolder() : shown[0].model; }
		};
	}

	/**
	 * A workspace that answers each method named in answers (name, value, name, value ...) with the
	 * value after it, and every other with null.
	 */
	public static Workspace workspace(Object... answers) {
		List given = Arrays.asList(answers);
		return (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(), new Class[] { Workspace.class },
				(x, m, args) -> given.indexOf(m.getName()) % 2 == 0 ? given.get(given.indexOf(m.getName()) + 1) : null);
	}

	/** An application on blank icons. */
	public static ApplicationContext app() {
		ApplicationContext app = new ApplicationContext();
		app.setTheme(new BlankIcons(), false);
		return app;
	}

	/** Settings that draw cells with a label and switch every option off. */
	public static ViewSettings viewSettings() {
		Object[] self = new Object[1];
		self[0] = Proxy.newProxyInstance(ViewSettings.class.getClassLoader(),
				new Class[] {ViewSettings.class}, (p, m, a) -> m.getName().equals("getRenderer")
						? new LayerCellLabel((ViewSettings) self[0])
						: m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null);
		return (ViewSettings) self[0];
	}

	/** The middle of the cell's expand/collapse marker, in the canvas's view. */
	public static Point2D marker(DiagramCanvas canvas, Cell cell) {
		for (Object n : canvas.findCell(cell).getChildrenReference())
			if (n instanceof VisibilityMarkerNode)
				return ((VisibilityMarkerNode) n).getBounds().getCenter2D();
		return null;
	}

	/** The first button pressed and released on the canvas at p. */
	public static void press(PCanvas canvas, Point2D p) {
		mouse(canvas, MouseEvent.MOUSE_PRESSED, p);
		mouse(canvas, MouseEvent.MOUSE_RELEASED, p);
	}

	/** The first button pressed or released on the canvas at p. */
	public static void mouse(PCanvas canvas, int id, Point2D p) {
		MouseEvent e = new MouseEvent(canvas, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, (int) p.getX(), (int) p.getY(), 1,
				false, MouseEvent.BUTTON1);
		for (MouseListener l : canvas.getMouseListeners())
			if (id == MouseEvent.MOUSE_PRESSED)
				l.mousePressed(e);
			else
				l.mouseReleased(e);
	}
}
