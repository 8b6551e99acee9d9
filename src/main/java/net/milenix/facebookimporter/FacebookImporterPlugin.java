/*
 * Registers an "import from Facebook" action with the host application. On click, the action
 * continues only if a project is loaded or the user creates a new one. It then lazily builds a
 * single FacebookImporter and opens its dialog, and any IOException is shown in an error dialog.
 * init must run before the action fires, because it sets context and window.
 */
package net.milenix.facebookimporter;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

import se.datadosen.milenix.MileNixPlugin;
import se.datadosen.milenix.Msg;
import se.datadosen.milenix.PluginContext;
import se.datadosen.milenix.Tracer;
import se.datadosen.util.Debug;
import se.datadosen.util.MultilingualAction;

public class FacebookImporterPlugin implements MileNixPlugin
{
	PluginContext context;
	JFrame window;
	FacebookImporter importer;

	/**
	 * The label gets a "..." suffix; languageUpdated rebuilds it the same way.
	 */
	MultilingualAction importFromFacebook = new MultilingualAction(Msg.getString(this, "ui.importFromFacebook")  + "...")
	{
		{
			// Resolved relative to this class's package, i.e.
			// net/milenix/facebookimporter/res/facebook.png.
			putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getResource("res/facebook.png")));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// otherwise the user must have decided to cancel the new project
				if (context.getMileNixContext().getExplorer().isProjectLoaded() || context.getMileNixContext().getFrame().newProject())
				{
					Tracer.getInstance().trace("Facebook importer opened");
					// The same importer is reused on later clicks, since getImporter builds one
					// only while the field is null.
					importer = getImporter();
					importer.openDialog();
				}
			}
			catch (IOException ex)
			{
				// The error dialog uses the main frame stored in init as its owner.
				Debug.showErrorDialog(window, ex);
			}
		}

		public void languageUpdated()
		{
			// Recomputes the label from the current translation with the same suffix as the
			// initializer.
			importFromFacebook.putValue(Action.NAME, Msg.getString(this, "ui.importFromFacebook")  + "...");
		}
	};

	FacebookImporter getImporter()
	{
		if (importer == null)
		{
			importer = new FacebookImporter(context.getMileNixContext());
		}
		return importer;
	}

	@Override
	public void init(PluginContext pc)
	{
		context = pc;
		window = pc.getMileNixContext().getFrame();
		// The action is handed to the host before translation upkeep is registered.
		pc.addImportAction(importFromFacebook);
		Msg.maintainTranslated(this);
	}

	@Override
	public boolean onExit()
	{
		// Returns true unconditionally.
		return true;
	}
}
