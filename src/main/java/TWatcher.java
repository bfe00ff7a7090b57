/*
 * Polls two Netrek metaservers for server player counts and shows the largest count in a small
 * window near the lower right corner. The window's colour, label, title and sounds all follow that
 * count. The constructor builds the window, loads sound clips from the running jar and then runs
 * the polling loop itself on the calling thread. Each cycle queries every server by UDP, falls
 * back to HTTP when UDP gives nothing, keeps the highest count and passes it to playSounds. The
 * status methods share the wait flag with run, which clears it at the start of each cycle. Errors
 * caught in run, in UDP queries and in HTTP number parsing go into errorLog, and the whole log is
 * rewritten to one file.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Title: TWatcher</p>
 *
 * <p>Description: Utility that alerts players by means of color, sound and text that the t-mode player count has reached a specified level.</p>
 * 
 */


public class TWatcher extends JFrame implements Runnable {

	/** String -- system file separator */
	public static final String SEPARATOR = System.getProperties().getProperty("file.separator");
	/** int -- default delay between queries */
	public static final int POLL_DELAY = 15000;
	/** String -- metaserver address */
	public static final String METASERVER_ADDRESS = "metaserver.us.netrek.org";
	/**
	 * Queried after the first address; run keeps whichever count is higher.
	 */
	public static final String METASERVER_ADDRESS_2 = "metaserver.netrek.org";
	/**
	 * Sets the query order for each cycle; the shown count is the maximum over all entries, so
	 * adding an entry can only raise it.
	 */
	public static final String[] SERVER_LIST = new String[] {METASERVER_ADDRESS, METASERVER_ADDRESS_2};
	/** int -- default width of the viewing window */
	public static final int DEFAULT_WIDTH = 150;
	/** int -- default height of the viewing window */
	public static final int DEFAULT_HEIGHT = 60;
	/** double -- largest share of the screen that the client may occupy */
	public static final double MAX_SCREEN_PERCENT = 0.15;
	
	/** int -- alert color for 0 to 4 players */
	public static final int RED_ALERT = 1010101;
	/** int -- alert color for 5 to 7 players */
	public static final int YELLOW_ALERT = 2020202;
	/** int -- alert color for 8 or more players */
	public static final int GREEN_ALERT = 3030303;
	/** int -- alert color for no information */
	public static final int ORANGE_ALERT = 4040404;
	/** int -- initial color before the first poll */
	public static final int BLUE_ALERT = 5050505;
	
	/** private field for the delay between queries */
	private int myDelay;
	/** thread execution control */
	private boolean run = true;	
	
	/**
	 * Set by either status method when a reported server has a queue; run clears it each cycle and
	 * uses it to choose the Wait Queue label, whose number then includes queued players.
	 */
	private boolean wait = false;
	
	/** private field to hold the viewing component */
	private JPanel myPanel = new JPanel();
	/** label which holds the information from polling */
	private JLabel playerCount;
	
	/** when set, the server lines from the metaserver are printed */
	private boolean debug = false;
	
	/**
	 * Shown before the first poll and in any cycle where no server gave a count.
	 */
	private String inactiveMessage = "Not Connected";
	
	/** resource files */
	private AudioClip acTModeStart;
	/**
	 * Played when the count drops below 8 after T-mode had started.
	 */
	private AudioClip acTModeEnd;
	/**
	 * Loaded from nt_red_alert.wav and played once when the count reaches 7.
	 */
	private AudioClip acAlert7;
	/**
	 * Loaded from nt_message5.wav and played once when the count reaches 6.
	 */
	private AudioClip acAlert6;
	/**
	 * Jar that holds this class, opened by loadSounds only to list its entries.
	 */
	private JarFile file;
	
	public static final int SOUND_OFF = 1000;
	public static final int SOUND_ON = 1001;

	/** boolean to determine if current status of T-Mode */
	private boolean tMode = false;
	/** boolean to determine if the 7-player sound has been played */
	private boolean played7 = false;
	/** boolean to determine if the 6-player sound has been played */
	private boolean played6 = false;
	
	/**
	 * Grows for the life of the window; each save rewrites the entire list, so earlier errors
	 * appear again in every save.
	 */
	private List<String> errorLog = new ArrayList<String>();
	private String path = "C:/Netrek_Errors/";
	/**
	 * Named once per instance from the start time, so every save overwrites the same file.
	 */
	private String filePath = path + "ErrorLog_" + System.currentTimeMillis() + "_.txt";
	
	/**
	 * Single reply buffer reused by every UDP query; receive cuts off a reply longer than 1024
	 * bytes.
	 */
	private byte[] receiveData = new byte[1024];
	
	/**
	 * Empty constructor
	 */
	public TWatcher() {
		super();
	}
	
	/**
	 * Full constructor
	 * @param delay - The amount of time the client should wait before re-polling the metaserver
	 */
	public TWatcher(int delay) {
		this.myDelay = delay;	
		// Blue marks that no poll has finished yet.
		this.myPanel.setBackground(Color.BLUE);
		this.add(this.myPanel);
		this.playerCount = new JLabel(this.inactiveMessage);
		this.myPanel.add(this.playerCount);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The size is the default capped at 15% of the screen. On a 1920x1080 screen that gives
		// 150x60 (caps 288 and 162), placed at x = 1920 - max(125, 150) = 1770 and y = 1080 - 90 =
		// 990.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = new Dimension(Math.min(DEFAULT_WIDTH, (int) (screenSize.width * MAX_SCREEN_PERCENT)),
				Math.min(DEFAULT_HEIGHT, (int) (screenSize.height * MAX_SCREEN_PERCENT)));
		this.setLocation(screenSize.width - Math.max((int) (DEFAULT_WIDTH/1.2), mySize.width), screenSize.height - (int) (mySize.height * 1.5));
		this.setSize(mySize);
		this.setVisible(true);
		// Clips must be loaded before run, because its first cycle may already play one.
		this.loadSounds();
		// The polling loop runs here on the constructing thread, so the constructor returns only
		// if run becomes false.
		this.run();
	}

	/**
	 * <p>Control the thread.  Will poll the metaserver at a specific interval, and change color of the panel depending on the response.</p>
	 */
	public void run() {
		
		
		
		while (run) {
			try {
				
				// -1 means no server gave a count, and it stays -1 only if every query fails.
				int maxPlayers = -1;	
				wait = false;
				
				for (int i = 0; i < SERVER_LIST.length; i++) {
					
					// A negative UDP result, from a timeout or an empty reply, starts the HTTP
					// query on the same port.
					int playerCount = this.determineStatusUDP(SERVER_LIST[i]);
					if (playerCount < 0) {
						playerCount = this.determineStatusTCPIP(SERVER_LIST[i]);
					}

					if (playerCount > maxPlayers) {
						maxPlayers = playerCount;
					}

				}
											
				int status = ORANGE_ALERT;
				
				// 8 or more is green, 5 to 7 yellow and 0 to 4 red, while -1 keeps orange; for
				// example 6 gives yellow.
				if ((maxPlayers >= 8)) {
					status = GREEN_ALERT;
				} else if ((maxPlayers > 4) && (maxPlayers < 8)) {
					status = YELLOW_ALERT;
				} else if ((maxPlayers <= 4) && (maxPlayers >= 0)) {
					status = RED_ALERT;
				}
				
				// The status codes serve only as switch labels and must stay distinct.
				switch (status) {
					case RED_ALERT: this.myPanel.setBackground(Color.RED); break;
					case YELLOW_ALERT: this.myPanel.setBackground(Color.YELLOW); break;
					case GREEN_ALERT: this.myPanel.setBackground(Color.GREEN); break;
					case ORANGE_ALERT: this.myPanel.setBackground(Color.ORANGE); break;
					case BLUE_ALERT: this.myPanel.setBackground(Color.BLUE); break;
				}
				
				if (maxPlayers >= 0) {
					if (!wait) {
						this.playerCount.setText("T-Status: " + maxPlayers + " Players");
						this.setTitle(maxPlayers + " players");
					} else {
						this.playerCount.setText("Wait Queue: " + maxPlayers + " Players");
						this.setTitle("Wait Queue " + maxPlayers + " Players");
					}					
					// Sounds update only in cycles with a count, so a failed cycle leaves the
					// T-mode and alert flags as they were.
					this.playSounds(maxPlayers);
				} else {
					this.playerCount.setText(this.inactiveMessage);
					this.setTitle("No information");
				}
				
				// Because the sleep is inside the try, an interrupt is logged like any other error
				// and the next cycle starts without a pause.
				Thread.sleep(this.myDelay);
			} catch (Exception e) {
				errorLog.add("ERROR: " + e.getMessage());
				// The directory is created on every error; the whole log is then rewritten, and a
				// failed write is only printed.
				File file = new File(path);
				file.mkdirs();
				try {
					PrintWriter pwriter = new PrintWriter(new FileWriter(new File(filePath)));
					for (int j = 0; j < errorLog.size(); j++) {					
						pwriter.println(errorLog.get(j));		
					}
					pwriter.close();
				} catch (Exception f) {
					f.printStackTrace();
				}		
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Sends one query datagram to port 3521 and waits up to 5 seconds for one reply, returning -1
	 * after a timeout or an empty reply. If parsing fails part way through, the catch only logs
	 * the error, so the count gathered so far is returned.
	 */
	private int determineStatusUDP(String server) {
		
		int maxPlayers = -1;
		DatagramSocket socket = null;
		
		try {
			
			socket = new DatagramSocket();
			socket.setSoTimeout(5000);
			InetAddress ipAddress = InetAddress.getByName(server);
			String request = "?version=netrek-game-on";
			byte[] sendData = request.getBytes();
			DatagramPacket packet = new DatagramPacket(sendData, sendData.length, ipAddress, 3521);
			socket.send(packet);
			
			DatagramPacket receivePacket = new DatagramPacket(this.receiveData, receiveData.length);
			socket.receive(receivePacket);
			// Bytes are decoded with the platform default charset and then trimmed, so a reply of
			// only whitespace counts as empty.
			String response = new String(receivePacket.getData(), 0, receivePacket.getLength()).trim();
			
			/* Parse */
			if ((response != null) && (!response.equals(""))) {
				StringTokenizer lineTokenizer = new StringTokenizer(response, "\n");
				String lineData = lineTokenizer.nextToken();
				
				int count = 0;
				
				while (lineData != null) {
					
					// The first line is skipped; only later lines hold server records.
					if (count > 0) {

						StringTokenizer tokenizer  = new StringTokenizer(lineData, ",");
						// Field 0 is read once, and after it the loop takes fields in groups of
						// six, so one line can carry several records.
						String data = tokenizer.nextToken();
					
						while (tokenizer.hasMoreTokens()) {
						
							data = tokenizer.nextToken().trim();
							data = tokenizer.nextToken().trim();
							data = tokenizer.nextToken().trim();
							// The fourth field of a group is the player count and the fifth is the
							// queue. For the line x,a,b,c,5,2,z with no earlier count, 5 players
							// set the maximum to 5 and a queue of 2 raises it to 7.
							data = tokenizer.nextToken().trim();
							int numPlayers = Integer.parseInt(data);
						
							if (numPlayers > maxPlayers) {
								maxPlayers = numPlayers;
							}
							data = tokenizer.nextToken().trim();
							int queue = Integer.parseInt(data);
							// The queue is added to the running maximum, not to this record's
							// count, and marks the cycle as a wait.
							if (queue > 0) {
								wait = true;
								maxPlayers += queue;
							}
							// A group with fewer than six fields throws NoSuchElementException,
							// which ends the parse with the partial maximum.
							data = tokenizer.nextToken();						
						
						}
						
					
					}
					
					if (lineTokenizer.hasMoreTokens()) {
						lineData = lineTokenizer.nextToken();
					} else {
						lineData = null;
					}
					
					count++;
					
				}
				
				return maxPlayers;
				
			} else {
				return maxPlayers;
			}
			
		} catch (Exception e) {
			errorLog.add("ERROR: " + e.getMessage());
		} finally {
			// The socket is closed on every path, including a timeout.
			if (socket != null) socket.close();
		}
		
		return maxPlayers;
		
	}
	
	/**
	 * Fetches the metaserver's text listing over HTTP on port 3521 and reads a count from each
	 * line that starts with -h. It returns -1 if no line yields a number. A connection or
	 * tokenising failure only prints a stack trace and returns the count gathered so far.
	 */
	private int determineStatusTCPIP(String server) {

		int maxPlayers = -1;
		HttpURLConnection huc = null;
		
		try {
			server = "http://" + server + ":3521";
			URL meta = new URL(server);			
			huc = (HttpURLConnection)meta.openConnection();
			huc.setRequestMethod("GET");
			huc.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(huc.getInputStream()));
			List<String> servers = new ArrayList<String>();
		
			String data = reader.readLine();
			while (data != null) {
			
				if (data.startsWith("-h")) {
					servers.add(data);				
				}
			
				// Reading stops after a line ending in it! or at the end of the stream.
				if (data.endsWith("it!")) {
					data = null;
				} else {
					data = reader.readLine();
				}	
			}

			for (int i = 0; i < servers.size(); i++) {

				if (debug) System.out.println(servers.get(i));
				StringTokenizer tokenizer = new StringTokenizer(servers.get(i));
				String token = null;

				// Takes the sixth whitespace token (indexes 0 to 5); a shorter line throws and
				// ends the whole query.
				for (int j = 0; j <=5; j++) {
					token = tokenizer.nextToken().trim();
				}
				boolean waitLine = token.equals("Wait");

				// Nobody and * count as 0, OPEN: is followed by the count, and a Wait line skips
				// one token, takes the next as its queue and marks the cycle as a wait.
				if (token.equals("Nobody")) {
					token = "0";
				} else if (token.equals("*")){
					token = "0";
				} else if (token.equals("OPEN:")) {
					token = tokenizer.nextToken().trim();
				} else if (token.equals("Wait")) {
					token = tokenizer.nextToken();
					token = tokenizer.nextToken().trim();		
					wait = true;
				}

				try {
					// For a Wait line with a queue of 3 and an earlier maximum of 8, the maximum
					// stays 8 and then becomes 11.
					int numPlayers = Integer.parseInt(token);
					if (numPlayers > maxPlayers) {
						maxPlayers = numPlayers;
					}
					// Only a Wait line adds its queue, as a UDP record adds its own queue.
					if (waitLine) maxPlayers += numPlayers;
				} catch (NumberFormatException nfe) {
					// An unparsable token is printed and logged with its line, the log is
					// rewritten, and parsing goes on with the next line.
					System.out.println("NF Exception on: " + token);
					System.out.println(servers.get(i));
					errorLog.add("NF Exception on: " + token);
					errorLog.add(servers.get(i));
					File file = new File(path);
					file.mkdirs();
					try {
						PrintWriter pwriter = new PrintWriter(new FileWriter(new File(filePath)));
						for (int j = 0; j < errorLog.size(); j++) {					
							pwriter.println(errorLog.get(j));		
						}
						pwriter.close();
					} catch (Exception f) {
						f.printStackTrace();
					}		
				}
			}

			return maxPlayers;
				
			
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			if (huc != null) huc.disconnect();
		}		
		return maxPlayers;			
		
	}
	
	/**
	 * Finds the jar this class was loaded from and lists its entries. For each entry whose name
	 * ends with a known wav name, it loads that clip by resource lookup relative to this class. If
	 * the code is not running from a jar, opening it fails and the error is printed, leaving every
	 * clip null, and playSounds checks each clip for null.
	 */
	private void loadSounds() {
		
		URL name = this.getClass().getProtectionDomain().getCodeSource().getLocation();
		
		try {
			// The jar location URL is turned into a file path with all of its escapes decoded.
			String fileString = new File(name.toURI()).getPath();
			this.file = new JarFile(fileString);
			
			URL url;
		
			Enumeration<JarEntry> entries = file.entries();
		
			while (entries.hasMoreElements()) {
			
				JarEntry entry = entries.nextElement();
				String currentElement = entry.toString();
			
				if (currentElement.endsWith("nt_start_tmode.wav")) {
					url = TWatcher.class.getResource("nt_start_tmode.wav");
					this.acTModeStart = Applet.newAudioClip(url);
				} else if (currentElement.endsWith("nt_red_alert.wav")) {
					url = TWatcher.class.getResource("nt_red_alert.wav");
					this.acAlert7 = Applet.newAudioClip(url);					
				} else if (currentElement.endsWith("nt_message5.wav")) {
					url = TWatcher.class.getResource("nt_message5.wav");
					this.acAlert6 = Applet.newAudioClip(url);					
				} else if (currentElement.endsWith("nt_stop_tmode.wav")) {
					url = TWatcher.class.getResource("nt_stop_tmode.wav");
					this.acTModeEnd = Applet.newAudioClip(url);				
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Uses tMode, played7 and played6 so that a sound plays when a level is entered and not again
	 * on later polls at that level.
	 */
	private void playSounds(int maxPlayers) {
		
		int playCount = maxPlayers;
		
		// Counts above 8 are treated as 8, so any count of 8 or more keeps T-mode.
		if (playCount > 8) playCount = 8;
		
		// Leaving T-mode plays only the end clip and marks the current level 7 or 6 as played, so
		// a fall from 8 to 7 gives no 7-player alert. Trace for 6, 7, 8, 7, 6: alert6, alert7,
		// start, end, alert6.
		if ((playCount < 8) && (this.tMode)) {
			if (acTModeEnd != null) acTModeEnd.play();
			tMode = false;
			if (playCount == 7) {
				played7 = true;
			} else {
				played7 = false;
			}
			if (playCount == 6) {
				played6 = true;
			} else {
				played6 = false;
			}
		} else {
			switch (playCount) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				// Below 6 every flag clears, so the next rise plays its alerts again.
				case 5: tMode = false; played7 = false; played6 = false;
					break;
				case 6: if (!this.played6) {
							if (this.acAlert6 != null) this.acAlert6.play(); 
							tMode = false; 
							played7 = false; 
							played6 = true;
						}
					break;
				case 7: if (!this.played7) {
							if (this.acAlert7 != null) this.acAlert7.play(); 
							tMode = false; 
							played7 = true; 
							played6 = false;
						}
					break;
				case 8: if (!tMode) {
							if (this.acTModeStart != null) this.acTModeStart.play(); 
							tMode = true; 
							played7 = false; 
							played6 = false;
						}
					break;
			}
		}		
		
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// A window opens only when no arguments are given; with any argument the program does
		// nothing.
		if (args.length == 0) {	
			new TWatcher(POLL_DELAY);
		}
	}
	
}
