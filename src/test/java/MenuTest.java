/*
 * Drives each main menu entry (start, load, settings, ranking, help, exit) through the Handset
 * helpers. Each entry leads to a next screen, and the test waits for it and checks the game state
 * it leaves. Menu entries are picked by index 0 to 5 after Handset.game() builds the MIDlet. Tests
 * that depend on stored data first delete the record store or set game fields themselves, so they
 * start from a known state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void twoSeatGameStartsWithChosenOwnerAndRetiresSeatTwo() throws Exception {
		BoardCanvas board = Handset.newGame(2, 1);
		Handset.Save s = Handset.state();
		// Seat 0 takes the chosen character 1; seats 1 and 2 get two other, distinct characters.
		assertEquals(1, s.seats[0][Handset.CHARACTER]);
		assertTrue(s.seats[1][Handset.CHARACTER] != 1 && s.seats[2][Handset.CHARACTER] != 1);
		assertTrue(s.seats[1][Handset.CHARACTER] != s.seats[2][Handset.CHARACTER]);
		assertTrue(s.seats[1][Handset.CASH] + s.seats[1][Handset.DEPOSIT] >= 0);
		// In a two-seat game seat 2 is retired, which shows as cash plus deposit below zero, while
		// seat 1 stays at zero or above.
		assertTrue(s.seats[2][Handset.CASH] + s.seats[2][Handset.DEPOSIT] < 0);
	}

	// 主菜单的白字和人数菜单的高亮条都在框的正中（框比屏幕窄）
	@Test
	public void menusAreCentredInTheirBox() throws Exception {
		KMRichMan game = Handset.game();
		Handset.idle();
		Handset.menu(0);
		int[][] splash = Handset.paint((Canvas) Handset.get(game, "splash"));
		// Left starts at the width and right at 0, so the first bright pixel sets both bounds.
		int left = splash[0].length, right = 0;
		for (int y = 0; y < splash.length; y++)
			for (int x = 0; x < splash[y].length; x++)
				if ((splash[y][x] & 0xff) > 0x80) {  // 亮的点：片头图和白字
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		// Centred means left + right + 1 is about the width; with width 176 and content from 20 to
		// 155, 20 + 155 + 1 − 176 = 0, within the 6-pixel tolerance.
		assertTrue(left + ".." + right, Math.abs(left + right + 1 - splash[0].length) <= 6);
		MenuCanvas count = (MenuCanvas) Handset.await(MenuCanvas.class);
		assertTrue(Handset.barCentred(Handset.paint(count)));
		Handset.press(Handset.FIRE);
		// FIRE on the player-count menu must lead to a MenuCanvas other than count, and a second
		// FIRE then opens the board.
		Handset.await(MenuCanvas.class, count);
		Handset.press(Handset.FIRE);
		Handset.await(BoardCanvas.class);
	}

	@Test
	public void loadResumesTheGameSavedAtTheStartOfTheTurn() throws Exception {
		KMRichMan game = Handset.game();
		// Seat 0 starts on tile 42 and walks 3, so 42 + 3 = 45 is the position the save must hold.
		Handset.Save s = Handset.twoSeats(42);
		s.cards[0][0] = 3;
		s.tiles[44] = 20;
		Handset.restore(s);
		Handset.walk(3);
		Handset.idle();
		Handset.Save saved = Handset.state();
		assertEquals(45, saved.seats[0][Handset.POS]);
		// Entry 1 loads; every seat, card and tile array must match the state captured before
		// loading.
		Handset.menu(1);
		Handset.await(BoardCanvas.class);
		Handset.Save loaded = Handset.state();
		assertArrayEquals(saved.seats, loaded.seats);
		assertArrayEquals(saved.cards, loaded.cards);
		assertArrayEquals(saved.tiles, loaded.tiles);
	}

	@Test
	public void loadWithoutSavedGameSaysSoAndStaysOnMenu() throws Exception {
		Handset.game();
		Handset.idle();
		try {
			// Deleting a store that does not exist throws RecordStoreException, which is ignored
			// because only the absence of a save matters here.
			RecordStore.deleteRecordStore("");
		} catch (Exception e) {
		}
		Handset.menu(1);
		// With no save, loading shows an Alert, and its OK returns to the splash rather than the
		// board.
		Handset.await(Alert.class);
		Handset.command("OK");
		Handset.await(SplashCanvas.class);
	}

	// 确定（-6 或 FIRE）保留新值，取消（-7）保留旧值；设置写进存档
	@Test
	public void settingsConfirmKeepsNewValueAndCancelKeepsOld() throws Exception {
		KMRichMan game = Handset.game();
		// Both settings start on, so the music toggle opens in mode 0 and the backlight toggle in
		// mode 1.
		game.musicOn = true;
		game.backlightOn = true;
		Handset.menu(2);
		ToggleCanvas music = (ToggleCanvas) Handset.await(ToggleCanvas.class);
		assertEquals(0, Handset.get(music, "mode"));
		Handset.press(Handset.LEFT);
		Handset.press(Handset.SOFT1);
		ToggleCanvas backlight = (ToggleCanvas) Handset.await(ToggleCanvas.class, music);
		assertEquals(1, Handset.get(backlight, "mode"));
		Handset.press(Handset.LEFT);
		Handset.press(Handset.SOFT2);
		Handset.await(SplashCanvas.class);
		assertFalse(game.musicOn);
		assertTrue(game.backlightOn);
		// Starting a new game writes the current settings into the save, which is where music off
		// and backlight on are checked.
		Handset.newGame(3, 0);
		Handset.Save s = Handset.state();
		assertFalse(s.music);
		assertTrue(s.backlight);
		game.musicOn = true;
	}

	@Test
	public void rankingShowsTheThreeFastestWins() throws Exception {
		KMRichMan game = Handset.game();
		Handset.idle();
		try {
			// With the ranking store cleared, the first list holds one win and two blank rows.
			RecordStore.deleteRecordStore("ranking");
		} catch (Exception e) {
		}
		game.showVictory(2, 30);
		Handset.menu(3);
		String[][] one = (String[][]) Handset.get(Handset.await(ScoreBoardCanvas.class), "scores");
		assertArrayEquals(new String[][] {{"夫人", "30"}, {"", ""}, {"", ""}}, one);
		Handset.command("返回");
		// Four wins in total with counts 30, 12, 50 and 20; only the three lowest are kept, in
		// ascending order 12, 20, 30, so 50 drops out.
		game.showVictory(0, 12);
		game.showVictory(1, 50);
		game.showVictory(1, 20);
		Handset.menu(3);
		String[][] three = (String[][]) Handset.get(Handset.await(ScoreBoardCanvas.class), "scores");
		assertArrayEquals(new String[][] {{"孙小美", "12"}, {"阿卡伯", "20"}, {"夫人", "30"}}, three);
		Handset.command("返回");
		Handset.await(SplashCanvas.class);
	}

	@Test
	public void helpPageReturnsToMenu() throws Exception {
		Handset.game();
		Handset.menu(4);
		Actor help = (Actor) Handset.await(Actor.class);
		assertEquals("帮助", help.getTitle());
		Handset.command("返回");
		Handset.await(SplashCanvas.class);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		KMRichMan game = Handset.game();
		Handset.menu(5);
		// Exit passes once the current MIDlet is no longer this game.
		Handset.await(new Handset.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != game;
			}
		});
	}
}
