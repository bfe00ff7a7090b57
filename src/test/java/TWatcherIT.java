import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the window, polling the metaserver stand-in (stubs/MetaServer.java) that each test
 * starts; one window serves the whole run, stepped through the cases by rewriting the data file.
 */
public class TWatcherIT {

	/** data file of the stand-in */
	private static final File DATA = new File("target/servers.txt");
	/** the window that polls */
	private static TWatcher window;
	/** the running stand-in, if any */
	private static Process standIn;

	/**
	 * Opens the window as main() does, on a daemon thread since its constructor polls forever.
	 */
	@BeforeClass
	public static void openWindow() throws Exception {
		// The constructor never returns, so the thread is a daemon and the JVM can exit; the frame
		// is found through Frame.getFrames() instead.
		Thread poller = new Thread(() -> new TWatcher(200));
		poller.setDaemon(true);
		poller.start();
		// Tests must not start before the window is up, or getContentPane() would hold nothing to
		// read.
		while (window == null || !window.isShowing()) {
			Thread.sleep(50);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof TWatcher) window = (TWatcher) frame;
			}
		}
	}

	/**
	 * Stops the stand-in.
	 */
	@AfterClass
	public static void stopStandIn() throws Exception {
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor();
			standIn = null;
		}
	}

	/**
	 * Restarts the stand-in.
	 * @param mode - "udp" or "tcp-only"
	 */
	private static void startStandIn(String mode) throws Exception {
		stopStandIn();
		String java = System.getProperty("java.home") + "/bin/java";
		standIn = new ProcessBuilder(java, "stubs/MetaServer.java", DATA.getPath(), mode).inheritIO().start();
	}

	/**
	 * Writes the data file, then waits for the window to show the label and title.
	 * @param records - the data file's lines
	 * @return the panel's colour once they show
	 */
	private static Color show(String label, String title, String... records) throws Exception {
		Files.write(DATA.toPath(), String.join("\n", records).getBytes());
		JPanel panel = (JPanel) window.getContentPane().getComponent(0);
		// Each case gets up to 40 seconds to show, then fails with the title the window shows
		// instead.
		long end = System.currentTimeMillis() + 40000;
		// The label is the first component of the panel, which is the content pane's first
		// component.
		while (!((JLabel) panel.getComponent(0)).getText().equals(label) || !window.getTitle().equals(title)) {
			assertTrue("window shows " + window.getTitle(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		return panel.getBackground();
	}

	/**
	 * Over UDP the highest players figure sets the band, label and title.
	 */
	@Test
	public void udpCountSetsBand() throws Exception {
		startStandIn("udp");
		// The highest players figure counts, here 4 of 4 and 2: below 5 is red, 5 to 7 yellow, 8
		// or more green.
		assertEquals(Color.RED, show("T-Status: 4 Players", "4 players", "a,1,0,3,4,0,B", "b,1,0,3,2,0,B"));
		assertEquals(Color.YELLOW, show("T-Status: 5 Players", "5 players", "a,1,0,3,4,0,B", "b,1,0,3,5,0,B"));
		assertEquals(Color.YELLOW, show("T-Status: 7 Players", "7 players", "a,1,0,3,7,0,B"));
		assertEquals(Color.GREEN, show("T-Status: 8 Players", "8 players", "a,1,0,3,8,0,B"));
	}

	/**
	 * Over UDP a queue adds to the highest players figure and switches to the wait-queue wording.
	 */
	@Test
	public void udpQueueShowsWaitQueue() throws Exception {
		startStandIn("udp");
		// 8 players plus a queue of 3 gives 11.
		assertEquals(Color.GREEN, show("Wait Queue: 11 Players", "Wait Queue 11 Players", "a,1,1,3,8,3,B", "b,1,0,3,4,0,B"));
	}

	/**
	 * With UDP unanswered, the HTTP listing's Nobody, OPEN and Wait lines give the count; only the
	 * Wait line adds its queue.
	 */
	@Test
	public void httpFallbackCounts() throws Exception {
		startStandIn("tcp-only");
		// Status 2 is listed as "Nobody playing", which gives 0 players.
		assertEquals(Color.RED, show("T-Status: 0 Players", "0 players", "a,1,2,3,0,0,B"));
		// Record a is listed as "-h a -p 1 3 Wait queue: 2", with no players figure.
		show("Wait Queue: 5 Players", "Wait Queue 5 Players", "a,1,1,3,0,2,B", "b,1,0,3,5,0,B", "c,1,0,3,3,0,B");
	}

	/**
	 * With no metaserver answering, the window shows no information.
	 */
	@Test
	public void nothingAnsweringShowsNotConnected() throws Exception {
		// With nothing listening on the port, neither UDP nor HTTP answers.
		stopStandIn();
		assertEquals(Color.ORANGE, show("Not Connected", "No information"));
	}

	/**
	 * An HTTP status that is no number is written to the error log with its line.
	 */
	@Test
	public void httpStatusNoNumberIsLogged() throws Exception {
		startStandIn("tcp-only");
		// Record t is listed as "-h t -p 1 9 Timed out", whose status word "Timed" is no number.
		show("T-Status: 3 Players", "3 players", "t,1,3,9,0,0,B", "o,1,0,3,3,0,B");
		// The log's path is private, so it is read by reflection.
		Field filePath = TWatcher.class.getDeclaredField("filePath");
		filePath.setAccessible(true);
		String log = Files.readString(new File((String) filePath.get(window)).toPath());
		assertTrue(log, log.contains("NF Exception on: Timed\n-h t -p 1 9 Timed out"));
	}

	/**
	 * The jar loads its clips from a folder whose name its location URL escapes.
	 */
	@Test
	public void clipsLoadFromEscapedFolder() throws Exception {
		// The space and brackets are escaped in the jar's URL, so this folder tests loading from
		// an escaped location.
		File jar = new File("target/games [old]/twatcher.jar");
		jar.getParentFile().mkdirs();
		Files.copy(new File("target/twatcher.jar").toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// With the platform loader as parent, TWatcher comes from the copied jar, not from the
		// test classpath.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
			Class<?> copy = loader.loadClass("TWatcher");
			// The no-argument constructor returns, unlike the polling one started in openWindow().
			JFrame watcher = (JFrame) copy.getConstructor().newInstance();
			Method loadSounds = copy.getDeclaredMethod("loadSounds");
			loadSounds.setAccessible(true);
			loadSounds.invoke(watcher);
			Field clip = copy.getDeclaredField("acAlert6");
			clip.setAccessible(true);
			assertNotNull(clip.get(watcher));
			watcher.dispose();
		}
	}
}
