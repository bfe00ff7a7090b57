import static org.junit.Assert.assertArrayEquals;

import java.applet.AudioClip;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The sound rules of playSounds(), with the four clips replaced by clips that count their plays.
 */
public class TWatcherTest {

	/** plays of the t-mode start, t-mode end, 7 and 6 alerts */
	private final int[] plays = new int[4];
	/** the clip fields that get counting clips; the others stay unloaded */
	private String[] clips = {"acTModeStart", "acTModeEnd", "acAlert7", "acAlert6"};

	/**
	 * Feeds the counts to playSounds() as successive polls would.
	 * @param counts - the player count of each poll
	 */
	private void poll(int... counts) throws Exception {
		// Each call builds a new watcher, so no alert state carries over between calls.
		TWatcher watcher = new TWatcher();
		for (int i = 0; i < clips.length; i++) {
			final int clip = i;
			Field field = TWatcher.class.getDeclaredField(clips[i]);
			field.setAccessible(true);
			field.set(watcher, new AudioClip() {
				public void play() { plays[clip]++; }
				public void loop() {}
				public void stop() {}
			});
		}
		Method playSounds = TWatcher.class.getDeclaredMethod("playSounds", int.class);
		playSounds.setAccessible(true);
		for (int count : counts) {
			playSounds.invoke(watcher, count);
		}
		watcher.dispose();
	}

	/**
	 * 6 and 7 each sound their alert once however many polls stay there; 8 or more starts t-mode once.
	 */
	@Test
	public void risingCountSoundsEachAlertOnce() throws Exception {
		// 6 sounds alert 6, the second 6 nothing, 7 alert 7, 9 the t-mode start, and 8 nothing
		// more.
		poll(6, 6, 7, 7, 9, 8);
		assertArrayEquals(new int[] {1, 0, 1, 1}, plays);
	}

	/**
	 * Falling below 8 ends t-mode once without the alert at the new count; 5 or fewer lets it sound again.
	 */
	@Test
	public void leavingTModeSoundsEndOnceAndFiveResets() throws Exception {
		// 9 starts t-mode, 7 only ends it, 5 resets, and the last 7 sounds alert 7.
		poll(9, 7, 7, 5, 7);
		assertArrayEquals(new int[] {1, 1, 1, 0}, plays);
	}

	/**
	 * With no clips loaded, as outside a jar, every alert passes silently instead of throwing.
	 */
	@Test
	public void unloadedClipsStaySilent() throws Exception {
		// No clip field is set here; the test passes if no poll throws.
		clips = new String[0];
		poll(6, 7, 9, 5);
	}
}
