/*
 * Swing file-chooser filter that passes folders and any file whose name ends, case-sensitively, in
 * Main.ruleExtension.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BSRFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(Main.ruleExtension);
	}

	@Override
	public String getDescription() {
		return Main.ruleExtension;
	}

	/**
	 * Every instance equals every other, and hashCode comes from the fixed description, so the two
	 * agree.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof BSRFileFilter;
	}

	@Override
	public int hashCode() {
		return getDescription().hashCode();
	}
}
