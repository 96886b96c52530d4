/*
 * Collects backup settings (raw-data days, aggregated-data days, output directory) either from
 * console prompts or from a Swing form, chosen by the displayMode property. It checks free disk
 * space against the size reported by BackupThread and then runs the backup while showing progress.
 * Accepted settings go into optionMap, which is passed to BackupThread. The flow is backupOptions,
 * then confirmBackUp on a new thread (after showMessage in GUI mode), then ProgressMenu. Any
 * rejected input or shortage of space loops back to backupOptions. The instance fields frame,
 * contentPane, constraints, b, sizeHash and freeBytes are shared across these steps and their
 * worker threads.
 */
package com.adventnet.netflow.dbutils;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

public class SelectOptions
{
	private  String outDir = "";//NO I18N
	/**
	 * Keys used are raw, aggr, outDir, mysqlHome and displayMode, each stored as a String. A
	 * non-empty map is read back by backupOptions to refill the fields on a later pass.
	 */
	public  HashMap optionMap = new HashMap();
	private  JTextField outDirField;
	private JTextField rawField, aggrField;
	private String mysqlHome = "";//NO I18N
	private  JButton okButton;
	private  JFrame frame;
	private  JLabel label;
	private Container contentPane;
	private GridBagConstraints constraints;
	/**
	 * Created in confirmBackUp and read by ProgressMenu. Its counter field is polled as the count
	 * of finished tables.
	 */
	public BackupThread b;
	JButton submit, cancel;;
	int tSize = 0;
	/**
	 * Stays "windows" unless main overwrites it with the lower-cased os.name, so building the
	 * class without main always takes the Windows paths.
	 */
	private static String osName = "windows";
	private ProgressMonitor progressBar;
	private Hashtable sizeHash = new Hashtable();
	/**
	 * Set only by getFreeSpace. confirmBackUp compares it against sizeRequired, so getFreeSpace
	 * must run before that comparison.
	 */
	private double freeBytes = 0D;
	private String rawPeriod = "3";//NO I18N
	private String aggrPeriod = "10";//NO I18N
	private String displayMode = "true";//NO I18N
	private String buildNumber = "";//NO I18N
	/**
	 * Shared by every console pass, so repeated prompts read successive lines of standard input.
	 */
	private BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in));

	public SelectOptions(String home)
	{
		this.mysqlHome = home;

		// On Windows the default output directory is the root of the drive that holds home. For
		// example, home "D:\app\mysql" gives "D:" plus the separator.
		if( osName.startsWith("windows")) {//NO I18N
			StringTokenizer sB = new StringTokenizer(home, ":");//NO I18N
			String drive = sB.nextToken();
			this.outDir = drive + ":" + File.separator;//NO I18N
		}
		else {
			this.outDir = System.getProperty("user.home");
		}
		// Resolved against the process working directory, one level up.
		String backupPropFile = ".."+File.separator+"Backup.properties";//NO I18N
		Properties backupProp = new Properties();
		try {
			FileInputStream fis = new FileInputStream( new File(backupPropFile));
			backupProp.load(fis);
			if (fis != null) {
				fis.close();
			}
		} catch (Exception e) {
			System.out.println("Could not read the Backup.properties file");//NO I18N
			e.printStackTrace();
		}
		// If the file is missing, the load fails and is only logged, and displayMode keeps its
		// "true" default. buildNumber is null when the key is absent.
		displayMode = backupProp.getProperty("displayMode", displayMode);//NO I18N
		buildNumber = (String)backupProp.get("buildNumber");//NO I18N
	}

	public void backupOptions()
	{
		// On a repeat pass, the last accepted values are restored so the form or prompts start
		// from them.
		if (optionMap != null && !optionMap.isEmpty()) {
			this.rawPeriod = (String)optionMap.get("raw");//NO I18N
			this.aggrPeriod = (String)optionMap.get("aggr");//NO I18N
			this.outDir = (String)optionMap.get("outDir");//NO I18N
		}
		if (displayMode.equalsIgnoreCase("false"))
		{
			boolean input = false;
			// Repeats all three prompts until every check passes. A rejected answer means entering
			// all three values again.
			while (!input) {
				System.out.println("Enter the Raw Data Period to be backed up (in Days) :");//NO I18N
				try {

					String s = consoleReader.readLine();
					this.rawPeriod = s;
				} catch (Exception e) {
				}
				System.out.println("Enter the Aggregated Data Period to be backed up (in Days) :");//NO I18N
				try {

					String s = consoleReader.readLine();
					this.aggrPeriod = s;
				} catch (Exception e) {
				}
				System.out.println("Enter the directory where the Backup to be stored :");//NO I18N
				System.out.println("( Please select a directory outside of NetFlow Analyzer installation directory )");//NO I18N
				try {

					String s = consoleReader.readLine();
					this.outDir = s;
				} catch (Exception e) {
				}
				// The pattern also matches the empty string, which is why the empty checks below
				// are made separately. For example, "12" passes, while "1a" and "-3" fail.
				Pattern p = Pattern.compile("([0-9]*)");//NO I18N
				Matcher m1 = p.matcher(this.rawPeriod);
				Matcher m2 = p.matcher(this.aggrPeriod);
				String netflowHome = System.getProperty("java.home");//NO I18N
				// The installation directory is taken as java.home plus ../../NetFlow. If
				// getCanonicalPath throws, jbossHome stays empty, and contains("") is true for
				// every path, so every directory would be rejected.
				File nfHome = new File(netflowHome + File.separator + ".." + File.separator + ".." + File.separator + "NetFlow");//NO I18N
				String jbossHome = "";//NO I18N
				try {
					jbossHome = nfHome.getCanonicalPath();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				if (this.rawPeriod.equals("") || this.aggrPeriod.equals("") || !m1.matches() || !m2.matches() || this.outDir == null || this.outDir.equals(""))//NO I18N
				{
					System.out.println("Please enter appropriate values in the corresponding places.");//NO I18N
					input = false;
				} else if (this.outDir.contains(jbossHome)) {
					System.out.println("Please select any directory outside of NetFlow Analyzer directory. Backup cannot be stored inside the NetFlow Analyzer installation directory");//NO I18N
					input = false;
				} else {
					input = true;
				}
			}
			optionMap.put("raw", this.rawPeriod);//NO I18N
			optionMap.put("aggr", this.aggrPeriod);//NO I18N
			optionMap.put("outDir", this.outDir);//NO I18N
			optionMap.put("mysqlHome", this.mysqlHome);//NO I18N
			optionMap.put("displayMode", this.displayMode);//NO I18N
			System.out.println("Calculating the Disk Space required for Back up...");//NO I18N
			// The size check runs on its own thread. confirmBackUp either starts the backup or
			// calls backupOptions again.
			Thread t1 = new Thread(new confirmBackUp());
			t1.start();

		}// end of displayMode if
		else
		{
			// Hides a frame left over from an earlier pass, such as a caution or size dialog,
			// before a fresh form is built.
			if (frame != null) {
				frame.setVisible(false);
			}
			// pack() later resizes the frame to its preferred size, so the half-screen size from
			// CenteredFrame does not last.
			frame = new CenteredFrame("Select BackUp Options");//NO I18N
			contentPane = frame.getContentPane();
			contentPane.setLayout(new GridBagLayout());
			contentPane.setBackground(UIManager.getColor("control"));//NO I18N
			// constraints
			constraints = new GridBagConstraints();
			// Column 0 holds the three labels. RELATIVE gridy stacks each new component below the
			// previous one.
			constraints.gridx = 0;
			constraints.gridy = GridBagConstraints.RELATIVE;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			constraints.insets = new Insets(2, 2, 2, 2);
			constraints.anchor = GridBagConstraints.CENTER;
			contentPane.add(label = new JLabel("Enter the Raw Data Period to be backed up (in Days) :", JLabel.RIGHT), constraints);//NO I18N
			label.setDisplayedMnemonic('n');
			contentPane.add(label = new JLabel("Enter the Aggregated Data Period to be backed up (in Days) :", JLabel.RIGHT), constraints);//NO I18N
			label.setDisplayedMnemonic('h');
			contentPane.add(label = new JLabel("Please select the directory to back up the data :", JLabel.RIGHT), constraints);//NO I18N
			label.setDisplayedMnemonic('c');
			// Switches to column 1, restarting at row 0, so each text field sits beside its label.
			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.CENTER;
			contentPane.add(rawField = new JTextField(rawPeriod),constraints);
			rawField.setFocusAccelerator('n');
			constraints.gridx = 1;
			constraints.gridy = GridBagConstraints.RELATIVE;
			contentPane.add(aggrField = new JTextField(aggrPeriod), constraints);
			aggrField.setFocusAccelerator('h');
			contentPane.add(outDirField = new JTextField(outDir), constraints);
			JButton browseButton;
			// RELATIVE gridx places Browse in the next free column of row 2, to the right of the
			// directory field.
			constraints.gridx = GridBagConstraints.RELATIVE;
			constraints.gridy = 2;
			contentPane.add(browseButton = new JButton("Browse"), constraints);//NO I18N
			outDirField.setFocusAccelerator('c');
			constraints.gridy = 3;
			constraints.gridx = 0;
			contentPane.add(label = new JLabel("( Please select a directory outside of NetFlow Analyzer installation directory )", JLabel.RIGHT), constraints);//NO I18N
			label.setDisplayedMnemonic('c');
			constraints.gridy = GridBagConstraints.RELATIVE;
			constraints.gridx = 1;
			constraints.anchor = GridBagConstraints.EAST;
			contentPane.add(okButton = new JButton("OK"), constraints);//NO I18N
			okButton.setSize(1, 1);
			okButton.setMnemonic('o');
			constraints.gridy = GridBagConstraints.RELATIVE;
			constraints.gridx = 2;
			contentPane.add(cancel = new JButton("Cancel"), constraints);//NO I18N
			okButton.setMnemonic('o');
			// Only a directory can be chosen. Cancelling the chooser leaves the field unchanged.
			browseButton.addActionListener(new ActionListener() {//The listener for browse button
			public void actionPerformed(ActionEvent actionEvent) {
						JFileChooser fc = new JFileChooser();
						JList list = new JList();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// 0 is JFileChooser.APPROVE_OPTION.
						if (0 == fc.showOpenDialog(list)) {
						File file = fc.getSelectedFile();
						outDirField.setText(file.getPath());
					}
				}
			});
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {

					Pattern p = Pattern.compile("([0-9]*)");//NO I18N
					Matcher m1 = p.matcher(rawField.getText());
					Matcher m2 = p.matcher(aggrField.getText());
					String netflowHome = System.getProperty("java.home");//NO I18N
					File nfHome = new File(netflowHome + File.separator + ".." + File.separator + ".." + File.separator + "NetFlow");//NO I18N
					String jbossHome = "";//NO I18N
					try {
						jbossHome = nfHome.getCanonicalPath();
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					outDir = outDirField.getText();
					// Unlike console mode, the directory must already exist. outDir has already
					// been overwritten from the field, so the typed text persists into the next
					// pass even when rejected.
					if (rawField.getText().equals("") || aggrField.getText().equals("") || !m1.matches() || !m2.matches() || outDir.equals("") || !(new File(outDir).isDirectory()))//NO I18N
					{
						cautionMessage();
					} else if (outDirField.getText().contains(jbossHome)) {
						cautionMessageForDirectorySelect();
					} else {
						// The map is updated only after every check passes, so a rejected entry
						// leaves the earlier map values in place.
						optionMap.put("raw", rawField.getText());//NO I18N
						optionMap.put("aggr", aggrField.getText());//NO I18N
						optionMap.put("outDir", outDir);//NO I18N
						optionMap.put("mysqlHome", mysqlHome);//NO I18N
						optionMap.put("displayMode", displayMode);//NO I18N
						frame.setCursor(Cursor.WAIT_CURSOR);
						frame.setVisible(false);
						// showMessage reuses this hidden frame and its contentPane to show the
						// calculating notice, then starts confirmBackUp.
						showMessage();
					}
				}
			});
			// Cancelling or closing the window ends the process with status 1.
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					System.exit(1);
				}
			});
			frame.pack();
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					System.exit(1);
				}
			});
			frame.setResizable(false);
			frame.setVisible(true);
		} // end of else
	}

	/**
	 * Sizes the frame to half the screen in each dimension and places its corner at a quarter,
	 * which centres it. The name argument is not used.
	 */
	public class CenteredFrame extends JFrame
	{
		public CenteredFrame(String name) {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screenSize = tk.getScreenSize();
			int screenHeight = screenSize.height;
			int screenWidth = screenSize.width;
			setSize(screenWidth/2, screenHeight/2);
			setLocation(screenWidth/4, screenHeight/4);
		}
	}

	public HashMap getOptions()
	{
		return optionMap;
	}

	/**
	 * Fetches the table count and required size, then, in console or GUI form, either moves on to
	 * ProgressMenu or sends the user back to backupOptions.
	 */
	public class confirmBackUp implements Runnable
	{
		public void run()
		{
			b = new BackupThread(optionMap);
			// Expected to hold an Integer under tableSize and a Double under sizeRequired. Both
			// are cast directly, so a missing key fails on unboxing.
			sizeHash = b.getTableList();
			if (displayMode.equalsIgnoreCase("false")) {
				System.out.println("The total Number of Tables to be backed up is : " + (Integer)sizeHash.get("tableSize"));
				// getFreeSpace is called inside this print, which also sets freeBytes before the
				// comparison two lines below.
				System.out.println("The disk space available in this Drive is : " + getFreeSpace());
				System.out.println("The disk space required for backup is : "  + getRequiredSpace());
				// The test uses sizeRequired alone, while getRequiredSpace shows that figure plus
				// the extra size read from FreeSpace.txt.
				if (freeBytes > (Double)sizeHash.get("sizeRequired")) {
					System.out.println("Backing up the data...");
					Thread t = new Thread(new ProgressMenu());
					t.start();
				}
				else {
					System.out.println("Free disk space is less than required. Kindly reduce the number of days to be backed up.");
					backupOptions();
				}
			}
			else {
			// Clears and detaches the same contentPane object, refills it, and reinstalls it with
			// setContentPane. It keeps its GridBagLayout from backupOptions.
			contentPane.removeAll();
			frame.remove(contentPane);
			frame.setCursor(Cursor.DEFAULT_CURSOR);
			constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = GridBagConstraints.RELATIVE;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			constraints.insets = new Insets(2, 2, 2, 2);
			constraints.anchor = GridBagConstraints.CENTER;
			contentPane.add(label = new JLabel("The total Number of Tables to be backed up is : " + (Integer)sizeHash.get("tableSize"), JLabel.RIGHT), constraints);//NO I18N
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			contentPane.add(label = new JLabel("The disk space available in this Drive is : " + getFreeSpace(), JLabel.RIGHT), constraints);//NO I18N
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			contentPane.add(label = new JLabel("The disk space required for backup is : " + getRequiredSpace(), JLabel.RIGHT), constraints);//NO I18N
			// The free-space labels above have already set freeBytes, so this branch choice sees
			// the current value.
			if (freeBytes > (Double)sizeHash.get("sizeRequired")) {
				constraints.gridx = 0;
				constraints.gridy = 3;
				constraints.gridwidth = 2;
				constraints.gridheight = 2;
				constraints.anchor = GridBagConstraints.EAST;
				contentPane.add(submit = new JButton("Proceed"), constraints);//NO I18N
				constraints.gridx = GridBagConstraints.RELATIVE;
				contentPane.add(cancel = new JButton("Cancel"), constraints);//NO I18N
				cancel.setMnemonic('o');
				cancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						System.exit(1);
					}
				});
				submit.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						frame.setCursor(Cursor.WAIT_CURSOR);
						Thread t = new Thread(new ProgressMenu());
						t.start();
					}
				});
			}
			else {
				contentPane.add(label = new JLabel("Free disk space is less than required. Kindly reduce the number of days to be backed up.", JLabel.RIGHT), constraints);//NO I18N
				constraints.gridwidth = 2;
				constraints.gridheight = 2;
				contentPane.add(okButton = new JButton("Back"), constraints);//NO I18N
				// Back rebuilds the options form. backupOptions hides this frame first.
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						backupOptions();
					}
				});
			}
			frame.setContentPane(contentPane);
			frame.setResizable(false);
			frame.pack();
			frame.setVisible(true);
		}
		}
	}

	/**
	 * Returns the free space on outDir's volume as text and records the raw byte count in
	 * freeBytes. On any exception in the non-Windows branch it returns "0B" without updating
	 * freeBytes.
	 */
	public String getFreeSpace()
	{
		String freeSpace = "0B";//NO I18N
		double bytes = 0D;
		String path = (String)optionMap.get("outDir");//NO I18N
		if(osName.startsWith("windows")) {
			try {
				// Takes the text before the first colon as the drive, so "E:\bk" gives "E". A path
				// with no colon throws, and the exception leaves bytes at 0.
				String drive = path.substring(0, path.indexOf(":"));
				String dataPath = this.mysqlHome + File.separator + ".." + File.separator + "data";//NO I18N
				// The script gets the drive and the data directory next to mysqlHome. waitFor
				// makes sure the script has finished before its output file is read.
				Process p = Runtime.getRuntime().exec("cscript GetFreeSpace.vbs "+ drive + " " +dataPath);
				p.waitFor();
				// Only the first line, free bytes, is read here. getRequiredSpace reads the second
				// line of the same file.
				BufferedReader br = new BufferedReader(new FileReader(this.mysqlHome + File.separator+ ".." + File.separator + "bin" + File.separator + "FreeSpace.txt"));//NO I18N
				String s = br.readLine();
				if (s != null) {
					bytes = Double.parseDouble(s);
				}
			}
			catch(Exception ee) {
				ee.printStackTrace();
			}
		}
		else {
		try {
			// A space in the path routes back to option entry. bytes stays 0, so the size shown is
			// "0.0bytes" and freeBytes becomes 0.
			if (path.contains(" ")) {//NO I18N
				if (displayMode.equalsIgnoreCase("true")) {
					contentPane.removeAll();
					frame.remove(contentPane);
					frame.setCursor(Cursor.DEFAULT_CURSOR);
					constraints = new GridBagConstraints();
					constraints.gridx = 0;
					constraints.gridy = GridBagConstraints.RELATIVE;
					constraints.gridwidth = 1;
					constraints.gridheight = 1;
					constraints.insets = new Insets(2, 2, 2, 2);
					constraints.anchor = GridBagConstraints.CENTER;
					contentPane.add(label = new JLabel("Backup directory name should not cotain special charaters and spaces ", JLabel.RIGHT), constraints);//NO I18N
					contentPane.add(okButton = new JButton("Back"), constraints);//NO I18N
					okButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							backupOptions();
						}
					});
				}
				else {
					System.out.println("Backup directory name should not cotain special charaters and spaces");
					backupOptions();
				}
			} else {
				// Reads all of df's output one byte at a time until end of stream.
				Process p = Runtime.getRuntime().exec("df " + path);//NO I18N
				InputStream reader = new BufferedInputStream(p.getInputStream());
				StringBuffer buffer = new StringBuffer();
				while (true) {
					int c = reader.read();
					if (c == -1) {
						break;
					}
					buffer.append((char) c);
				}
				String outputText = buffer.toString();
				reader.close();
				// Line one is df's header. Line two is split on spaces, and the fourth column
				// (available) is multiplied by 1000 to get bytes.
				StringTokenizer tokenizer = new StringTokenizer(outputText,"\n");//NO I18N
				String line;
				long totalDiskSpace = 0;
				tokenizer.nextToken(); // This line is description so skip it
				if (tokenizer.hasMoreTokens()) {
					line = tokenizer.nextToken(); // Next line is interested one
					StringTokenizer tokenizer2 = new StringTokenizer(line, " ");//NO I18N
					// A wrapped line with fewer than four columns leaves bytes at 0.
					if (tokenizer2.countTokens() >= 4) {
						tokenizer2.nextToken(); // skip filesystem
						totalDiskSpace = Long.parseLong(tokenizer2.nextToken())* 1000; // total space
						tokenizer2.nextToken(); // skip used
						bytes = Double.parseDouble(tokenizer2.nextToken())* 1000; // available space
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return freeSpace;
		}
		}
		freeBytes = bytes;
		// Values are decimal units. For example, 5,300,000,000 bytes becomes 5300 MB; since that
		// is over 1024, it becomes round(5.3) = 5, shown as "5.0 GB". 1,500,000 becomes "2.0 MB".
		// Values at or below 1,000,000 are shown as raw bytes.
		if (bytes > 1000000D) {
			bytes = Math.round(bytes / 1000000D);
			freeSpace = bytes + " MB";//NO I18N
			if (bytes > 1024D) {
				bytes = Math.round(bytes / 1000D);
				freeSpace = bytes + " GB";//NO I18N
			}
		} else {
			freeSpace = bytes + "bytes";//NO I18N
		}
		return freeSpace;
	}

	/**
	 * args[0] is the database home directory. It is needed to build the default drive and the data
	 * and bin paths.
	 */
	public static void main(String args[]) {
		String home = args[0];
		Properties prop = System.getProperties();
		osName = prop.getProperty("os.name").toLowerCase(); //NO I18N
		SelectOptions sOptions = new SelectOptions(home);
		sOptions.backupOptions();
	}

    /**
     * Runs b on a new thread and polls it once a second until that thread terminates, reporting
     * counter against tableSize.
     */
    public class ProgressMenu implements Runnable
	{
		public void run()
		{
				Thread t1 = new Thread(b);
				t1.start();

				if (displayMode.equalsIgnoreCase("true")){
					// Waits until at least one table is done before hiding the confirm frame and
					// opening the monitor. If counter never leaves 0, this loop never ends.
					while (b.counter == 0)
					{
						try {
							 Thread.sleep(1000);
						 }
						 catch(Exception ee) {
							 ee.printStackTrace();
						 }
					}
					frame.setVisible(false);

					 // The monitor ranges from 0 to tableSize. It has no parent component.
					 progressBar = new ProgressMonitor(null, "Back up in progress...", "", 0, (Integer)sizeHash.get("tableSize"));//NO I18N
					progressBar.setProgress(0);
				while (t1.getState()!=Thread.State.TERMINATED)
				{
					progressBar.setProgress(b.counter);
					String s = b.counter + " table(s) completed out of " + (Integer)sizeHash.get("tableSize") + " tables";//NO I18N
					if (s != null) {
						progressBar.setNote(s);
					}
					// Cancelling the monitor ends the whole process with status 1, even while the
					// backup thread is still running.
					if (progressBar.isCanceled()) {
                        progressBar.close();
                        System.exit(1);
                    }
					 try {
						Thread.sleep(1000);
					}
					 catch(Exception ee) {
						 ee.printStackTrace();
					 }
				}
				// Reaching the maximum lets the monitor close itself before the finish frame is
				// built.
				progressBar.setProgress((Integer)sizeHash.get("tableSize"));
				showFinish();
			}
			else {
				// Console mode prints progress each second, then exits with status 0 once the
				// backup thread has terminated.
				while (t1.getState()!=Thread.State.TERMINATED)
				{
					System.out.println( b.counter + " table(s) completed out of " + (Integer)sizeHash.get("tableSize") + " tables");//NO I18N
					try {
						 Thread.sleep(1000);
					 }
					 catch(Exception ee) {
						 ee.printStackTrace();
					 }
				}
				System.out.println("Back up process completed sucessfully.");//NO I18N
				System.out.println("Back up is present in "+ outDir);//NO I18N
				System.exit(0);
			}
		}
	} // Progressbar End

	/**
	 * Replaces the frame with a final confirmation. Both the OK button and the close button end
	 * the process with status 0.
	 */
	public void showFinish()
	{
		frame.setVisible(false);
		frame = new CenteredFrame("Confirm");//NO I18N
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// These locals shadow the contentPane and constraints fields, so the field contentPane
		// still refers to the earlier pane.
		Container contentPane = frame.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.setBackground(UIManager.getColor("control"));//NO I18N
		// constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.anchor = GridBagConstraints.CENTER;
		contentPane.add(label = new JLabel("Back up process completed sucessfully.", JLabel.RIGHT), constraints);//NO I18N
		contentPane.add(label = new JLabel("The back up is present under " + outDir +File.separator + "mysql4DataBackUp", JLabel.RIGHT), constraints);//NO I18N
		constraints.gridwidth = 2;
		constraints.gridheight = 2;
		contentPane.add(okButton = new JButton("OK"), constraints);//NO I18N
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				System.exit(0);
			}
		});
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Shown when the form fails its value checks. Unlike showFinish, it replaces the shared frame
	 * and contentPane fields, so later steps work on this new pane.
	 */
	public void cautionMessage()
	{
		frame.setVisible(false);
		frame = new CenteredFrame("Caution");//NO I18N
		contentPane = frame.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.setBackground(UIManager.getColor("control"));//NO I18N
		// constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.anchor = GridBagConstraints.CENTER;
		contentPane.add(label = new JLabel("Please enter appropriate values in the boxes", JLabel.RIGHT), constraints);//NO I18N
		constraints.gridwidth = 2;
		constraints.gridheight = 2;
		contentPane.add(okButton = new JButton("OK"), constraints);//NO I18N
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// Returns to a fresh options form built from optionMap, or from the fields if the
				// map is still empty.
				backupOptions();
			}
		});
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Shown when the chosen directory's path contains the installation path.
	 */
	public void cautionMessageForDirectorySelect()
	{
		frame.setVisible(false);
		frame = new CenteredFrame("Caution");//NO I18N
		contentPane = frame.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.setBackground(UIManager.getColor("control"));//NO I18N
		// constraints
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.anchor = GridBagConstraints.CENTER;
		contentPane.add(label = new JLabel("Please select any directory outside of NetFlow Analyzer directory. Backup cannot be stored inside the NetFlow Analyzer installation directory", JLabel.RIGHT), constraints);//NO I18N
		constraints.gridwidth = 2;
		constraints.gridheight = 2;
		contentPane.add(okButton = new JButton("Back"), constraints);//NO I18N
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				backupOptions();
			}
		});
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Adds the second line of FreeSpace.txt, parsed as bytes, to sizeRequired and formats the
	 * total like getFreeSpace does.
	 */
	public String getRequiredSpace()
	{
		String rSpace = "0B";//NO I18N
		double bytes = 0D;
		double requiredSpace = (Double)sizeHash.get("sizeRequired");
		try {
			BufferedReader br = new BufferedReader(new FileReader(this.mysqlHome + File.separator+ ".." + File.separator + "bin" + File.separator + "FreeSpace.txt"));//NO I18N
			// The first line, holding free space, is read and discarded. The second line is the
			// size that gets added.
			if (br.readLine() != null) {
			String dataSize = br.readLine();

				if (dataSize != null) {
					bytes = Double.parseDouble(dataSize);
				}
			}
			requiredSpace = requiredSpace + bytes;
		}
		catch(Exception ee) {
			// If the file cannot be read or the line will not parse, a flat 1,000,000,000 bytes is
			// added instead. For example, a sizeRequired of 0 then shows as 1000 MB; that is not
			// over 1024, so it stays in MB.
			requiredSpace = requiredSpace + 1000000000D;
		}
		if (requiredSpace > 1000000D) {
			requiredSpace = Math.round(requiredSpace/1000000D);
			rSpace = requiredSpace + " MB";//NO I18N
			if (requiredSpace > 1024D) {
				requiredSpace = Math.round(requiredSpace / 1000D);
				rSpace = requiredSpace + " GB";//NO I18N
			}
		} else {
			rSpace = requiredSpace + "bytes";//NO I18N
		}
		return rSpace;
	}

	/**
	 * Reuses the frame and contentPane from backupOptions. The label stays visible while
	 * confirmBackUp runs on its own thread.
	 */
	public void showMessage()
	{
		contentPane.removeAll();
		frame.remove(contentPane);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.anchor = GridBagConstraints.CENTER;
		contentPane.add(label = new JLabel("Calculating the Disk space required for Backup...", JLabel.RIGHT),constraints);
		frame.setContentPane(contentPane);
		frame.setSize(300, 100);
		frame.setVisible(true);
		frame.setResizable(false);
		Thread t1 = new Thread(new confirmBackUp());
		t1.start();

	}
}
