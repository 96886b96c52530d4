/*
 * Restores a MySQL backup directory into the local database on port 13310, but only once it has
 * confirmed that the database already holds tables. The constructor picks a default directory and
 * shows a Swing prompt. If no display is available, the prompt reads a path from standard input
 * instead, and displayMode sends every later step to the console. Once restoreTables accepts a
 * directory, showProgress starts a restoreDB worker and polls the shared counter once a second.
 * The worker moves the license, data and configuration files into place, runs the config dump and
 * the schema changes, feeds the .sql files to the mysql client and bulk-loads the .txt files.
 * After that the backup directory is deleted and the run ends.
 */
package com.adventnet.netflow.dbutils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

/**
 * All state lives in instance fields shared by the Swing handlers, the progress thread and the
 * restore worker, so each step reads values such as backupDir, fileList and totalTables that an
 * earlier step set.
 */
public class RestoreMySql5 {

    private JFrame frame;
    private JTextField dirField;
    private JButton okButton;
    private JButton browseButton;
    private JButton cancelButton;
    private JLabel messageLabel;
    private Container contentPane;
    private GridBagConstraints constraints;

    /**
     * Created by showProgress in display mode with a range of 0 to totalTables.
     */
    private ProgressMonitor progressBar;
    /**
     * Counts handled .sql files; restoreDB increments it and showProgress reads it. It starts at
     * 1, so with 10 files the first poll already reports 1 of 10.
     */
    private int counter = 1;

    /**
     * Shared by every database helper: each call to establishMySQLConnection overwrites it, and
     * the helper that opened it closes it in its own finally block.
     */
    private Connection conn = null;
    private String port = "13310";
    private String hostName = "localhost";
    private String userName = "root";
    private String password = "";
    /**
     * Built once from hostName and port while the fields are initialised, so later changes to
     * either field do not reach the JDBC URL.
     */
    private String urlName = "jdbc:mysql://"+hostName+":"+port+"/";
    private String databaseName = "netflow";
    /**
     * Set by the constructor to ../mysql relative to the working directory; install targets are
     * formed as this path plus "..", which resolves to the parent of the working directory.
     */
    private String mysqlHomeForDump = "";
    /**
     * Starts as a suggested default, is replaced by what the user enters, and may be narrowed to
     * its mysql4DataBackUp child in restoreTables; every file path in the restore is built from
     * it.
     */
    private String backupDir = "";
    private String osName = "windows";
    /**
     * Holds the number of entries in fileList and serves both as the progress maximum and as the
     * loop bound in restoreDB.
     */
    private int totalTables = 0;
    /**
     * Cleared when a HeadlessException shows there is no display; after that, prompts, progress
     * and errors go to standard output.
     */
    private boolean displayMode = true;

    private BufferedReader in;
    private File[] fileList;
    private File backupFile;
    /**
     * Receives the error output of each mysql process and the messages of failed schema
     * statements; it sits under conf/netflow/logs one level above the Java home, and every write
     * appends.
     */
    private File errFile  = new File(System.getProperty("java.home")+File.separator+".."+File.separator+"conf"+File.separator+"netflow"+File.separator+"logs"+File.separator+"RestoreErr.txt");
    /**
     * Shared by all methods that write errFile: each opens it in append mode and closes it in its
     * own finally block.
     */
    public FileOutputStream fos = null;
    /**
     * Scratch flag reset before each move; if renameTo leaves it false, the file is copied
     * instead.
     */
    private boolean renameSuccess = false;

    /**
     * Uses the MySQL home argument only to choose the default directory on Windows. For example,
     * C:\app\mysql gives the text before the first colon, so the default becomes C:\ . Exit status
     * 2 means the database had no tables or could not be queried.
     */
    public RestoreMySql5(String mysqlHome){
        //check for existing database tables
        boolean tablePresent = checkForTotalTables();
        if(!tablePresent){
            System.exit(2);
        }

        // Relative path, so every later install path depends on the process being started from the
        // directory next to mysql.
        mysqlHomeForDump = ".."+File.separator+"mysql";


        Properties prop = System.getProperties();
        osName = (prop.getProperty("os.name")).toLowerCase();
        // On Windows the default is the root of the drive that holds the MySQL home; on other
        // systems it is the user's home directory.
        if (osName.startsWith("windows")){
            StringTokenizer tokenizer = new StringTokenizer(mysqlHome,":");
            String drive = tokenizer.nextToken();
            backupDir = drive+":"+File.separator;
        }else{
            backupDir = System.getProperty("user.home");
        }

        try{
            Thread.sleep(3000);
        }catch(Exception ee){
            ee.printStackTrace();
        }
        // Everything after this point is driven by the prompt. In display mode the constructor
        // returns once the window is shown; in console mode it returns after the restore thread
        // has started.
        restoreOptions();
    }

    /**
     * Opens a new connection to the netflow database with jdbcCompliantTruncation=false in the
     * URL, stores it in conn and returns it. If anything fails, the message is printed and conn is
     * returned as it was before the call.
     */
    public Connection establishMySQLConnection(){
        try{
            // Loads the MySQL JDBC driver class by name so DriverManager can find it.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection(urlName+databaseName+"?jdbcCompliantTruncation=false",userName,password);
        }catch(Exception e){
            System.out.println("Exception in Backup is "+e.getMessage());
        }
        return conn;
    }

    /**
     * Checks backupDir and starts the restore. A directory qualifies when its own path contains
     * mysql4DataBackUp and it holds aaaConfigBackup.sql or CheckRestore.log. It also qualifies
     * when it has a mysql4DataBackUp child holding either file, in which case backupDir moves to
     * that child. Any other choice sends the user back to restoreOptions, through a Back dialog in
     * display mode or a console message otherwise.
     */
    public void restoreTables(){
        try{

            // This local shadows the backupFile field; the checks below build their paths from the
            // backupDir string.
            File backupFile = new File(backupDir);
            if(displayMode){
                if(!backupFile.isDirectory()){

                        // Replaces the prompt with an error dialog; both its Back button and its
                        // close box reopen the prompt through restoreOptions.
                        frame.setVisible(false);
                        frame = new CenteredFrame("Confirm");
                        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                        contentPane = frame.getContentPane();
                        contentPane.setLayout(new GridBagLayout());
                        contentPane.setBackground(UIManager.getColor("control"));

                        constraints = new GridBagConstraints();
                        constraints.gridx = 0;
                        // A fixed column with relative rows stacks the label above the button.
                        constraints.gridy = GridBagConstraints.RELATIVE;
                        constraints.gridwidth = 1;
                        constraints.gridheight = 1;
                        constraints.insets = new Insets(2,2,2,2);
                        constraints.anchor = GridBagConstraints.CENTER;

                        contentPane.add(messageLabel=new JLabel("Selected location is not a directory", JLabel.RIGHT), constraints);
                        messageLabel.setDisplayedMnemonic('c');

                        contentPane.add(okButton = new JButton("Back"), constraints);
                        okButton.setSize(1,1);
                        okButton.setMnemonic('o');
                        okButton.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent actionEvent) {
                                restoreOptions();
                            }
                        });

                        frame.pack();
                        frame.addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent evt) {
                                restoreOptions();
                            }
                        });
                        frame.setResizable(false);
                        frame.setVisible(true);
                    
                }else{
                    // Candidate child folder, used when the user picked the parent, for example
                    // C:\ with the backup in C:\mysql4DataBackUp.
                    String tempDir = backupFile+File.separator+"mysql4DataBackUp"; 
                    // First case: the chosen path already names the backup folder.
                    // CheckRestore.log is also accepted because restoreDB creates it after it has
                    // consumed and deleted the config file, so the directory of an interrupted run
                    // still qualifies.
                    if(backupDir.indexOf("mysql4DataBackUp")!=-1 && ( (new File(backupDir+File.separator+"aaaConfigBackup.sql")).exists() || (new File (backupDir+File.separator+"CheckRestore.log")).exists())){
                        // fileList and totalTables must be set before the thread starts, because
                        // showProgress and restoreDB both read them.
                        fileList = (new File(backupDir)).listFiles();
                        totalTables = fileList.length;
                        Thread worker = new Thread(new showProgress());
                        worker.start();
                    }else if(((new File(tempDir)).isDirectory()) && ( ((new File(tempDir+File.separator+"aaaConfigBackup.sql")).exists()) || ((new File (tempDir+File.separator+"CheckRestore.log")).exists()) )){
                        backupDir = tempDir;
                        fileList = (new File(backupDir)).listFiles();
                        totalTables = fileList.length;
                        Thread worker = new Thread(new showProgress());
                        worker.start();
                    }else{
                        // Neither location holds a marker file, so the user is asked to choose
                        // again.
                        frame.setVisible(false);
                        frame = new CenteredFrame("Confirm");
                        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                        contentPane = frame.getContentPane();
                        contentPane.setLayout(new GridBagLayout());
                        contentPane.setBackground(UIManager.getColor("control"));

                        constraints = new GridBagConstraints();
                        constraints.gridx = 0;
                        constraints.gridy = GridBagConstraints.RELATIVE;
                        constraints.gridwidth = 1;
                        constraints.gridheight = 1;
                        constraints.insets = new Insets(2,2,2,2);
                        constraints.anchor = GridBagConstraints.CENTER;

                        contentPane.add(messageLabel=new JLabel("Selected directory does not have the correct files to restore", JLabel.RIGHT), constraints);
                        messageLabel.setDisplayedMnemonic('c');

                        contentPane.add(okButton = new JButton("Back"), constraints);
                        okButton.setSize(1,1);
                        okButton.setMnemonic('o');
                        okButton.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent actionEvent) {
                                restoreOptions();
                            }
                        });

                        frame.pack();
                        frame.addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent evt) {
                                restoreOptions();
                            }
                        });
                        frame.setResizable(false);
                        frame.setVisible(true);
                    }
                }

            }else{
                 if(!backupFile.isDirectory()){
                    System.out.println("Selected location is not a directory");
                    // In console mode this prompts again on standard input, going back through
                    // restoreOptions and restoreTables until a valid directory is given.
                    restoreOptions();
                 }else{
                     String tempDir = backupFile+File.separator+"mysql4DataBackUp";
                     if(backupDir.indexOf("mysql4DataBackUp")!=-1 && ( (new File(backupDir+File.separator+"aaaConfigBackup.sql")).exists() || (new File (backupDir+File.separator+"CheckRestore.log")).exists())){
                        fileList = (new File(backupDir)).listFiles();
                        totalTables = fileList.length;
                        Thread worker = new Thread(new showProgress());
                        worker.start();
                     }else if(((new File(tempDir)).isDirectory()) && ( ((new File(tempDir+File.separator+"aaaConfigBackup.sql")).exists()) || ((new File (tempDir+File.separator+"CheckRestore.log")).exists()) )){
                        backupDir = tempDir;
                        fileList = (new File(backupDir)).listFiles();
                        totalTables = fileList.length;
                        Thread worker = new Thread(new showProgress());
                        worker.start();
                    }else{
                        System.out.println("Selected directory does not have the correct files to restore");
                        restoreOptions();
                    }
                 }
            }

        }catch(Exception ee){
           ee.printStackTrace();
        }
    }

    /**
     * Builds the directory prompt: a label, a text field filled with backupDir, and Browse, OK and
     * Cancel buttons. Creating the frame throws HeadlessException when there is no display, and
     * the catch below then reads the directory from the console. OK passes the text to
     * restoreTables; Cancel or closing the window exits with status 1.
     */
    public void restoreOptions(){
        
        try{
            System.out.println("Loaded restore GUI...");
            // Hides any earlier dialog, such as an error dialog whose Back button led here.
            if(frame!=null){
                frame.setVisible(false);
            }
            frame = new CenteredFrame("Confirm");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            contentPane = frame.getContentPane();
            contentPane.setLayout(new GridBagLayout());
            
            contentPane.setBackground(UIManager.getColor("control"));


            constraints = new GridBagConstraints();
            // Row 0 with relative columns places the label, the text field and Browse from left to
            // right.
            constraints.gridx = GridBagConstraints.RELATIVE;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.insets = new Insets(2,2,2,2);
            constraints.anchor = GridBagConstraints.CENTER;

            contentPane.add(messageLabel=new JLabel("Please select the directory of the backed up data :", JLabel.RIGHT), constraints);
            messageLabel.setDisplayedMnemonic('c');

            // From here on, components stretch to the width of their cell.
            constraints.fill = GridBagConstraints.HORIZONTAL;
            contentPane.add(dirField = new JTextField(backupDir), constraints);
            contentPane.add(browseButton = new JButton("Browse"), constraints);
            dirField.setFocusAccelerator('c');

            // Second row: OK goes in column 1, under the text field, and Cancel follows it in the
            // next column.
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.EAST;
            contentPane.add(okButton = new JButton("OK"), constraints);
            okButton.setMnemonic('o');

            constraints.gridx = GridBagConstraints.RELATIVE;
            constraints.anchor = GridBagConstraints.CENTER;
            contentPane.add(cancelButton = new JButton("Cancel"), constraints);
            okButton.setMnemonic('o');

            browseButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent actionEvent){
                    // The chooser lets the user select only directories, and it is shown relative
                    // to a throwaway list component.
                    JFileChooser fc = new JFileChooser();
                    JList list = new JList();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    int returnVal = fc.showOpenDialog(list);
                    // 0 equals JFileChooser.APPROVE_OPTION, so only a confirmed choice replaces
                    // the text in the field.
                    if (0 == returnVal) {
                        File file = fc.getSelectedFile();
                        dirField.setText(file.getPath());
                    }

                }
            });

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // The prompt is disposed before validation; restoreTables may then put a new
                    // frame in its place.
                    frame.dispose();

                    backupDir = dirField.getText();
                    restoreTables();
                }
            });

            cancelButton.addActionListener(new ActionListener() {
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

        }catch(HeadlessException headless){
            displayMode = false;
            System.out.println("Please enter the directory of the backed up data :");
            try{
                InputStreamReader isr = new InputStreamReader(System.in);
                BufferedReader br = new BufferedReader(isr);
                // Reads one line as the directory. At end of input readLine returns null, and
                // restoreTables then fails to build the File and prints the exception.
                String s = br.readLine();
                backupDir = s;
                restoreTables();
            }catch(Exception e){}
        }
    }

    /**
     * Runs on its own thread so that polling does not block the Swing event thread. It starts
     * restoreDB, waits for it by checking its state once a second, then deletes the backup
     * directory and reports completion.
     */
    public class showProgress implements Runnable{
         public void run(){
            if (displayMode){
                frame.setVisible(false);
                // The monitor range is 0 to totalTables, which counts every listed file, not only
                // the .sql ones.
                progressBar = new ProgressMonitor(null,"Restore in progress...","",0,totalTables);
                progressBar.setProgress(1);
                Thread worker = new Thread(new restoreDB());
                worker.start();
                // Polling getState instead of joining lets the note refresh every second. For
                // example, after three .sql files counter is 4 and the note reads 4 table(s)
                // completed out of 12 tables.
                while(worker.getState() != Thread.State.TERMINATED){
                    progressBar.setProgress(counter);
                    String s = counter+" table(s) completed out of "+totalTables+" tables";
                    if (s != null) {
                        progressBar.setNote(s);
                    }
                    // Cancelling exits the JVM at once with status 1, which also ends the restore
                    // worker wherever it is.
                    if (progressBar.isCanceled()){
						progressBar.close();
						System.exit(1);
                    }
                    try{
                        Thread.sleep(1000);
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
                // Forces the bar to full, because counter only counts .sql files and can stop
                // below totalTables.
                progressBar.setProgress(totalTables);
                progressBar.close();
                // Removes the whole backup directory, CheckRestore.log included, once the worker
                // has ended.
                boolean delBackup = deleteBackupDir(new File(backupDir));
                System.out.println("Backup dir is deleted :"+delBackup);
                showFinish();
            }else{
                System.out.println("Restoring in progress...");
                Thread worker = new Thread(new restoreDB());
                worker.start();
				// Console equivalent of the loop above: it prints the count every second until the
				// worker terminates.
				while(worker.getState() != Thread.State.TERMINATED){
                    System.out.println(counter+" table(s) completed out of "+totalTables+" tables");
                    try{
                        Thread.sleep(1000);
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
                boolean delBackup = deleteBackupDir(new File(backupDir));
                System.out.println("Backup dir is deleted :"+delBackup);
                System.out.println("Restore process completed sucessfully.");
                System.out.println("The License file is present under <NetFlow-Home> directory. Please apply this license after you start the product.");
                // Exits with status 0 whatever individual files reported, since restoreDB only
                // prints its failures.
                System.exit(0);
            }
        }
    }

     /**
      * Shows two stacked completion messages and an OK button that exits with status 0. It uses
      * local layout objects that shadow the contentPane and constraints fields.
      */
     public void showFinish(){
         frame.setVisible(false);
         frame = new CenteredFrame("Confirm");
         frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         Container contentPane = frame.getContentPane();
         contentPane.setLayout(new GridBagLayout());
         contentPane.setBackground(UIManager.getColor("control"));

         GridBagConstraints constraints = new GridBagConstraints();
         constraints.gridx = 0;
         constraints.gridy = GridBagConstraints.RELATIVE;
         constraints.gridwidth = 1;
         constraints.gridheight = 1;
         constraints.insets = new Insets(2,2,2,2);
         constraints.anchor = GridBagConstraints.CENTER;

         contentPane.add(messageLabel = new JLabel("Restore process completed sucessfully."), constraints);
         contentPane.add(messageLabel = new JLabel("The License file is present under <NetFlow-Home> directory. Please apply this license after you start the product."), constraints);
         constraints.gridwidth = 2;
         constraints.gridheight = 2;
         contentPane.add(okButton = new JButton("OK"), constraints);
         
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
     * Constructing it with no display throws HeadlessException, which restoreOptions uses to
     * detect console mode.
     */
    public class CenteredFrame extends JFrame {
        public CenteredFrame(String name) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension screenSize = tk.getScreenSize();
            int screenHeight = screenSize.height;
            int screenWidth = screenSize.width;
            setSize(400, 200);
            // Places the top-left corner at a quarter of the screen size; a 1920 by 1080 screen
            // gives position 480, 270. The 400 by 200 size set just before is replaced wherever
            // pack is called later.
            setLocation(screenWidth / 4, screenHeight / 4);
        }
    }

    /**
     * Restores in three stages: the license and data files, then the config dump with its schema
     * changes and the CheckRestore.log marker, then every remaining listed file. Each stage has
     * its own try block, so a failure is printed and the next stage still runs.
     */
    public class restoreDB implements Runnable{
        public void run(){
            try{
                restoreLicenseFile();
                restoreOneMinFiles();
            }catch(Exception ee){
               System.out.println("Exception while restoring one min files and license file");
               ee.printStackTrace();
            }

            // The marker file is created only after the config step, so a rerun with the config
            // file gone still passes the check in restoreTables.
            try{
               restoreConfigFile();
               createCheckRestoreFile();
            }catch(Exception e){
               System.out.println("Exception while restoring the config sql file");
               e.printStackTrace();
            }

            // Walks the first totalTables entries of fileList, which restoreConfigFile has already
            // shortened by one when it consumed aaaConfigBackup.sql.
            try{
                for(int i=0;i<totalTables;i++){
                    // Names are matched by substring, so any name containing .sql goes to the
                    // mysql client, whatever it ends with.
                    if(fileList[i].getName().indexOf(".sql")!=-1){
                        String[] commands = getExecutableCommand(fileList[i].getName());
                        try{
                            if(commands!=null && commands.length>0){
                                executeCommand(commands,fileList[i].getName());
                            }
                        }catch(Exception ex){
                            System.out.println(" Exception in Restoring the file : "+fileList[i].getName());
                            ex.printStackTrace();
                        }

                        // Counts the file as done whether or not the command succeeded, so
                        // progress always advances.
                        counter++;
                    }
                    else if(fileList[i].getName().indexOf(".txt")!=-1){
                        Statement stmt = null;
                        //load this data file into the matching meta table
                        String tableToInsert = "NFA_MetaTable";
                        try{
                            // Each text file gets its own connection, which the finally block
                            // below closes.
                            conn = establishMySQLConnection();
                            stmt = conn.createStatement();
                            if(fileList[i].getName().indexOf("Raw")!=-1){
                                tableToInsert = "RawMetaTable";
                            }else if(fileList[i].getName().indexOf("Bill")!=-1){
                                tableToInsert = "BillMetaTable";
                            }else if(fileList[i].getName().indexOf("NBA")!=-1){
                                tableToInsert = "NBAR_MetaTable";
                            }else if(fileList[i].getName().indexOf("QOS")!=-1){
                                tableToInsert = "QOS_MetaTable";
                            }
                            String outFilename = backupDir+File.separator+fileList[i].getName();

                            // Uses forward slashes because MySQL string literals treat a backslash
                            // as an escape character.
                            outFilename = outFilename.replace("\\","/");
                            //turn off FK constraints
                            String query2 = "set foreign_key_checks=0";
                            stmt.execute(query2);

                            // Empties the target table first, so after the load it holds only the
                            // rows from this file.
                            String query = "delete from "+tableToInsert;
                            stmt.executeUpdate(query);

                            // LOAD DATA INFILE without LOCAL reads the file on the server host,
                            // which is the same machine when restoring to localhost.
                            String query1 = "load data concurrent infile '"+outFilename+"' into table "+tableToInsert;
                            stmt.executeUpdate(query1);
                        }catch(Exception ee){
                            ee.printStackTrace();
                        }finally{
                            try{
                                if(stmt!=null){
                                    stmt.close();
                                }
                                if(conn!=null){
                                    conn.close();
                                }
                            }catch(Exception ee){
                                ee.printStackTrace();
                            }
                        }
                    }
                    // Every listed entry except CheckRestore files is deleted after its turn,
                    // whether its restore succeeded or not, and whatever its type; a directory
                    // that still has contents is not removed here.
                    if(fileList[i].getName().indexOf("CheckRestore")==-1){
                        (new File(backupDir+File.separator+fileList[i].getName())).delete();
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }finally{
                try{
                    if(conn!=null){
                        conn.close();
                    }
                }catch(Exception ee){
                    ee.printStackTrace();
                }
            }
        }

        /**
         * Moves backup files into the installation one level above the working directory. Each
         * subdirectory of backupDir/data goes to ../data under the same name, followed by
         * sample-bindings.xml, server.xml and Backup.properties. Every move tries renameTo first
         * and copies if that fails. In display mode a small Progress frame stays up until the end.
         */
        public void restoreOneMinFiles(){
            if(displayMode){
                frame = new CenteredFrame("Progress");
                contentPane = frame.getContentPane();
                contentPane.setLayout(new GridBagLayout());
                contentPane.setBackground(UIManager.getColor("control"));

                GridBagConstraints constraints = new GridBagConstraints();
                constraints.gridx = 0;
                constraints.gridy = GridBagConstraints.RELATIVE;
                constraints.gridwidth = 1;
                constraints.gridheight = 1;
                constraints.insets = new Insets(2,2,2,2);
                constraints.anchor = GridBagConstraints.CENTER;

                contentPane.add(messageLabel=new JLabel("Restoring one minute data files...", JLabel.RIGHT), constraints);
                frame.pack();
                frame.setVisible(true);
            }else{
                System.out.println("Restoring one minute data files...");
            }
            String oneMinDir = backupDir+File.separator+"data";
            File oneMinFile = new File(oneMinDir);
            // Only subdirectories of data are handled; loose files directly inside data are left
            // where they are.
            if (oneMinFile.isDirectory()){
                File[] file = oneMinFile.listFiles();
                for (int i=0;i<file.length;i++){
                    if(file[i].isDirectory()){
                        // For example, backupDir/data/abc/f1 goes to ../mysql/../data/abc/f1, that
                        // is ../data/abc/f1.
                        File newOneMinDir = new File(mysqlHomeForDump+File.separator+".."+File.separator+"data"+File.separator+file[i].getName());
                         // Creates missing parent folders, so renameTo and copyFile have a place
                         // to write.
                         if(!newOneMinDir.exists()){
                             newOneMinDir.mkdirs();
                        }
                        File[] file1 = file[i].listFiles();
                        for(int k = 0;k<file1.length;k++){
                             renameSuccess = false;
                             String source = file1[k].getPath();
                             String destination = mysqlHomeForDump+File.separator+".."+File.separator+"data"+File.separator+file[i].getName()+File.separator+file1[k].getName();
                             File sourceFile = new File(source);
                             // Renaming fails across file systems or when the destination exists,
                             // and copyFile then writes the destination but leaves the source in
                             // place.
                             renameSuccess = sourceFile.renameTo(new File(destination));
                             if(renameSuccess == false) {
                                   copyFile(sourceFile,new File(destination));
                            }
                        }
                    }
                }
            }

            // The restored sample-bindings.xml replaces the installed one after the installed copy
            // has been moved aside.
            String samp = backupDir+File.separator+"conf"+File.separator+"netflow"+File.separator+"sample-bindings.xml";
            File sampleB = new File(samp);
            if(sampleB.exists()) {
                   renameSuccess = false;
                    String destination = mysqlHomeForDump+File.separator+".."+File.separator+"conf"+File.separator+"netflow"+File.separator+"sample-bindings.xml";
                    File dstFile = new File(destination);
                    // Keeps the installed file as sample-bindings_7500.xml. If that rename fails,
                    // dstFile still exists, the rename below is skipped, and copyFile overwrites
                    // it.
                    dstFile.renameTo(new File(mysqlHomeForDump+File.separator+".."+File.separator+"conf"+File.separator+"netflow"+File.separator+"sample-bindings_7500.xml"));
                    if(!dstFile.exists()) renameSuccess = sampleB.renameTo(dstFile);
                    if(renameSuccess == false) {
                        copyFile(sampleB,dstFile);
                    }

              }

            String sXml = backupDir+File.separator+"server"+File.separator+"default"+File.separator+"deploy"+File.separator+"jbossweb-tomcat50.sar"+File.separator+"server.xml";
            File serverXml = new File(sXml);
            if(serverXml.exists()){
                renameSuccess=false;
                String destination = mysqlHomeForDump+File.separator+".."+File.separator+"server"+File.separator+"default"+File.separator+"deploy"+File.separator+"jbossweb-tomcat50.sar"+File.separator+"server.xml";
                File dstFile = new File(destination);
                dstFile.renameTo(new File(mysqlHomeForDump+File.separator+".."+File.separator+"server"+File.separator+"default"+File.separator+"deploy"+File.separator+"jbossweb-tomcat50.sar"+File.separator+"server_7500.xml"));
                if(!dstFile.exists()) renameSuccess = serverXml.renameTo(dstFile);
                if(renameSuccess==false){
                    copyFile(serverXml,dstFile);
                }
            }

            // Backup.properties is moved only when none is installed. Otherwise the rename is
            // skipped and copyFile overwrites the installed file, so the backup's version ends up
            // installed either way.
            String prop = backupDir+File.separator+"Backup.properties";
            File propFile = new File(prop);
            if(propFile.exists()){
                renameSuccess = false;
                String destination = mysqlHomeForDump+File.separator+".."+File.separator+"Backup.properties";
                File dstPropFile = new File(destination);
                if(!dstPropFile.exists()) renameSuccess = propFile.renameTo(dstPropFile);
                if(renameSuccess == false) {
                    copyFile(propFile,dstPropFile);
                }
            }

            // File.delete removes only an empty directory, so data stays if any subdirectory is
            // left; deleteBackupDir later clears whatever remains.
            if(oneMinFile.exists()){
                oneMinFile.delete();
            }
            if(sampleB.exists()){
                sampleB.delete();
            }
            if(serverXml.exists()){
                serverXml.delete();
            }
            // Hides the Progress frame so the progress monitor is the only window left.
            if(displayMode){
                frame.setVisible(false);
            }
        }

        /**
         * Moves the license XML file from the backup to the parent of the working directory, then
         * removes any copy still left in the backup directory.
         */
        public void restoreLicenseFile(){
           String lic = backupDir+File.separator+"AdventNetLicense.xml";
           File licFile = new File(lic);
           if(licFile.exists()){
                String destination = mysqlHomeForDump+File.separator+".."+File.separator+"AdventNetLicense.xml";
                licFile.renameTo(new File(destination));
            }
           if(licFile.exists()){
               licFile.delete();
           }
        }
    }

    /**
     * Copies src to dst through a 1 KB buffer, creating or overwriting dst and leaving src
     * untouched. On an I/O error only the source name is printed, and dst may be partly written.
     */
    public void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
           
        } catch (IOException ex) {
            System.out.println("Could not copy the file :"+src.getName());
        }finally{
            try{
                if (in != null) in.close();
                if (out != null) out.close();
            }catch(IOException closeEx){
                closeEx.printStackTrace();
            }
        }
    }

    /**
     * Runs the command and blocks until it finishes. It returns true only for exit code 0; a null
     * command or any exception gives false.
     */
    public boolean executeCommand(String[] command, String tabName){

        if (command == null) {
            System.err.println("Command is null");
            Thread.dumpStack();
            return false;
        }
        try {
            Process proc = null;
            // A single-element array goes through exec(String), which splits it on whitespace;
            // longer arrays are passed as separate arguments, so spaces inside paths survive.
            if(command.length==1){
                String cmd = command[0];
                proc = Runtime.getRuntime().exec(cmd);
                System.out.println("Command 1"+cmd+" Execution end");
            }else{
                proc = Runtime.getRuntime().exec(command);
                System.out.println("Command 2"+command[2]+" Execution end");
            }
            // The error stream is drained before waitFor so that the child cannot stall on a full
            // stderr pipe; its contents are appended to errFile.
            processMonitor(proc.getErrorStream(),tabName);
            int exitCode=proc.waitFor();
            if (exitCode == 0) {
                return true;
            } else {
                System.out.println("Error while executing the  command: "+ command +" process exit value= "+ new Integer(proc.exitValue()).toString());
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Appends a --socket option pointing at tmp/mysql.sock under the given MySQL home when
     * hostName resolves locally; the default localhost normally resolves to a loopback address.
     */
    private String addMysqlSocket(String commandToExecute, String mysqlHome) {
        boolean isLocalDB = isLocalInterfaceAddress(hostName);
        if(isLocalDB) {
            commandToExecute = commandToExecute + " --socket=\"" + mysqlHome +"/tmp/mysql.sock\"";
        }
        return commandToExecute;
    }


    /**
     * Returns true for a wildcard or loopback address; false if the name cannot be resolved, after
     * printing the exception.
     */
    public boolean isLocalInterfaceAddress(String ipaddress)
    {
        boolean localDB = false;
        try {
            InetAddress dbhostIP = InetAddress.getByName(ipaddress);
            if(dbhostIP != null && dbhostIP.isAnyLocalAddress() || dbhostIP.isLoopbackAddress()) {
                localDB = true;
            }
            else
            {
                localDB = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return localDB;
    }

    /**
     * Copies the stream character by character into errFile, appending, until the process closes
     * its error stream. Opening the FileOutputStream first creates the file, so the existence
     * check inside the loop normally finds it.
     */
    public void processMonitor(InputStream in,String tabName){
        StringBuffer buffer = new StringBuffer();
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            
            fos = new FileOutputStream(errFile,true);

            isr = new InputStreamReader(in);
            br = new BufferedReader( isr );
            int ch;
            // Blocks until the process writes more or closes stderr, which normally happens when
            // it exits.
            while ((ch=br.read())!=-1){
                if(!errFile.exists()){
                    errFile.createNewFile();
                }
                fos.write(ch);
            }
        }catch (IOException ex){
            System.out.println("cannot write the error to file");
        }finally{
            try{
                if(isr!=null)isr.close();
                if(br!=null)br.close();
                if(fos!=null)fos.close();
            }catch(Exception ee){
                ee.printStackTrace();
            }
        }
    }
    /**
     * Deletes depth first: the children of a directory go before the directory itself. It stops at
     * the first failure and returns false, so for a folder holding a.sql and sub/b.txt, b.txt, sub
     * and a.sql must all be deleted before the folder is.
     */
    public boolean deleteBackupDir(File dir){
        if (dir.isDirectory()){
                // list returns the names only, so each child is rebuilt as a File under dir.
                String[] children = dir.list();
                for (int i=0; i<children.length; i++){
                    boolean success = deleteBackupDir(new File(dir, children[i]));
                    if (!success){
                        return false;
                    }
                }
        }
        return dir.delete();
    }

    /**
     * Runs aaaConfigBackup.sql through the mysql client and keeps a copy as
     * ConfigBackup_MySql4.sql one level above the Java home. It then removes the file from
     * backupDir and fileList, runs alterTables, and rebuilds five group foreign keys so they
     * reference IDGen.UNQ_ID. When the file is absent, as after an interrupted run, none of this
     * happens.
     */
    public void restoreConfigFile(){
        File configFile = new File(backupDir+File.separator+"aaaConfigBackup.sql");
        try{
           if(configFile.exists()){
                String[] command = getExecutableCommand(configFile.getName());
                if(command!=null && command.length>0){
                    renameSuccess = false;
                    executeCommand(command,configFile.getName());

                    File destConfigFile = new File(System.getProperty("java.home")+File.separator+".."+File.separator+"ConfigBackup_MySql4.sql");
                    // Renames only when no earlier copy exists; otherwise renameSuccess stays
                    // false and copyFile overwrites the old copy.
                    if(!destConfigFile.exists()){
                        renameSuccess = configFile.renameTo(destConfigFile);
                    }
                    if(renameSuccess == false)copyFile(configFile,destConfigFile);

                    // After a successful rename the file is already gone; after a copy, this
                    // removes the source.
                    configFile.delete();

                    //remove this file from filelist
                    List list = new ArrayList(Arrays.asList(fileList));
                    list.remove(configFile);
                    fileList = (File[])list.toArray(fileList);
                    totalTables--;
                }

                alterTables();

                // The two arrays are read in pairs by index: GrpIPAddress_FK belongs to
                // GrpIPAddress, and so on up to INTERGRP_ID_FK1 on GrpInterfaceID.
                String[] fkNames = new String []{ "GrpIPAddress_FK","GrpIPNetwork_FK","GrpPortRange_FK","APPGRP_ID_FK1","INTERGRP_ID_FK1"};
                String[] fkTables = new String []{ "GrpIPAddress","GrpIPNetwork","GrpPortRange","GrpAppID","GrpInterfaceID"};
                for(int i=0;i<fkTables.length;i++){
                    // Each call drops and re-adds the constraint on the IP_GROUP_ID column, then
                    // updates the matching metadata rows.
                    changeNetFlowFKDetails(fkTables[i], fkNames[i], "IDGen", "UNQ_ID");
                }
           }
        }catch(Exception ex){
            System.out.println(" Exception in Restoring the config file : "+configFile.getName());
            ex.printStackTrace();
        }

    }
    /**
     * Builds the client invocation for one backup file in backupDir. The script disables foreign
     * key checks, selects the database and sources the file. For t1.sql in C:\bk on Windows, the
     * last argument is "set foreign_key_checks=0;use netflow;source C:/bk/t1.sql;". Returns null
     * if building fails.
     */
    public String[] getExecutableCommand(String fileName){
        String[] commands = null;
        try{
            String command = "";
            String command1 = "";
            String command2 ="";

            if (osName.startsWith("windows")){
                if ((osName.indexOf("95") >= 0) || (osName.indexOf("98") >= 0)) {
                    command = "set foreign_key_checks=0;use "+databaseName+";";
                    command1 = "source "+backupDir+File.separator+fileName+";";
                    command2 = mysqlHomeForDump+File.separator+"bin"+File.separator+"mysql";
                    command1 = command1.replace("\\","/");
                    // Passes the script through -e, so the client runs it and exits without
                    // reading standard input.
                    commands = new String[]{command2, "-u", userName, "-P", port, "-e", command+command1};
                }else{
                    command = "set foreign_key_checks=0;use "+databaseName+";";
                    command1 = "source "+backupDir+File.separator+fileName+";";
                    command2 = mysqlHomeForDump+File.separator+"bin"+File.separator+"mysql";
                    command1 = command1.replace("\\","/");
                    commands = new String[]{command2, "-u", userName, "-P", port, "-e", command+command1};
                }
            }else{
                // The socket option gets an absolute path; if resolving it throws, the relative
                // path is kept.
                String absoluteMysqlHome = mysqlHomeForDump;
                try{
                    absoluteMysqlHome = new File(mysqlHomeForDump).getAbsolutePath();
                }catch(Exception e) {
                }
                // On other systems the statements are echoed into the mysql client through a shell
                // pipe, and the file is named by $1 instead of being pasted into the script text.
                command = "echo \"set foreign_key_checks=0;use "+databaseName+";";
                command1 = "source $1; \"| ";
                command2 = mysqlHomeForDump+File.separator+"bin"+File.separator+"mysql";
                command2 = addMysqlSocket(command2, absoluteMysqlHome);
                command2 = command2+" -u "+userName+" -P "+port;
                // The fourth element, sh, becomes $0 and the backup file path becomes $1, so the
                // script's "source $1" expands to that path.
                commands = new String[]{"sh", "-c" ,command+command1+command2, "sh", backupDir+File.separator+fileName};
            }

        }catch(Exception ee){
            System.out.println("Could not frame the commmand for file : "+fileName);
        }
        return commands;
    }

    /**
     * Creates the marker that makes restoreTables accept this directory again once the config file
     * has been deleted.
     */
    public void createCheckRestoreFile(){
        try{
            File checkRestorFile = new File(backupDir+File.separator+"CheckRestore.log");
            if(!checkRestorFile.exists()){
                checkRestorFile.createNewFile();
            }
        }catch(Exception ee){
            System.out.println("Could not create the new file");
            ee.printStackTrace();
        }
    }

    /**
     * Waits five seconds, then runs SHOW TABLES; the result is true if at least one row comes
     * back. Any failure, such as no connection, leaves it false, and the constructor then exits
     * with status 2.
     */
    public boolean checkForTotalTables(){
        ResultSet rs = null;
        Statement stmt=null;
        boolean tablePresent = false;

        try{
            Thread.sleep(5000);
            conn = establishMySQLConnection();
            stmt = conn.createStatement();
            String checkTableQuery = "show tables";
            rs = stmt.executeQuery(checkTableQuery);

            // Keeps reading rows, although the first one already settles the result.
            while(rs.next()){
                tablePresent = true;
            }
        }catch(Exception ee){
            ee.printStackTrace();
        }finally{
            try{
                if(rs!=null){rs.close();}
                if(stmt!=null){stmt.close();}
                if(conn!=null){conn.close();}
            }catch(Exception e1){
                e1.printStackTrace();
            }
        }
        return tablePresent;
    }

    /**
     * Looks up the referenced table's id in TableDetails, that table's referenced column id in
     * ColumnDetails and the constraint's id in ConstraintDefinition. It then points the
     * FKDefinition and FKColumnDefinition rows for that constraint at those ids. Each statement
     * opens its own connection through getValue, and failures append their message to errFile.
     */
    public void changeMickeyFKDetails(String localFKConstraintName,String referenceTableName,String referenceColumnName){
        try{
            //get table id for reference table
            String sql = "SELECT TABLE_ID FROM TableDetails where TABLE_NAME = '"+referenceTableName+"'";
            Long refTableID = (Long)getValue(sql, "TABLE_ID");
            //get column id for ref table
            sql = "SELECT COLUMN_ID FROM ColumnDetails where TABLE_ID = "+refTableID+" and COLUMN_NAME = '"+referenceColumnName+"'";
            Long refColID = (Long)getValue(sql, "COLUMN_ID");
            //get constraintID from constraint name
            sql = "SELECT CONSTRAINT_ID FROM ConstraintDefinition where CONSTRAINT_NAME = '"+localFKConstraintName+"'";
            Long localFKConstraintID = (Long)getValue(sql, "CONSTRAINT_ID");
            //update the FKDefinition
            sql = "UPDATE FKDefinition SET FK_REF_TABLE_ID = "+refTableID+" WHERE FK_CONSTRAINT_ID = "+localFKConstraintID;
            getValue(sql, null);
            sql = "UPDATE FKColumnDefinition SET FK_REF_COL_ID = "+refColID+" WHERE FK_CONSTRAINT_ID = "+localFKConstraintID;
            getValue(sql, null);
            }catch(Exception e){
            try{
                if(!errFile.exists()){
                    errFile.createNewFile();
                }
                fos = new FileOutputStream(errFile,true);
                fos.write((e.getMessage()).getBytes());
            }catch(Exception ee){
                ee.printStackTrace();
            }finally{
                try{
                    if(fos!=null){
                        fos.close();
                    }
                }catch(Exception e2){
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * With a null colName the SQL is run as an update and null is returned. Otherwise it returns
     * the named column from the last row: two rows with TABLE_ID 5 and 9 give 9, and no rows or an
     * error give null.
     */
    public Object getValue(String sql,String colName){
        Statement s = null;
        ResultSet rs = null;
        Object o = null;
        try{
            conn = establishMySQLConnection();
            s = conn.createStatement();
            if ( colName == null) {
                s.executeUpdate(sql);
            }else{
                rs = s.executeQuery(sql);
                while(rs.next()){
                    o =  rs.getObject(colName);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(rs!=null)rs.close();
                if(s!=null)s.close();
                if(conn!=null)conn.close();
            }catch(Exception ee){
                ee.printStackTrace();
            }
        }
        return o;
    }

    /**
     * Drops the named foreign key and adds it again on IP_GROUP_ID, referencing the given column
     * with cascading deletes. The metadata is updated through changeMickeyFKDetails only when both
     * ALTER statements succeed; otherwise the message is appended to errFile.
     */
    public void changeNetFlowFKDetails(String localTableName,String localFKConstraintName,String referenceTableName,String referenceColumnName){
        Statement stmt = null;
        try{
            conn = establishMySQLConnection();
            stmt = conn.createStatement();

            String alterAddQuery1 = "alter table "+localTableName+" drop FOREIGN KEY "+localFKConstraintName;
            System.out.println("Alter fk query is:"+alterAddQuery1);
            stmt.executeUpdate(alterAddQuery1);

            String alterAddQuery2 = "alter table "+localTableName+" add FOREIGN KEY "+localFKConstraintName+" (IP_GROUP_ID) references "+referenceTableName+"("+referenceColumnName+") on delete cascade";
            System.out.println("add fk query is:"+alterAddQuery2);
            stmt.executeUpdate(alterAddQuery2);

            try{
                if(stmt!=null)stmt.close();
                if(conn!=null)conn.close();
            }catch(Exception ee){
                ee.printStackTrace();
            }
            // The connection is closed first, because changeMickeyFKDetails reuses the conn field
            // for its own connections.
            changeMickeyFKDetails(localFKConstraintName, referenceTableName, referenceColumnName);
        }catch(Exception e){
            try{
                if(!errFile.exists()){
                    errFile.createNewFile();
                }
                fos = new FileOutputStream(errFile,true);
                fos.write((e.getMessage()).getBytes());
            }catch(Exception ee){
                ee.printStackTrace();
            }finally{
                try{
                    if(fos!=null){
                        fos.close();
                    }
                }catch(Exception e2){
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads buildNumber from Backup.properties one level above the Java home, then applies schema
     * and data changes through one statement. Each change sits in its own try block, and errors
     * are appended to errFile, so one failure does not stop the rest. If the properties file
     * cannot be opened, the outer catch logs the message and nothing changes.
     */
    public void alterTables(){
        Properties restoreProp = new Properties();
        String restorePropFile = System.getProperty("java.home")+File.separator+".."+File.separator+"Backup.properties";
        FileInputStream fis = null;

        ResultSet rs = null;
        Statement stmt = null;
        Hashtable reportHash = new Hashtable();
        try{
            fis = new FileInputStream(new File(restorePropFile));
            restoreProp.load(fis);

            String buildNumber = (String)restoreProp.get("buildNumber");

            conn     = establishMySQLConnection();
            stmt     = conn.createStatement();

            try{
              // Makes User_Defined_Names.ID auto-increment.
              String alterUserQuery = "alter table User_Defined_Names modify ID int(10) AUTO_INCREMENT";
              stmt.executeUpdate(alterUserQuery);
            }catch(Exception e1){
                try{
                    if(!errFile.exists()){
                        errFile.createNewFile();
                    }
                    fos = new FileOutputStream(errFile,true);
                    fos.write((e1.getMessage()).getBytes());
                }catch(Exception e2){
                    e2.printStackTrace();
                }finally{
                    try{
                        if(fos!=null){
                            fos.close();
                        }
                    }catch(Exception e3){
                        e3.printStackTrace();
                    }
                }
            }

            // The ALERT_PERCENTAGE column is added unless buildNumber is missing or equals 7100,
            // ignoring case; the matching metadata row further below uses the same test.
            if((buildNumber!=null) && !buildNumber.equalsIgnoreCase("7100")){
                try{
                    String alterBillQuery = "alter table BillPlan add column ALERT_PERCENTAGE int(10) NOT NULL default '-1'";
                    stmt.executeUpdate(alterBillQuery);
                }catch(Exception e4){
                    try{
                        if(!errFile.exists()){
                            errFile.createNewFile();
                        }
                        fos = new FileOutputStream(errFile,true);
                        fos.write((e4.getMessage()).getBytes());
                        }catch(Exception e5){
                        e5.printStackTrace();
                    }finally{
                        try{
                            if(fos!=null){
                                fos.close();
                            }
                        }catch(Exception e6){
                            e6.printStackTrace();
                        }
                    }
                    
                }
            }

            try{
                // With a highest PROP_ID of 41 the new rows get 42 and 43. On an empty table max
                // returns SQL NULL, getInt reads it as 0, and the rows get 1 and 2.
                int id_prop = 0;
                rs = stmt.executeQuery("select max(PROP_ID) from System_Properties");
                if (rs.next()) {
                    id_prop = rs.getInt(1);
                }
                id_prop++;
                String insertSysQuery1 = "insert into System_Properties values('"+id_prop+"', 'Application', 'REDIRECT_AGGREGATE', '0')";
                stmt.executeUpdate(insertSysQuery1);
                id_prop++;
                String insertSysQuery2 = "insert into System_Properties values('"+id_prop+"', 'Application', 'SEC_DNS_CHECK', '0')";
                stmt.executeUpdate(insertSysQuery2);

            }catch(Exception  e7){
                try{
                    if(!errFile.exists()){
                        errFile.createNewFile();
                    }
                    fos = new FileOutputStream(errFile,true);
                    fos.write((e7.getMessage()).getBytes());
                    }catch(Exception e8){
                        e8.printStackTrace();
                }finally{
                    try{
                        if(fos!=null){
                            fos.close();
                        }
                    }catch(Exception e9){
                        e9.printStackTrace();
                    }
                }
            }finally{
                try{
                    if (rs != null)rs.close();
                }catch(Exception e10){
                    System.out.println("Error while closing the resultset after updating the System_Poperties table");
                }

            }

            // alter timestamp  columns in ReportDetails table
            try{
                 //Get all report id and rep_gentime
                 String selectReportQuery = "select REPORT_ID, REP_GENTIME from ReportDetails";
                 // Saves every report's generation time, keyed by report id, so the time of day
                 // can be written back after the column type changes.
                 rs = stmt.executeQuery(selectReportQuery);

                 while(rs.next()){
                    int report_id = rs.getInt("REPORT_ID");
                    Time genTime = (Time)rs.getObject("REP_GENTIME");
                    reportHash.put(report_id,genTime);
                 }
                 
                 String alterReportQuery = "alter table ReportDetails modify column REP_GENTIME TIMESTAMP(14)";
                 stmt.executeUpdate(alterReportQuery);

                 Enumeration enu = reportHash.keys();
                 // One Timestamp, carrying today's date and the current seconds, is reused and
                 // only its hours and minutes are replaced. A stored 14:30 restored at
                 // 09:12:45.123 becomes today at 14:30:45.123.
                 Timestamp currentDate = new Timestamp(System.currentTimeMillis());
                 while(enu.hasMoreElements()){
                     int rID = (Integer)enu.nextElement();
                     Time gTime = (Time)reportHash.get(rID);
                     // A null REP_GENTIME throws here; the catch then logs it, and the remaining
                     // reports keep their converted values.
                     currentDate.setHours(gTime.getHours());
                     currentDate.setMinutes(gTime.getMinutes());

                     // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, which is
                     // quoted straight into the UPDATE statement.
                     String updateReportQuery = "update ReportDetails set REP_GENTIME = '"+currentDate+"' where REPORT_ID = "+rID;
                     stmt.executeUpdate(updateReportQuery);
                 }

            }catch(Exception e11){
                try{
                    if(!errFile.exists()){
                        errFile.createNewFile();
                    }
                    fos = new FileOutputStream(errFile,true);
                    fos.write((e11.getMessage()).getBytes());
                }catch(Exception e12){
                    e12.printStackTrace();
                }finally{
                    try{
                         if(fos!=null){
                             fos.close();
                         }
                    }catch(Exception e13){
                         e13.printStackTrace();
                    }
                }
            }finally{
                try {
                    if (rs != null) rs.close();
                }catch(Exception e14){
                      e14.printStackTrace();
                }
            }

            // update mettable for ReportDetails with REP_GENTIME with type TIMESTAMP
            try{
                    // If TableDetails has no ReportDetails row, tableID stays 0 and the update
                    // matches no column.
                    long tableID = 0;
                    //get table id
                    String selectTablQuery = "select TABLE_ID from TableDetails where TABLE_NAME='ReportDetails'";
                    rs = stmt.executeQuery(selectTablQuery);
                    while (rs.next()) {
                    tableID = rs.getLong("TABLE_ID");
                    }
                    // Records in ColumnDetails the TIMESTAMP type that REP_GENTIME was given
                    // above.
                    String updateColumnQuery = "update ColumnDetails set DATA_TYPE = 'TIMESTAMP' where TABLE_ID = '"+tableID+"' and COLUMN_NAME = 'REP_GENTIME'";
                    stmt.executeUpdate(updateColumnQuery);

             }catch(Exception e15){
                try{
                    if(!errFile.exists()){
                        errFile.createNewFile();
                    }
                    fos = new FileOutputStream(errFile,true);
                    fos.write((e15.getMessage()).getBytes());
                }catch(Exception e16){
                    e16.printStackTrace();
                }finally{
                    try{
                         if(fos!=null){
                             fos.close();
                         }
                    }catch(Exception e17){
                         e17.printStackTrace();
                    }
                }
            }finally{
                try {
                    if (rs != null) rs.close();
                }catch(Exception e18){
                     e18.printStackTrace();
                }
            }

           // Adds the metadata row for the ALERT_PERCENTAGE column created earlier under the same
           // build test.
           if((buildNumber!=null) && !buildNumber.equalsIgnoreCase("7100")){
                try{
                        long tableID = 0;
                        long columnID  = 0;
                        //get table id
                        String selectTablQuery1 = "select TABLE_ID from TableDetails where TABLE_NAME='BillPlan'";
                        rs = stmt.executeQuery(selectTablQuery1);
                        while (rs.next()) {
                        tableID = rs.getLong("TABLE_ID");
                        }
                        //get number of columns
                        String selectTablQuery = "select count(*) from ColumnDetails";
                        rs = stmt.executeQuery(selectTablQuery);
                        while (rs.next()) {
                        columnID = rs.getInt(1);
                        }
                        //insert new column name to ColumnDetails table
                        columnID = columnID +1;
                        // Describes ALERT_PERCENTAGE as an INTEGER with default -1, matching the
                        // column added to BillPlan.
                        String insertColumnQuery = "insert into ColumnDetails(COLUMN_ID, TABLE_ID, COLUMN_NAME, DATA_TYPE, DEFAULT_VALUE, MAX_SIZE, DISPLAY_NAME) values ("+columnID+", "+tableID+", 'ALERT_PERCENTAGE', 'INTEGER', '-1', 0, 'ALERT_PERCENTAGE')";
                        stmt.executeUpdate(insertColumnQuery);
                }catch(Exception e19){
                try{
                    if(!errFile.exists()){
                        errFile.createNewFile();
                    }
                    fos = new FileOutputStream(errFile,true);
                    fos.write((e19.getMessage()).getBytes());
                }catch(Exception e20){
                    e20.printStackTrace();
                }finally{
                    try{
                         if(fos!=null){
                             fos.close();
                         }
                    }catch(Exception e21){
                         e21.printStackTrace();
                    }
                }
            }finally{
                try {
                    if (rs != null) rs.close();
                }catch(Exception e22){
                      e22.printStackTrace();
                }
            }
        }
        }catch(Exception e23){

            try{
                if(!errFile.exists()){
                    errFile.createNewFile();
                }
                fos = new FileOutputStream(errFile,true);
                fos.write((e23.getMessage()).getBytes());
            }catch(Exception e24){
                e24.printStackTrace();
            }finally{
                try{
                    if(fos!=null){
                        fos.close();
                    }
                }catch(Exception e25){
                    e25.printStackTrace();
                }
            }
        }finally{
            try{
                if(stmt!=null)stmt.close();
                if(conn!=null)conn.close();
                if(fis!=null)fis.close();
            }catch(Exception e26){
                e26.printStackTrace();
            }
        }
    }

    /**
     * Expects the MySQL home directory as the first argument; with no arguments, args[0] throws
     * before anything runs.
     */
    public static void main(String[] args){
        Properties prop = System.getProperties();
        String osName = (prop.getProperty("os.name")).toLowerCase();

        // The constructor drives the whole run; the object is not used after it returns.
        RestoreMySql5 rdb = new RestoreMySql5(args[0]);
    }

}
