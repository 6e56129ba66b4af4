/*
 * File-chooser filter that passes folders and files ending in lower-case .png, so a name like
 * picture.PNG is hidden.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PNGFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(".png");
	}

	@Override
	public String getDescription() {
		return ".png";
	}

	/**
	 * Any two instances are equal, which matches their shared hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof PNGFileFilter;
	}

	@Override
	public int hashCode() {
		return getDescription().hashCode();
	}
}
