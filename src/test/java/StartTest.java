/*
 * Checks startup: a new game reaches the board with seat 0 to play. Re-running startApp shows the
 * music question again, and cancelling it returns to the splash with music left on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	// 音乐设置（确定）、片头、按键后的主菜单（见 Handset.game），开始游戏进入地图
	@Test
	public void startsWithMusicQuestionThenSplashMenuAndBoard() throws Exception {
		KMRichMan game = Handset.game();
		BoardCanvas board = Handset.newGame(3, 0);
		assertSame(board, game.boardCanvas);
		assertEquals(0, BoardCanvas.currentPlayer);
	}

	@Test
	public void cancellingTheMusicQuestionLeadsToTheSplash() throws Exception {
		KMRichMan game = Handset.game();
		Handset.idle();
		Handset.menu(4);
		Handset.await(Actor.class);
		game.musicOn = true;
		// Calling startApp again from the help page brings the music question back.
		game.startApp();
		Handset.await(ToggleCanvas.class);
		Handset.press(Handset.LEFT);
		Handset.press(Handset.SOFT2);
		Handset.await(SplashCanvas.class);
		assertTrue(game.musicOn);
	}
}
