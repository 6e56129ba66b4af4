/*
 * Builds a Swing applet, which can also run on its own through main, for preparing a
 * verb-conjugation grid game: maxRows verbs by maxColumns pronouns, plus boat sizes and won/lost
 * messages. Grid contents pass through PassData. getData and putData copy between the widgets and
 * a PassData, while sendData and getData(BufferedReader) write and read the same value-per-line
 * sequence for saved files and the defaults file. Starting a game posts that sequence as form
 * fields, takes the returned game number and hands it to a NewLogReader, whose log is shown
 * through getLog. Rules files fill the grid by replacing verb endings, and makePictures renders
 * each row's verb and answers as cards on PNG pages. initGui must run before the other methods,
 * because it creates the widgets they use.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;


public class Main extends JApplet implements ActionListener, HasLog, Printable {

  private static final long serialVersionUID = 1L;

  JCheckBox RAButton;
  /**
   * Suffix that loadRules cuts off a chosen rules file name to give the name shown in rulesName.
   */
  static String ruleExtension=".bsr.txt";
  /**
   * Appended by the save branch when the chosen name does not already contain it after its first
   * character.
   */
  static String RummyExtension=".rm1";
  String dataDir="data/";
  String rulesDir="data/rules/";
  String pronounTitle = "pronouns";
  String accentsTitle = "Mouse-selectable characters";
  String wonTitle  = "Winning message";
  String lostTitle = "Losing message";
  String rulesTitle = "Rules filename";
  /**
   * Each digit is a boat size preselected in one selector, in order. A digit must be within
   * 1..maxBoatSize to match an item.
   */
  String defaultBoats = "22334";
  /**
   * Name of the defaults file in defPath, which keeps the last grid plus the two chooser
   * directories between runs.
   */
  String defName=".rummy_default.txt";
  String defPath = "";
  String rulesFile, wonText, lostText;
  JTextField wonTextEntry, lostTextEntry;
  String noboatText, boatText;
  JButton loadButton, saveButton;
  /**
   * One grid row per verb and one column per pronoun. The layouts, sendData's counts and the
   * number of cards all derive from these two values.
   */
  static int maxColumns=6,  maxRows=8 ;
  /**
   * Read from the component size at construction and read again in initGui before resize.
   */
  int
        boxw = 120,
        boxh = 30 ,
        maxBoatSize = 4,
        minBoatSize=1,
        APPWIDTH = getSize().width,
        APPHEIGHT = getSize().height;
  

  /**
   * Creates the shared widgets and default texts and first picks the server base. initGui calls
   * this after the filter widgets exist and before any layout uses these fields.
   */
  void setup() {
    getServer();

    gridText = new JTextField[maxRows][maxColumns];
    gridPanel = new JPanel();
    rightPanel = new JPanel();
    enterText = new JTextArea(20, 36);
    rulesName = new JLabel("");
    pronounText = new JTextField[maxColumns];
    pronounPanel = new JPanel();
    noboatText = "No boat";
    boatText = "size ";
    wonText="Well done, you won!";
    lostText="Sorry, you lost.";
    clearText = "clear";
    wonTextEntry = new JTextField(wonText);
    lostTextEntry = new JTextField(lostText);
    verbText = new JTextField[maxRows];
    verbButton = new JButton[maxRows];
    verbPanel = new JPanel();
    clearPanel = new JPanel();
    accentsText = new JTextField();
    ruleType = new JLabel("");
    ruleChange = new JButton("Load Rules File");
    ruleButton = new JButton("Apply Rules");
    ruleEditButton = new JButton("Edit Rules");
    stopServerButton = new JButton("Return to Editor");
    clientButton = new JButton("Open a client");
    serverPanel = new JPanel();
    editPanel = new JPanel();
    info = new JLabel("");
  }

   /**
    * Number of boat selectors. getData packs the chosen sizes into an array of at most this
    * length.
    */
   int 
    maxBoats = 6 ;
    JTextField[][] gridText;
    JPanel gridPanel, rightPanel;
    JTextArea enterText;
    JLabel rulesName;
    JTextField[] pronounText; 
    JPanel pronounPanel;
    JTextField[] verbText;
    JButton[] verbButton;
    JPanel verbPanel,clearPanel;
    JCheckBox landscapeButton;
    JButton allButton;
    String clearText;
    JButton resumeButton;
    JButton pictureButton;
    String resumeText = "View results";
    String pictureText = "Make Image Files for Printing";
    JCheckBox disablePronouns = new JCheckBox("Disable pronouns");
    JComboBox<Object> acrossSelector;
    /**
     * Column width of the game number field launchEntry.
     */
    final int 
        PINDIGITS = 4;
    JTextField 
        accentsText;
    JLabel 
        ruleType;
    JButton 
        ruleChange, ruleButton, ruleEditButton, stopServerButton, 
        clientButton;
    JPanel 
        serverPanel, 
        editPanel;
    JTextField 
        launchEntry;
    JTextPane 
        logData;
    /**
     * True when files may be read and written; initGui sets it. While false, the file buttons are
     * disabled and saveDefaults returns at once.
     */
    boolean 
        signed=false;
    JLabel 
      info;
    JPanel boatPanel = new JPanel();
    /**
     * Replaced in initGui by an array of maxBoats selectors.
     */
    JComboBox<Object>[] boatSelector = new JComboBox[5];
    float
      FAPPWIDTH = APPWIDTH,
      FAPPHEIGHT = APPHEIGHT;

    JPanel mainPanel=new JPanel();
    JPanel allPanel = new JPanel();

    /**
     * Adds a filter choice made of the counter in parentheses and the name; counter 3 with name
     * Red gives "(3) Red".
     */
    public void nameAdded(int counter, String newName) {
    	filterBox.addItem("("+counter+") "+newName);
    }
    
    /**
     * Choices that resetFilter puts back into filterBox; the first one is empty.
     */
    String[] presetFilters = { 
    		"",
    		"Start!","Wrong!","Right!", "End!"
    };
    
    /**
     * Builds the interface once: it decides file access, creates the choosers, filter, boat and
     * grid widgets, restores the defaults file, nests the panels and wires the buttons. The editor
     * (allPanel), the server panel and the rules edit panel share one container and are switched
     * by visibility.
     */
    @SuppressWarnings("unchecked")
	void initGui() {
      try {
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      } catch (Exception e) {
        e.printStackTrace();
      }
      signed=false;
      FilePermission 
        perm = new FilePermission(dataDir,"write");
      // With no applet stub, as when started from main, getAppletContext throws
      // NullPointerException and file access is assumed. In a browser, access depends on the write
      // permission check for dataDir.
      try {
        getAppletContext();
      } catch (NullPointerException e) {
        signed=true;
      }
      try {
        AccessController.checkPermission(perm);
        signed=true;
      } catch (AccessControlException e) {
      }

      if (signed) {
      try {
    	// The home directory path is replaced by the data chooser's canonical directory when
    	// creating the chooser works. Any failure leaves fc and fcr unset.
    	defPath = System.getProperty("user.home")+System.getProperty("file.separator");
       fc = new JFileChooser(dataDir);
       defPath = fc.getCurrentDirectory().getCanonicalPath()+"/";
       fcr = new JFileChooser(rulesDir);
      } catch (Throwable t) {
      }
      }
      filterText=new JTextField();
      filterBox = new JComboBox<Object>();
      // Choosing a filter copies it into the text field and runs the log reader again, if one
      // exists.
      ActionListener f = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				filterText.setText((String)filterBox.getSelectedItem());
				if (logReader!=null) logReader.execute();
			}
      };
      filterBox.addActionListener(f);
      // Pressing Enter in the filter field reruns the reader with the typed text.
      f = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
			
				if (logReader!=null) logReader.execute();
			}
      };
      filterText.addActionListener(f);
      // Needs filterBox, so it must follow its creation.
      resetFilter();
      
      logData = new JTextPane();
      // Creates the grid, verb and pronoun widgets that the rest of this method lays out.
      setup();

      boatPanel = new JPanel();
      boatSelector = new JComboBox[maxBoats];
      resumeButton = new JButton(resumeText);
      pictureButton = new JButton(pictureText);
      landscapeButton = new JCheckBox("Landscape");
      allButton = new JButton("clear all");
      acrossSelector = new JComboBox<>();
      acrossSelector.addItem("2 across");
      acrossSelector.addItem("3 across");
      acrossSelector.addItem("4 across");
      acrossSelector.addItem("5 across");
      acrossSelector.addItem("6 across");
      acrossSelector.addItem("7 across");
      acrossSelector.addItem("8 across");
      acrossSelector.addItem("9 across");
      // makePictures reads the leading digit of the selected item as the number of cards per row,
      // so each item must start with a single digit.
      acrossSelector.setSelectedItem("6 across");

      launchEntry = new JTextField(PINDIGITS);
      JPanel launchPanel = new JPanel();
      launchPanel.add(resumeButton);
      launchPanel.add(launchEntry);

      // Each selector lists the no-boat text and then "size 1" up to "size maxBoatSize"; getData
      // relies on that exact text.
      for (int b=0; b<maxBoats; b++) {
        boatSelector[b] = new JComboBox<Object>();
        boatSelector[b].addItem(noboatText);
        for (int size=0; size<maxBoatSize; size++)
          boatSelector[b].addItem(boatText+(size+1));
        boatPanel.add(new JLabel("boat "+(b+1)));
        boatPanel.add(boatSelector[b]);
      }
      // Preselects the size given by each digit; with "22334" the first five selectors get 2, 2,
      // 3, 3 and 4, and the sixth stays at no boat.
      for (int b=0; b<defaultBoats.length(); b++) {
        boatSelector[b].setSelectedItem(boatText+defaultBoats.charAt(b));
      }
     
      // Hidden, but getData still reads the selectors, so the default boats are still sent.
      boatPanel.setVisible(false);
      allPanel.setLayout(new BorderLayout());
      allPanel.add(new JLabel(" "), BorderLayout.CENTER);

      APPWIDTH = getSize().width;
      APPHEIGHT = getSize().height;
      this.resize(APPWIDTH, APPHEIGHT);

      gridPanel.setLayout(new GridLayout(maxRows, maxColumns));

      JPanel topPanel = new JPanel();
      topPanel.setLayout(new BorderLayout());

      pronounPanel.setLayout(new GridLayout(1, maxColumns + 1));
      verbPanel.setLayout(new GridLayout(maxRows, 1));
      clearPanel.setLayout(new GridLayout(maxRows, 1));
      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new BorderLayout());
      

      JLabel vbox = new JLabel ("verbs ");
      vbox.setPreferredSize(new Dimension(boxw, boxh));
      topPanel.add (vbox, BorderLayout.WEST);

      JPanel actionPanel = new JPanel();
      actionPanel.setLayout (new GridLayout());
      actionPanel.add (acrossSelector);
      actionPanel.add (landscapeButton);
      actionPanel.add (pictureButton);
      actionPanel.add (allButton);

      topPanel.add (actionPanel, BorderLayout.CENTER);

      // The pronoun fields stay hidden. getData and putData still copy them, and applyRules fills
      // them and puts them before the verb forms.
      for (int i = 0; i < maxColumns; i++) {
          pronounText[i] = new JTextField("P"+i);
          pronounText[i].setPreferredSize(new Dimension(boxw, boxh));
          pronounPanel.add(pronounText[i]);
          pronounText[i].setVisible(false);
        }
      for (int i = 0; i < maxRows; i++) {
        verbText[i] = new JTextField("V"+i);
        verbText[i].setPreferredSize(new Dimension(boxw, boxh));
        verbButton[i]=new JButton(clearText);
        // Final copy of the row index for the listener below.
        final int cl=i;
        verbButton[i].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              clearLine(cl);
            }
          });
        // The clear button is 16/30 of a cell wide: 120*16/30 = 64 pixels.
        verbButton[i].setPreferredSize (new Dimension (boxw*16/30,boxh));
        clearPanel.add(verbButton[i]);

        verbPanel.add(verbText[i]);
         }
    
      // Fills the grid row by row: i = 13 with 6 columns gives row 2, column 1.
      for (int i = 0; i < maxRows * maxColumns; i++) {
        gridText[i / maxColumns][i % maxColumns] = new JTextField("");
        gridText[i / maxColumns][i % maxColumns].setFont(new Font("Comic Sans MS", Font.PLAIN, 16));
        gridText[i / maxColumns][i % maxColumns].setPreferredSize(new Dimension(boxw, boxh));
        gridPanel.add(gridText[i / maxColumns][i % maxColumns]);
      }
      if (signed) {
        try {
          // Reads the defaults file in the order saveDefaults writes it: the sendData block, then
          // the data chooser directory, then the rules chooser directory.
          FileReader fr = new FileReader(defPath + defName);
          BufferedReader br = new BufferedReader(fr);
          loadFile(br);
          String defDir = br.readLine();
          String defRulesDir = br.readLine();
          br.close();
          fc = new JFileChooser(defDir);
          fcr = new JFileChooser(defRulesDir);
          
        } catch (Exception defe) {
          // Any failure in reading the defaults falls back to choosers on the built-in
          // directories.
          if (signed)
          try {
          fc = new JFileChooser(dataDir);
          fcr = new JFileChooser(rulesDir);
           } catch (Exception e) { 
          }
        }
      }
      gridPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 4));
      gridPanel.setPreferredSize(new Dimension(boxw * maxColumns, boxh * maxRows));
      gridPanel.setPreferredSize(new Dimension(boxw * maxColumns, boxh * maxRows));
      JPanel bottomPanel = new JPanel();
      rightPanel.setLayout(new BorderLayout());
      mainPanel.setLayout(new BorderLayout());
      JPanel mainbuttonPanel = new JPanel();
      mainbuttonPanel.setLayout (new BorderLayout());
      JButton startButton = new JButton("Start a game");
      loadButton = new JButton("Load File");
      saveButton = new JButton("Save File");
      mainbuttonPanel.add(startButton, BorderLayout.NORTH);
      mainbuttonPanel.add(launchPanel, BorderLayout.SOUTH);
      mainbuttonPanel.add(boatPanel, BorderLayout.CENTER);
      mainPanel.add(mainbuttonPanel, BorderLayout.SOUTH);
      startButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 4));
      
      startButton.setFont(new Font("Comic Sans MS", Font.PLAIN, 26));
      bottomPanel.setLayout(new GridLayout(3,3));

      bottomPanel.add(ruleButton);
      bottomPanel.add(ruleChange);
      bottomPanel.add(rulesName);
      rulesName.setBorder(BorderFactory.createTitledBorder(rulesTitle));
      Border 
        blackline=BorderFactory.createLineBorder(Color.black);

      accentsText.setVisible(false);

      accentsText.setBorder(BorderFactory.createTitledBorder(blackline,accentsTitle));
      wonTextEntry.setBorder(BorderFactory.createTitledBorder(blackline,wonTitle));
      lostTextEntry.setBorder(BorderFactory.createTitledBorder(blackline,lostTitle));
      bottomPanel.add(loadButton);
      bottomPanel.add(saveButton);
      
      bottomPanel.add(ruleEditButton);
      bottomPanel.add(disablePronouns);
      bottomPanel.add(wonTextEntry);
      bottomPanel.add(lostTextEntry);

      // Without file access, every file and rules button is disabled.
      if (!signed) {
        loadButton.setEnabled(false);
        saveButton.setEnabled(false);
        ruleChange.setEnabled(false);
        ruleEditButton.setEnabled(false);
        ruleButton.setEnabled(false);
      }

      JButton exitButton = new JButton("Exit");
      info.setFont(new Font("Comic Sans MS", Font.PLAIN, 26));
 
      serverPanel.setLayout(new BorderLayout());
      serverPanel.add(info, BorderLayout.WEST);
      // The log pane always shows its vertical scroll bar; getLog scrolls it to the end.
      JScrollPane 
        scrolledLog = new JScrollPane(logData);
      scrolledLog.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
      scrolledLog.setPreferredSize(new Dimension(700,400));
      serverPanel.add(scrolledLog, BorderLayout.CENTER);
      serverPanel.add(stopServerButton, BorderLayout.SOUTH);
      filterLabel = new JLabel("Filter text by:");

      JPanel labelPanel = new JPanel();
      JPanel filterPanel = new JPanel();
      filterPanel.setLayout(new BorderLayout());
      labelPanel.add(filterLabel);
      labelPanel.add(filterBox);
      filterBox.setPreferredSize(new Dimension(130, 25));
      filterPanel.add(clientButton, BorderLayout.EAST);
      filterPanel.add(labelPanel, BorderLayout.WEST);
      filterPanel.add(filterText, BorderLayout.CENTER);
      serverPanel.add(filterPanel, BorderLayout.NORTH);
      // Only the editor shows at first; startServer, restartServer and editRules swap the panels.
      serverPanel.setVisible(false);
      editPanel.setVisible(false);
      
      mainPanel.add(rightPanel, BorderLayout.CENTER);
      rightPanel.add(topPanel, BorderLayout.NORTH);
      rightPanel.add(verbPanel, BorderLayout.WEST);
      rightPanel.add(gridPanel, BorderLayout.CENTER);
      rightPanel.add(clearPanel, BorderLayout.EAST);
      rightPanel.add(bottomPanel, BorderLayout.SOUTH);

      allPanel.add(mainPanel, BorderLayout.NORTH);
      allPanel.setPreferredSize(new Dimension(950,480));

      JPanel mainSPanel = new JPanel();
      mainSPanel.setLayout(new BorderLayout());
      mainSPanel.add(allPanel, BorderLayout.WEST);
      mainSPanel.add(serverPanel, BorderLayout.CENTER);
      
      JPanel containerpanel = new JPanel();
      containerpanel.setLayout(new BorderLayout());
      containerpanel.add(mainSPanel,BorderLayout.NORTH);
      containerpanel.add(editPanel,BorderLayout.CENTER);
      containerpanel.setBorder (BorderFactory.createBevelBorder(BevelBorder.RAISED));
      

      // The whole layout scrolls inside the applet if it is larger than the window.
      this.add(new JScrollPane(containerpanel));
      setVisible(true);

      // Buttons registered with this object are told apart in actionPerformed by their label text.
      allButton.addActionListener(this);
      pictureButton.addActionListener(this);
      resumeButton.addActionListener(this);
      ruleEditButton.addActionListener(this);
      loadButton.addActionListener(this);
      saveButton.addActionListener(this);
      ruleChange.addActionListener(this);
      ruleButton.addActionListener(this);
      startButton.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              startServer();
              
            }
          }
        );
      ActionListener stopNow = 
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
        	stopNow();
          }
        };
        // Going back to the editor stops polling and lets the user reopen a game by number.
        ActionListener stopServer = 
            new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                stopServer();
                resumeButton.setEnabled(true);
              }
            };
        ActionListener startClient = 
              new ActionListener() {
                public void actionPerformed(ActionEvent e) {
            	  startClient();
                }
              };
      clientButton.addActionListener(startClient);
      stopServerButton.addActionListener(stopServer);
      exitButton.addActionListener(stopNow);


      setVisible(true);
      // Lays out the enclosing frame again now that the full interface is in place.
      JOptionPane.getFrameForComponent(this).validate();
    }

    boolean 
    	dragMode=false;
    JLabel 
        filterLabel;
    JTextField
    	filterText;
    JComboBox<Object>
    	filterBox;

/**
 * Writes one value, either as a line (asFile > 0) or as a form field named by its sequence number;
 * n = 3 with "je" gives "3=je&". Values are written exactly as given.
 */
void writeOne(String thing, int n, OutputStreamWriter os, int asFile) throws IOException {
	if (asFile>0) {
		os.write(thing+"\n");
	} else {
		os.write(n+"="+thing+"&");
	}
}

/**
 * Reads one line as a decimal int. A missing line or a non-number throws NumberFormatException.
 */
int getInt(BufferedReader br) throws IOException {
	String s;
	s = br.readLine();
	return Integer.parseInt(s);
}

/**
 * Reads the layout that sendData writes: verb count, pronoun count, pronouns, verbs, answers row
 * by row, boat count and sizes, then the accent, won and lost texts. The counts come from the
 * file, so they must fit the PassData arrays. The rules file fields are not read.
 */
PassData getData(BufferedReader br) throws IOException {
	int i,n,ln,numVerbs,numPronouns;
	String s;
	PassData data = new PassData();
	
	numVerbs = getInt(br);
	numPronouns = getInt(br);
	for (i=0; i<numPronouns; i++) {
		s = br.readLine();
		data.pronouns[i]=s;
	}
	for (i=0; i<numVerbs; i++) {
		s = br.readLine();
		data.verbs[i]=s;
	}

	for (i=0; i<numVerbs; i++) {
		for (n=0; n<numPronouns; n++) {
			s = br.readLine();
			data.answers[i][n]=s;
		}
	}
	ln=getInt(br);
	data.boatTypes = new int[ln];
	for (i=0; i<ln; i++) {
		n = getInt(br);
		data.boatTypes[i]=n;
	}
	data.accentsl = br.readLine();
	data.wonText = br.readLine();
	data.lostText = br.readLine();
	return data;
}

/**
 * Last log text shown; getLog uses it to skip redrawing when the reader returns the same text.
 */
String lastOutput = null;
NewLogReader logReader;
Rules ruleStuff;
/**
 * Asks the reader for the named game's log with the current filter text. Unchanged text is
 * returned without touching the pane; new text replaces the pane content and is scrolled to its
 * end.
 */
public String getLog(String newGameName) throws IOException {
	String logUrl="http://www.gameserver.example/gamedata/"+newGameName+"data.new.txt";

	String filterString = "";
	if (filterText!=null)
	  filterString = filterText.getText();
	if (filterString==null)	filterString="";
	String theLog;
	// the reader's thread may call before the new reader is assigned
	if (logReader==null) return lastOutput;
	theLog = logReader.getLog(logUrl,newGameName,filterString);
	if (lastOutput!=null  && lastOutput.equals(theLog)) return theLog;
	lastOutput = theLog;
	logData.setText(theLog);
	// A point far below the top of the text, so scrolling to it brings the newest lines into view.
	Rectangle sr = new Rectangle(0,50000,1,1);
	logData.scrollRectToVisible(sr);
	
	return theLog;
}

/**
 * Writes the grid in the order that getData(BufferedReader) reads it, numbering values from 1 for
 * form output. With 8 rows and 6 columns, fields 1-2 are the dimensions, 3-8 the pronouns, 9-16
 * the verbs, 17-64 the answers and 65 the boat count.
 */
void sendData(OutputStreamWriter os, int asFile) throws IOException {
	int i,n,idx=1;
	PassData pd = getData();
	writeOne(""+maxRows,idx++,os,asFile);
	writeOne(""+maxColumns,idx++,os,asFile);
	for (i=0; i<maxColumns; i++) {
		writeOne(pd.pronouns[i],idx++,os,asFile);
	}
	for (i=0; i<maxRows; i++) {
		writeOne(pd.verbs[i],idx++,os,asFile);
	}
	for (i=0; i<maxRows; i++) {
		for (n=0; n<maxColumns; n++) {
			writeOne(pd.answers[i][n],idx++,os,asFile);
		}
	}
	writeOne(pd.boatTypes.length+"",idx++,os,asFile);
	for (i=0; i<pd.boatTypes.length; i++) {
		writeOne(pd.boatTypes[i]+"",idx++,os,asFile);
	}
	writeOne(pd.accentsl,idx++,os,asFile);
	writeOne(pd.wonText,idx++,os,asFile);
	writeOne(pd.lostText,idx++,os,asFile);
	os.flush();
}


/**
 * Posts the grid as a form body after a type field and reads the first response line as the game
 * number, which goes into both launchEntry and info. startServer builds its reader from info.
 * Returns false after showing any I/O error, and returns false silently on a malformed address.
 */
boolean postNewItem() {
	   DataInputStream dis;
	   String inputLine;
	   try {
           URL url = new URL("http://www.gameserver.example/cgi-bin/gamesend.pl");
           URLConnection urlConn = url.openConnection();
           HttpURLConnection connection = (HttpURLConnection) urlConn;
           connection.setDoInput(true);
           connection.setDoOutput(true);
           connection.setUseCaches (false);
           connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
           connection.setRequestMethod("POST");
           OutputStream os;
           os = connection.getOutputStream();
           // Characters outside ISO-8859-1 are replaced by the encoder rather than sent as they
           // are.
           OutputStreamWriter osw = new OutputStreamWriter(os, "ISO-8859-1");
           osw.write("type=RummyClient&");
		   sendData(osw,0);

           osw.flush();

           dis = new DataInputStream(connection.getInputStream());
	       inputLine = dis.readLine();
		   launchEntry.setText(""+inputLine);
		   info.setText(""+inputLine);
		   dis.close();
		   return true;
   } catch (MalformedURLException me) {
   } catch (IOException ie) {
	   System.out.println(ie);
	   JOptionPane.showMessageDialog(this, "" + ie);
   }
   return false;

}



  /**
   * Copies the widgets into a new PassData. Selectors showing no boat are skipped and the rest are
   * packed to the front, with the size taken from the digit after the "size " prefix: "size 3"
   * gives charAt(5) = '3', so 3. The choices no boat, size 2, size 4 give {2, 4}.
   */
  PassData getData() {
    PassData dat = new PassData();
    dat.accentsl = accentsText.getText();
    dat.rulesFile = rulesFile;
    dat.rulesFileName = rulesName.getText();
    for (int i = 0; i < maxRows; i++) {
      dat.verbs[i]=verbText[i].getText();
      dat.answers[i]=new String[maxColumns];
      for (int n = 0; n < maxColumns; n++) {
        dat.pronouns[n]=pronounText[n].getText();
        dat.answers[i][n]=gridText[i][n].getText();
      }
    }
    dat.lostText = lostTextEntry.getText();
    dat.wonText = wonTextEntry.getText();
    int bt[] = new int[maxBoats],
        actualBoats = 0;

    for (int bs=0; bs<maxBoats; bs++) {
      String typ = (String)boatSelector[bs].getSelectedItem();
      if (!typ.equals(noboatText)) {
        bt[actualBoats++]=((typ.charAt(boatText.length()))-'0');
      }
    }

    
    dat.boatTypes = new int[actualBoats];
    for (int i=0; i<actualBoats; i++) {
      dat.boatTypes[i]=bt[i];
    }
    return dat;
  }


  
  /**
   * Reverse of getData. Apply Rules is enabled only when a rules name is present. All boat
   * selectors are reset first, so if fewer boats are stored, the remaining selectors show no boat.
   */
  void putData(PassData dat) {
    accentsText.setText(dat.accentsl);
    rulesFile=dat.rulesFile;
    rulesName.setText(dat.rulesFileName);
    ruleButton.setEnabled(false);
    if (rulesName.getText().length()>0) ruleButton.setEnabled(true);
    for (int i = 0; i < maxRows; i++) {
      verbText[i].setText(dat.verbs[i]);
      for (int n = 0; n < maxColumns; n++) {
        pronounText[n].setText(dat.pronouns[n]);
        gridText[i][n].setText(dat.answers[i][n]);
      }
    }
    lostTextEntry.setText(dat.lostText);
    wonTextEntry.setText(dat.wonText);
    for (int b=0; b<maxBoats; b++) {
      boatSelector[b].setSelectedItem(noboatText);
    }

    for (int b=0; b<dat.boatTypes.length; b++) {
      boatSelector[b].setSelectedItem(boatText+dat.boatTypes[b]);
    }
  }

/**
 * Returns to the editor and stops and drops the log reader, so getLog returns the last text from
 * then on.
 */
void stopServer() {
  allPanel.setVisible(true);
  serverPanel.setVisible(false);
  if (logReader!=null) {
	  logReader.stop();
	  logReader=null;
  }
}

/**
 * Builds a fresh Rules editor over the current rules file and makes it the only visible panel. A
 * load failure is printed and the editor is still shown.
 */
void editRules() {
	ruleStuff = new Rules(this);
	editPanel.removeAll();
	try {
		ruleStuff.loadRules(rulesFile);
	} catch (IOException ioe) {
		ioe.printStackTrace();
	}
	editPanel.add(ruleStuff);
	
	  allPanel.setVisible(false);
	  serverPanel.setVisible(false);
	  editPanel.setVisible(true);
}
void stopRules() {
	  allPanel.setVisible(true);
	  serverPanel.setVisible(false);
	  editPanel.setVisible(false);	
}

	String serverName = "http://www.gameserver.example/";

	/**
	 * Switches serverName to the alternate base when this code base's host name contains the
	 * mirror name after its first character. A lookup failure, or having no code base when
	 * standalone, keeps the default.
	 */
	void getServer() {
		try {
			InetAddress thisaddr = InetAddress.getByName(getCodeBase().getHost());
			if (thisaddr.getHostName().indexOf("mirrorserver")>0) {
			  serverName = "http://www.mirrorserver.example/";
			}
		} catch (Exception e) {
		}
	}

/**
 * Reopens the log view for the game number typed in launchEntry without posting a new game.
 */
void restartServer() {
	 allPanel.setVisible(false);
	 serverPanel.setVisible(true);
	 resetFilter();
	 logReader = new NewLogReader(launchEntry.getText(),this,serverName);
	 info.setText(launchEntry.getText());
	 logReader.execute();
}

/**
 * Drops names added through nameAdded and restores only the preset filters.
 */
void resetFilter() {
	 filterBox.removeAllItems();
	 for (int i=0; i<presetFilters.length; i++) {
		 filterBox.addItem(presetFilters[i]);
	 }
}

/**
 * Posts a new game. The defaults file is saved whether or not the post works. On success, a reader
 * for the returned number starts polling and the log view replaces the editor.
 */
void startServer() {
	getData();
	if (!postNewItem()) { saveDefaults(); return; }
	resetFilter();
	logReader = new NewLogReader(info.getText(),this,serverName);
	logReader.execute();
	logData.setText("");
	allPanel.setVisible(false);
	serverPanel.setVisible(true);
	saveDefaults();

}

/**
 * In a browser, the client page opens in a new window with the game number. Standalone,
 * getAppletContext throws NullPointerException and the client's main runs in this JVM with the
 * number as its argument.
 */
void startClient() {
	String u = serverName+"start/RummyClient.html?name=Teacher&number="+info.getText();
	try {
		getAppletContext().showDocument(new URL(u),"_blank");
	} catch (MalformedURLException me) {
		System.out.println(me.getMessage());
	} catch (NullPointerException e) {
		String [] args = {info.getText()};
		RummyClient.main(args);
		return;
	}
}

  /**
   * Rewrites the defaults file as sendData's line form followed by the two chooser directories,
   * the order initGui reads. The write sits between clearing the hidden attribute with the attrib
   * command and setting it again. Where that command fails, the exception is printed and writing
   * goes on.
   */
  void saveDefaults() {
	if (!signed) return;
    try {
      File defFile = new File(defPath + defName);
      Runtime.getRuntime().exec(new String[] {"attrib", "-h", defPath + defName}).waitFor();
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      FileOutputStream fos = new FileOutputStream(defPath + defName);
      OutputStreamWriter writer = new OutputStreamWriter(fos);

      sendData(writer,1);

      String cur = fc.getCurrentDirectory().getCanonicalPath();
      String rul = fcr.getCurrentDirectory().getCanonicalPath();
      writer.write(cur + "\n");
      writer.write(rul + "\n");
      writer.flush();
      fos.close();
      Runtime.getRuntime().exec(new String[] {"attrib", "+h", defPath + defName}).waitFor();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * In a browser the applet is only hidden; standalone, the lack of an applet context ends the
   * JVM.
   */
  void stopNow() {
      isRunning = false;
      try {
          getAppletContext();
          setVisible(false);
        } catch (NullPointerException e) {
      System.exit(0);
        }
  }
  boolean newFrog=false;
  boolean isRunning = true;
  JFileChooser fc, fcr;

  /**
   * Fills the pronouns, the accent characters and the grid from the rules file chosen by
   * loadRules. Each rule's ending is tried against every verb row, and a matching row gets stem
   * plus one replacement per column, with the pronoun in front when that is enabled.
   */
  void applyRules() throws IOException {


    File
      myFile = new File(rulesFile);
    FileReader
      fr = new FileReader(myFile);
    BufferedReader
      br = new BufferedReader(fr);
    int
      usePronouns = 0,
      useElision = 0;

    // header: pronoun flag, elision flag, accent characters, then one pronoun per column
    String 

      pronounline = br.readLine();
    // Only the exact text "yes" turns a flag on.
    if (pronounline.equals("yes")) {
      usePronouns=1;
    }
    pronounline = br.readLine();
    if (pronounline.equals("yes")) {
      useElision=1;
    }
    pronounline = br.readLine();
    accentsText.setText(pronounline);
    // Reads exactly maxColumns pronoun lines, one per grid column.
    for (int i = 0; i < maxColumns; i++) {
      pronounline = br.readLine();
      pronounText[i].setText(pronounline);
    }
    String main;
    String[] substitutes=new String[maxColumns];
    int [] appliedRule=new int[maxRows];
    for (int n=0; n<maxRows; n++) {
      appliedRule[n]=0;
    }
    // each rule: an ending to match, followed by one replacement ending per column
    String line = br.readLine();
    while (line != null) {
      // Blank lines between rules are skipped.
      if (line.length()==0) { line=br.readLine(); continue; }
      // Without '_', the verb may be no longer than the ending and must end with it, so the rule
      // matches only a verb equal to the whole line.
      int maxlen=line.length();
      int matchlen=line.length();
      // a leading '_' lifts the verb length limit and lowers the rule's priority
      if (line.charAt(0)=='_') {
        line=line.substring(1,line.length());
        // matchlen is the rule's priority: "_er" gives 3 - 2 = 1, while a whole-verb rule "parler"
        // gives 6.
        matchlen-=2;
        maxlen=128;
      }
      int lineLen = line.length();
      // The replacement lines are read whether or not any row matches, so each rule needs exactly
      // maxColumns of them to keep later rules aligned.
      for (int i = 0; i < maxColumns; i++) {
        substitutes[i]=br.readLine();
      }
      for (int i = 0; i < maxRows; i++) {
        main = verbText[i].getText();
        // A row takes a rule only if its priority is higher than the one already applied. For
        // "parler", "_ler" (2) replaces "_er" (1) and the whole-verb rule (6) replaces both; a tie
        // keeps the earlier rule.
        if (main.length()<=maxlen && matchlen > appliedRule[i] && main.endsWith(line)) {
          // Cuts the ending off: "parler" minus the 2 characters of "er" leaves "parl", and each
          // column then shows "parl" plus its replacement.
          main = main.substring(0, main.length()-lineLen);
          for (int n = 0; n < maxColumns; n++) {
            String displayForm=""+main+substitutes[n];
            // The pronoun is added in front only when the file enables it and the Disable pronouns
            // box is clear.
            if (usePronouns!=0  && !disablePronouns.isSelected()) {
              displayForm=pronounText[n].getText()+" "+main+substitutes[n];
              String unelide=main+substitutes[n];
              if (unelide.length()>0) {
                if (useElision!=0) {
                  // With elision on, the pronoun "je" before a form starting with a vowel becomes
                  // "j'", so "je" with "aime" shows "j'aime".
                  if (pronounText[n].getText().toLowerCase().equals("je")) {
                    if ((unelide.toLowerCase().charAt(0)=='a') || (unelide.toLowerCase().charAt(0)=='e')
                        || (unelide.toLowerCase().charAt(0)=='i') || (unelide.toLowerCase().charAt(0)=='o')
                        || (unelide.toLowerCase().charAt(0)=='u')) {
                      displayForm="j'"+main+substitutes[n];
                    }
                  }
                }
              }
            }
            gridText[i][n].setText(displayForm);
          }
          // Records this rule's priority so that only stronger rules change the row later.
          appliedRule[i]=matchlen;
        }
      }
      line=br.readLine();
    }
    br.close();
  }

  /**
   * Lets the user pick a rules file and keeps its path for applyRules and editRules. The name
   * shown is the file name minus ruleExtension.length() characters, so "verbs.bsr.txt" shows
   * "verbs". Cancelling changes nothing.
   */
  void loadRules() {
    JFileChooser rfc = fcr;
    BSRFileFilter f = new BSRFileFilter();
    rfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    rfc.addChoosableFileFilter(f);
    int returnVal = rfc.showOpenDialog(this);
    if (returnVal != JFileChooser.APPROVE_OPTION) {
      return;
    } else {
      File file = rfc.getSelectedFile();
      try {
    	  rulesFile=file.getPath();
          String rulesRoot=file.getName();
          rulesRoot=rulesRoot.substring(0,rulesRoot.length()-ruleExtension.length());
          rulesName.setText(rulesRoot);
          ruleButton.setEnabled(true);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Writes the current grid as one serialised PassData, a format separate from sendData's lines.
   * Closing the object stream also closes fos.
   */
  void saveFile(FileOutputStream fos) throws IOException {
    ObjectOutputStream
      out = new ObjectOutputStream(fos);
    PassData
      dat;
    dat = getData();
    out.writeObject(dat);
    out.close();
  }

  /**
   * Reads a sendData-format file into the widgets. The reader is left open, so initGui can go on
   * to read the two directory lines that follow.
   */
  void loadFile(BufferedReader br) throws IOException {
    putData(getData(br));
  }
    /**
     * Empties one verb and its row of answers; the pronouns are kept.
     */
    private void clearLine(int row) {
        verbText[row].setText("");
        for (int col = 0; col < maxColumns; col++) {
          gridText[row][col].setText("");
        }
      }

    /**
     * Unlike clearLine, this also empties the pronoun fields.
     */
    private void clearAll() {
        for (int i = 0; i < verbText.length; i++) {
          verbText[i].setText("");
        }

        for (int i = 0; i < pronounText.length; i++) {
          pronounText[i].setText("");
        }
        for (int row = 0; row < maxRows; row++) {
          for (int col = 0; col < maxColumns; col++) {
            gridText[row][col].setText("");
          }
        }
      }
    
    
    /**
     * Dispatches by comparing the action command with each button's label by reference. The
     * command is the label's own String, so each branch runs only for its button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (command==ruleEditButton.getText()) {
  	    editRules();
  	    saveDefaults();
    	  
      } else if (command==allButton.getText()) {
        clearAll();
      } else if (command==pictureButton.getText()) {
        makePicture();
      } else if (command==resumeButton.getText()) {

        restartServer();
      } else if (command==ruleChange.getText()) {
        loadRules();
        saveDefaults();
      } else if (command==ruleButton.getText()) {
        try {
          applyRules();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      } else if (command==loadButton.getText()) {
        BSFileFilter f = new BSFileFilter();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.addChoosableFileFilter(f);

        int returnVal = fc.showOpenDialog(this);

        if (returnVal != JFileChooser.APPROVE_OPTION) {
          return;
        } else {
          File file = fc.getSelectedFile();
          try {
            FileReader fr = new FileReader(file);
            loadFile(new BufferedReader(fr));
            fr.close();
            saveDefaults();
          } catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
      } else if (command==saveButton.getText()) {
        BSFileFilter f = new BSFileFilter();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.addChoosableFileFilter(f);
        int returnVal = fc.showSaveDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
          return;
        } else {
          File file = fc.getSelectedFile();
          try {
              String 
          	    newfil = file.getName(),
          	    defaultname = file.getAbsolutePath();
              // An extension found at index 0, or not found at all, makes the code append it:
              // "notes" is saved as "notes.rm1".
              int extensionIdx = newfil.indexOf(RummyExtension);
              if (extensionIdx<1) {
                defaultname+=RummyExtension;
              }
              
            FileOutputStream fos = new FileOutputStream(defaultname);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            sendData(osw,1);
            osw.close();
            saveDefaults();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
      
    }
    
    /**
     * Shows a placeholder until start builds the real interface.
     */
    @Override
    public void init() {
    	  allPanel = new JPanel();
    	  allPanel.add(new JLabel (" starting "));
    	  this.add(allPanel);
    	  allPanel.revalidate();
    	  setVisible(true);
    }
    
    /**
     * Removes the placeholder and builds the full interface; initGui puts the result into the
     * applet.
     */
    @Override
    public void start() {
      allPanel.removeAll();
      initGui();
    }
    /**
     * Runs the applet's init and start by hand and puts it in a frame. Closing the frame stops the
     * applet and ends the JVM.
     */
    public static void main(String [] args) {
      final Main theApp = new Main();
      
      theApp.init();
      theApp.start();
      final JFrame frame = new JFrame();
      frame.add(theApp);
      frame.pack();
      frame.setVisible (true);
      frame.addWindowListener (new WindowAdapter() {
        public void windowClosing(WindowEvent we) {
          theApp.stopNow();
          frame.dispose();
          System.exit(0);
        }
      });
    }
	/**
	 * Key colour in the card images; makeTransparentText turns pixels of exactly this colour
	 * transparent.
	 */
	Color transPink = new Color (255, 0, 255);

	String dirname = "files/";
	/**
	 * Each grid row gives one card for the verb plus one per answer: 8 rows times 7 cards = 56
	 * cards.
	 */
	int 
        cardRows = maxRows,
        cardColumns = maxColumns + 1;

  Color 
    textColour = new Color (0x05, 0x01, 0x05),
    shadowColour = new Color (0x7D, 0x78, 0x7D);

  FontMetrics
    fontMetrics;
  Font
    myFont;

    /**
     * Loads a class-path resource as an image. Wrapping it in an ImageIcon waits until the image
     * is fully loaded before it is returned; a missing resource is printed and gives null.
     */
    public Image loadImage(String filename) {
      BufferedInputStream bis;
      InputStream is;

      Image img=null;

      try {
        is = getClass().getResourceAsStream(filename);
        bis = new BufferedInputStream(is);
        byte[] buf=bis.readAllBytes();
        bis.close();
        img=Toolkit.getDefaultToolkit().createImage(buf);
      } catch (Exception e) {
          e.printStackTrace();
      }
    
      if (img!=null) {
        return new ImageIcon(img).getImage();
      }
      return null;
    }

  GraphicsEnvironment
    env = GraphicsEnvironment.getLocalGraphicsEnvironment();
  GraphicsDevice
    device = env.getDefaultScreenDevice();
  GraphicsConfiguration
    config = device.getDefaultConfiguration();
  /**
   * Page width in pixels; the height follows from the paper ratio.
   */
  int 
    paperWidth = 2000;
  boolean
    landscape = true;
  BufferedImage
    onePage;
  JLabel
    progress;
  /**
   * Height to width ratio of the card images; makePictures flips it for landscape cards.
   */
  double
    ratio = 1.4142;
  JLabel
    progess;
  Dialog waitDialog;
  /**
   * Draws every card front onto page images and writes each full page as baseFileName_N.png, then
   * does the same for card backs as baseFileName_back_N.png. It runs on a worker thread and hides
   * the wait dialog when it is done.
   */
  void makePictures(String baseFileName) {
    progress.setText ("starting....");
    double
      cardTaper = 5;
    // Takes the leading digit of a choice such as "6 across" as the number of cards per row.
    double
      cols = ((String)acrossSelector.getSelectedItem()).charAt(0)-'0';
    landscape = landscapeButton.isSelected();
    if (landscape) {
      ratio = 1.0 / 1.4142;
    } else {
      ratio = 1.4142;
    }
    double
      margin,
      cardWidth, cardLength,
      pageWidth, pageHeight,
      baseCardWidth = 420.0, baseCardHeight = baseCardWidth*ratio;
    // One card background per grid row, so each row has its own card design.
    Image []
      gameCardImages = new Image [cardRows];
    for (int c=0; c<cardRows; c++) {
      if (landscape) {
        gameCardImages [c] = loadImage(dirname+"lcard"+c+".png");
      } else {
        gameCardImages [c] = loadImage(dirname+"card"+c+".png");
      }
    }
    pageWidth = paperWidth;
    pageHeight = paperWidth*1.4142;
    margin = 0.10;
    // Fits cols cards and cols - 1 gaps of 0.1 card, plus 0.3 card at each side, into the page
    // width. With 6 across: 2000 / (6 + 0.6 + 0.5) is about 281.7 wide, a gap of 28.2, and
    // portrait height 398.4.
    cardWidth = pageWidth/(cols+((0.3 * 2.0)+(margin * (cols - 1.0))));
    cardLength = cardWidth*ratio;
    margin=margin*cardWidth;
    onePage = config.createCompatibleImage((int)pageWidth, (int)pageHeight, Transparency.BITMASK);
    Graphics2D
      page = onePage.createGraphics ();
    page.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    double
      textX = margin, textY = margin;
int
      pageNo=1;
    // Card index runs row by row: index 0 of each row is the verb and index k is the answer in
    // column k - 1.
    for (int card=0; card<cardRows*cardColumns; card++) {
      progress.setText("Processing front "+card+"....");
      int
        pronoun = card%cardColumns,
        row = card/cardColumns;

      BufferedImage
        gameCardImage;
      // Wraps to a new row when a card would cross the right margin. With 6 across, the sixth card
      // ends near 1859, within 2000 - 28.2, but a seventh would not fit.
      if (textX+cardWidth>pageWidth-margin) {
        textX = margin;
        textY+=cardLength+margin;
      }
      // Writes the page once the next card row would cross the bottom margin, then starts a blank
      // page at the top.
      if (textY+cardLength>pageHeight-margin) {
        try {
          ImageIO.write(onePage, "png", new File(baseFileName+"_"+pageNo+".png"));
          pageNo++;
        } catch (Exception e) {
          e.printStackTrace ();
        }
        textY=margin;
        onePage = config.createCompatibleImage((int)pageWidth, (int)pageHeight, Transparency.BITMASK);
        page = onePage.createGraphics ();
        page.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      }
      String cardText=verbText[row].getText();
      if (pronoun>0) cardText=gridText[row][pronoun-1].getText();
      // Cards are rendered at a base size of 420 pixels wide and then scaled into the page cell.
      gameCardImage = makeTransparentText (transPink, gameCardImages[row], cardText, (int)baseCardWidth, (int)baseCardHeight);
      page.setComposite (AlphaComposite.Src);
      page.drawImage (gameCardImage, (int)textX, (int)textY, (int)cardWidth, (int)cardLength, null);
      textX += cardWidth+margin;
    }
    // Writes the last page if anything was drawn on it.
    if (textX>margin || textY>margin) {
      try {
        ImageIO.write(onePage, "png", new File(baseFileName+"_"+pageNo+".png"));
      } catch (Exception e) {
        e.printStackTrace ();
      }
    }
    double
      pictureX = margin, pictureY = margin;
    if (landscape) {
      gameCardImages[0] = loadImage(dirname+"lcardback.png");
    } else {
      gameCardImages[0] = loadImage(dirname+"cardback.png");
    }
    // All backs share one image with no text, rendered once.
    BufferedImage
      gameCardImage = makeTransparentText (transPink, gameCardImages[0], "", (int)baseCardWidth, (int)baseCardHeight);
    pageNo=1;
    for (int card=0; card<cardRows*cardColumns; card++) {
      progress.setText("Processing back "+card+"....");

      if (pictureX+cardWidth>pageWidth-margin) {
        pictureX = margin;
        pictureY+=cardLength+margin;
      }
      if (pictureY+cardLength>pageHeight-margin) {
        try {
          ImageIO.write(onePage, "png", new File(baseFileName+"_back_"+pageNo+".png"));
          pageNo++;
        } catch (Exception e) {
          e.printStackTrace ();
        }
        pictureY=margin;
        onePage = config.createCompatibleImage((int)pageWidth, (int)pageHeight, Transparency.BITMASK);
        page = onePage.createGraphics ();
        page.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      }
      page.setComposite (AlphaComposite.Src);
      page.drawImage (gameCardImage, (int)pictureX, (int)pictureY, (int)cardWidth, (int)cardLength, null);
      pictureX += cardWidth+margin;
    }
    if (pictureX>margin || pictureY>margin) {
      try {
        ImageIO.write(onePage, "png", new File(baseFileName+"_back_"+pageNo+".png"));
      } catch (Exception e) {
        e.printStackTrace ();
      }
    }
    // Hides the modal dialog on the event thread, which releases makePicture's wait.
    EventQueue.invokeLater(() -> waitDialog.setVisible(false));
  }

  /**
   * Walks up the container chain to the nearest Frame to own the wait dialog; gives null if there
   * is none.
   */
  private Frame findParentFrame() {
        Container aParent = this;
        do {
            aParent = aParent.getParent();
            if (aParent instanceof Frame) {
                return (Frame)aParent;
            }
        } while (aParent != null);
        return null;
    }
  /**
   * Asks for a base name, dropping everything from ".png" onward, or uses "default" if the user
   * cancels. It then runs makePictures on a new thread while a modal dialog shows the progress
   * label.
   */
  void makePicture() {
    progress = new JLabel ("Starting to process graphics files");
    PNGFileFilter
        f = new PNGFileFilter();
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.addChoosableFileFilter(f);
    int returnVal = fc.showSaveDialog(this);
    String
      filename = "default";
    
    if (returnVal != JFileChooser.APPROVE_OPTION) {
    } else {
      File file = fc.getSelectedFile();
      try {
        filename = file.getAbsolutePath ();
        if (filename.indexOf (".png")>=1) filename=filename.substring(0,filename.indexOf(".png"));
      } catch (Exception e) {
          e.printStackTrace ();
        }
    }
    final String f2n = filename;
    Runnable r = new Runnable() {
        public void run() {
        	makePictures(f2n);
        }
      };
    Thread t = new Thread (r);

    t.start ();
    progress.setPreferredSize(new Dimension (200, 40));
    Frame parent = findParentFrame ();
    waitDialog = new Dialog (parent);
    waitDialog.setLocationRelativeTo (parent);
    waitDialog.add (progress);
    // A modal dialog blocks here until makePictures hides it.
    waitDialog.setModal (true);
    waitDialog.pack ();
    waitDialog.setVisible (true);
  return;
}
  
/**
 * Prints the last rendered page as a one-page book at a requested 300 DPI, after the user confirms
 * the print dialog. Print errors are ignored.
 */
void printpage() {
    PrinterJob 
      printJob = PrinterJob.getPrinterJob();
    PageFormat
        pf = printJob.defaultPage();

    

    PrinterResolution pres = new PrinterResolution( 300, 300, PrinterResolution.DPI);
    HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
    aset.add(pres);

    Book
      book = new Book();

    book.append ( this, pf);
    printJob.setPageable( book );
    if(printJob.printDialog()) {
    try {
      printJob.print(aset);
    } catch (Exception e) {
    }
    }
}
  
    /**
     * Draws onePage scaled by the smaller of the width and height ratios, so the whole image fits
     * the printable area without distortion. It always reports the page as present; the book holds
     * one page.
     */
    public int print( Graphics g, PageFormat pf, int pn ) {

      try {
        BufferedImage
          myImage = onePage;
        Graphics2D
          sketch = (Graphics2D)g;
        sketch.translate( pf.getImageableX(), pf.getImageableY());
        AffineTransform
          xf = new AffineTransform();
        xf.translate(0.0, 0.0);
        double
          pxrw = pf.getImageableWidth() /myImage.getWidth(),
          pxrh = pf.getImageableHeight()/myImage.getHeight(),
          pxr = Math.min(pxrw, pxrh);
        xf.scale(pxr, pxr);
        sketch.drawRenderedImage (myImage, xf);
      } catch (Exception e) {
          e.printStackTrace ();
        }
      return 0;
    }


  /**
   * Draws image stretched to destWidth by destHeight and makes key-colour pixels transparent. It
   * then draws text centred, with a shadow, at the largest size fitting 3/4 of the width and 7/8
   * of the height.
   */
  public BufferedImage 
  	makeTransparentText (Color theColour, Image image, String text, int destWidth, int destHeight) {
    int 
      destX = 0, destY = 0,
      destCentreX, destCentreY,
      strWidth=1, strTop=0, strBaseline=0, fontSize=85;
    BufferedImage
      imx = config.createCompatibleImage(destWidth, destHeight, Transparency.BITMASK);
    Graphics2D
      gd = imx.createGraphics();
      
    gd.setComposite(AlphaComposite.Src);
gd.drawImage(image,0,0,destWidth,destHeight,null);

    destX=destWidth;
    destY=destHeight;
    destCentreX = destX/2;
    destCentreY = destY/2;
    strWidth = destCentreX+1;
    // shrink the font until the text fits the card
    do {
      if (--fontSize<6) break;
      myFont = new Font("Comic Sans MS", Font.PLAIN, fontSize);
      gd.setFont(myFont);
      fontMetrics = gd.getFontMetrics();
      strWidth = fontMetrics.stringWidth(text);
      strTop = fontMetrics.getHeight();
      strBaseline = destCentreY+fontMetrics.getAscent()/4;

    } while ((strWidth>destX*12/16) || (strTop>destY*14/16));
    int shadowDX=2, shadowDY=2;
    int strX=(destX-strWidth) /2, strY=strBaseline+4;


    // Run before the text is drawn, so only background pixels of the key colour change. The value
    // written has a zero alpha byte, so those pixels become transparent in this bitmask image.
    for (int scanline=0; scanline<imx.getHeight(); scanline++) {
      for (int pixel=0; pixel<imx.getWidth(); pixel++) {
        if (imx.getRGB(pixel, scanline)==theColour.getRGB()) {
          imx.setRGB(pixel, scanline, 0x8f1c1c);
         }
       }
    }
		// The shadow goes 2 pixels right and down first, and the text is drawn over it.
		gd.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gd.setColor (shadowColour);
		gd.drawString(text, strX+shadowDX, strY+shadowDY);
      gd.setColor (textColour);
		gd.drawString(text, strX, strY);
      gd.dispose();
    return imx;
  }
}
