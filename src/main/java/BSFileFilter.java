/*
 * Swing file-chooser filter that passes folders and any file whose name ends, case-sensitively, in
 * Main.RummyExtension.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BSFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(Main.RummyExtension);
	}

	@Override
	public String getDescription() {
		return Main.RummyExtension;
	}

	/**
	 * Every instance equals every other, and hashCode comes from the fixed description, so the two
	 * agree.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof BSFileFilter;
	}

	@Override
	public int hashCode() {
		return getDescription().hashCode();
	}
}
