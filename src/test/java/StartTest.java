import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsWithMusicQuestionThenSplashAndMenu() throws Exception {
		KMRichMan game = Handset.game();
		Handset.menu(0);
		assertEquals(1, Handset.get(Handset.await(MenuCanvas.class), "mode"));
	}
}
