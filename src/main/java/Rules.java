/*
 * Swing panel for editing conjugation rules. Each row holds an ending, a suffix flag and one form
 * per pronoun column. The JTable reads and writes allWords and suffixes through MyTableModel.
 * resize reallocates both arrays and rebuilds the layout with pronoun fields on top, controls
 * below and the table in the centre. Rules are saved to and loaded from a line-based file:
 * pronouns yes/no, "j'" yes/no, accent letters, maxColumns pronoun lines, then for each rule its
 * ending (prefixed "_" when it is a suffix) followed by maxColumns forms.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class Rules extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	String[] headings = { "ending", "suffix?", "1st", "2nd", "3rd", "1st plural", "2nd plural", "3rd plural" };
	Main parent;

	public Rules(Main mainClass) {
		super(new GridLayout(1, 0));
		parent = mainClass;

		topPanel.setLayout(new GridLayout(1, headings.length));
		// Pads with blank labels so the blanks, the title and the maxColumns pronoun fields fill
		// headings.length cells, which lines the fields up over the form columns.
		for (int i = 0; i < headings.length - maxColumns - 1; i++) {
			topPanel.add(new JLabel(""));
		}
		topPanel.add(new JLabel(parent.pronounTitle));

		for (int i = 0; i < maxColumns; i++) {
			pronounsEntry[i] = new JTextField("");
			topPanel.add(pronounsEntry[i]);
		}

		for (int i = 0; i < headings.length; i++) {
		}
		buttonPanel.setLayout(new GridLayout(2, 3));
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(resetButton);
		JLabel accTitle = new JLabel(parent.accentsTitle);
		accTitle.setHorizontalTextPosition(SwingConstants.RIGHT);
		buttonPanel.add(shortBox);
		buttonPanel.add(accTitle);
		buttonPanel.add(accentsText);
		buttonPanel.add(new JLabel(""));
		buttonPanel.add(pronounsBox);

		saveButton.addActionListener(this);
		cancelButton.addActionListener(this);
		updateButton.addActionListener(this);
		resetButton.addActionListener(this);

		setVisible(true);

		table = new JTable(new MyTableModel());
		int size = 12;
		table.setFont(new Font("Helvetica", Font.PLAIN, size));
		table.setRowHeight(size + 4);
		table.setPreferredScrollableViewportSize(new Dimension(700, 570));
		table.setFillsViewportHeight(true);
		((DefaultCellEditor) table.getDefaultEditor(String.class))
				.setClickCountToStart(1);
		tablePane = new JScrollPane(table);
		add(tablePane);
	}

	JTable table;
	JScrollPane tablePane;

	@Override
	public void actionPerformed(ActionEvent e) {
		String text = e.getActionCommand();
		// Any pending edit is committed first. resize(0) then drops every row and resize(10) gives
		// ten blank ones.
		if (text == resetButton.getText()) {
			if (table.getCellEditor() != null)
				table.getCellEditor().stopCellEditing();
			resize(0);
			resize(10);
		}
		if (text == saveButton.getText()) {
			if (table.getCellEditor() != null)
				table.getCellEditor().stopCellEditing();
			// stopCellEditing can refuse, for example on a value the editor rejects; saving
			// happens only once editing has really ended.
			if (table.isEditing() == false) {
				saveRules();
			}
			return;
		}

		if (text == updateButton.getText()) {
			resize(maxSize + 16);
			return;
		}

		if (text == cancelButton.getText()) {
			parent.stopRules();
			return;
		}
	}

	int maxColumns = Main.maxColumns;
	int maxSize = 0;
	int gridSize = maxColumns + 1;
	/**
	 * maxSize starts at 0, so allWords and suffixes are empty and the table has no rows until
	 * resize or loadRules runs.
	 */
	String[][] allWords = new String[maxSize][gridSize];
	JTextField accentsText = new JTextField("áàâäçéèêëîïôúùûü");
	JTextField[] pronounsEntry = new JTextField[maxColumns];
	JCheckBox pronounsBox = new JCheckBox("Use pronouns");
	JCheckBox shortBox = new JCheckBox("use j' ");

	JButton updateButton = new JButton("Add Space");
	JButton saveButton = new JButton("Save as File");
	JButton cancelButton = new JButton("Return (don't save)");
	JButton resetButton = new JButton("Blank all rules");

	JPanel topPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JPanel gridPanel = new JPanel();

	JScrollPane gridPane = new JScrollPane(gridPanel,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	/**
	 * Parallel to allWords: suffixes[i] is the checkbox of row i.
	 */
	Boolean[] suffixes = new Boolean[maxSize];

	void saveFile(FileOutputStream out) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
		if (pronounsBox.isSelected()) {
			writer.write("yes\n");
		} else {
			writer.write("no\n");
		}
		if (shortBox.isSelected()) {
			writer.write("yes\n");
		} else {
			writer.write("no\n");
		}
		writer.write(accentsText.getText() + "\n");
		for (int i = 0; i < maxColumns; i++) {
			writer.write(pronounsEntry[i].getText() + "\n");
		}
		// Rows with a null or empty ending are not written. The rest produce one ending line plus
		// gridSize - 1 form lines, matching what loadRules reads back.
		for (int i = 0; i < maxSize; i++) {
			if (allWords[i][0] == null)
				// i.e. empty
				continue;
			if (allWords[i][0].length() > 0) {
				// The suffix flag is stored as a leading underscore; for example, ending "er" with
				// the box ticked is written as "_er".
				if (suffixes[i] == Boolean.TRUE) {
					writer.write("_" + allWords[i][0] + "\n");
				} else {
					writer.write(allWords[i][0] + "\n");
				}
				for (int j = 1; j < gridSize; j++) {
					writer.write(allWords[i][j] + "\n");
				}
			}
		}
		writer.close();
	}

	void saveRules() {
		JFileChooser fcr = parent.fcr;
		javax.swing.filechooser.FileFilter rulesFilter = new BSRFileFilter();
		fcr.setFileSelectionMode(JFileChooser.FILES_ONLY);

		fcr.addChoosableFileFilter(rulesFilter);
		if (fcr.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File saveFile = fcr.getSelectedFile();
			try {
				String fileName = saveFile.getName();
				String filePath = saveFile.getAbsolutePath();
				// indexOf below 1 means the extension is absent or at position 0. For example,
				// "verbs" becomes "verbs" plus the extension.
				if (fileName.indexOf(Main.ruleExtension) < 1)
					filePath += Main.ruleExtension;
				saveFile = new File(filePath);
				FileOutputStream outputStream = new FileOutputStream(filePath);
				saveFile(outputStream);
				parent.rulesFile = saveFile.getPath();
				fileName = saveFile.getName();
				// Strips the extension so the parent's label shows only the base name.
				fileName = fileName.substring(0, fileName.length()
						- Main.ruleExtension.length());
				parent.rulesName.setText(fileName);
			} catch (IOException e) {
				System.out.println(e);
				JOptionPane.showMessageDialog(this, "" + e);
			}
		}
	}

	/**
	 * Keeps rows below min(old, new) size. New rows get "" in every column and FALSE, so shrinking
	 * truncates.
	 */
	void resize(int newsize) {
		String newAllWords[][] = new String[newsize][gridSize];
		Boolean[] newSuffixes = new Boolean[newsize];
		for (int i = 0; i < newsize; i++) {
			if (i < maxSize) {
				newSuffixes[i] = suffixes[i];
			} else {
				newSuffixes[i] = Boolean.FALSE;
				for (int j = 0; j < gridSize; j++) {
					newAllWords[i][j] = "";
				}
			}
			for (int j = 0; j < gridSize; j++) {
				if (i < maxSize) {
					newAllWords[i][j] = allWords[i][j];
				}
			}
		}
		allWords = newAllWords;
		maxSize = newsize;
		suffixes = newSuffixes;

		// Rebuilding here also replaces the constructor's single-table GridLayout the first time
		// resize runs.
		removeAll();
		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(buttonPanel, BorderLayout.SOUTH);
		add(tablePane, BorderLayout.CENTER);
		setPreferredSize(new Dimension(720, 450));
		revalidate();
	}

	void loadRules(String loadFileName) throws IOException {
		// Guarantees at least ten free rows before reading. A null name leaves just those blank
		// rows.
		resize(maxSize + 10);
		if (loadFileName == null)
			return;
		File loadFile = new File(loadFileName);
		FileReader inputFile = new FileReader(loadFile);
		BufferedReader buff = new BufferedReader(inputFile);
		String s = buff.readLine();
		boolean checked = false;
		if (s.equals("yes"))
			checked = true;
		pronounsBox.setSelected(false);
		if (checked)
			pronounsBox.setSelected(true);
		s = buff.readLine();
		shortBox.setSelected(false);
		if (s.equals("yes"))
			shortBox.setSelected(true);
		s = buff.readLine();
		accentsText.setText(s);
		for (int i = 0; i < maxColumns; i++) {
			s = buff.readLine();
			pronounsEntry[i].setText(s);
		}
		s = buff.readLine();
		int i = 0;
		while (s != null) {
			// Blank lines between rules are skipped.
			if (s.length() == 0) { s = buff.readLine(); continue; }
			suffixes[i] = Boolean.FALSE;
			// An underscore marks a suffix rule; it is removed and the flag set.
			if (s.charAt(0) == '_') {
				s = s.substring(1, s.length());
				suffixes[i] = Boolean.TRUE;
			}
			allWords[i][0] = s;
			for (int j = 0; j < maxColumns; j++) {
				s = buff.readLine();
				allWords[i][j + 1] = s;
			}
			i++;
			// Grows by half when full; for example, ten rows filled gives resize(15).
			if (i >= maxSize)
				resize(maxSize * 3 / 2);
			s = buff.readLine();
		}
		buff.close();
		// Same size, used only to rebuild the layout after the reload.
		resize(maxSize);
	}

	String[] columnNames = { "ending", "suffix", "1st", "2nd", "3rd",
			"1st plural", "2nd plural", "3rd plural" };

	/**
	 * Table column 1 maps to suffixes. Columns above 1 shift down by one into allWords, so "1st"
	 * (column 2) shows allWords[row][1].
	 */
	class MyTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		public int getColumnCount() {
			return maxColumns + 2;
		}

		int rv = 0;

		public int getRowCount() {
			return maxSize;
		}

		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 1)
				return suffixes[rowIndex];
			else if (columnIndex > 1)
				columnIndex--;

			return allWords[rowIndex][columnIndex];
		}

		public Class getColumnClass(int columnIndex) {
			// Uses row 0's value, so the suffix column is shown as a checkbox (Boolean). This
			// needs a non-null value in row 0.
			return getValueAt(0, columnIndex).getClass();
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// Editing the last row adds five more, so a blank row is always left at the bottom.
			if (rowIndex == maxSize - 1)
				resize(maxSize + 5);
			this.fireTableCellUpdated(rowIndex, columnIndex);
			if (columnIndex == 1)
				suffixes[rowIndex] = (Boolean) value;
			else {
				if (columnIndex > 1)
					columnIndex--;
				allWords[rowIndex][columnIndex] = (String) value;
			}

			doLayout();
			revalidate();
			repaint();
		}
	}
}
