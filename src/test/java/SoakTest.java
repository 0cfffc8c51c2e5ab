/*
 * Plays a long game against the computer with random input for the human seat and fails on any
 * uncaught exception or on any stall. Every 300 ms the loop builds a status string from the
 * current player, screen, day count and game thread, and restarts the stall timer whenever that
 * string changes. It then answers the current screen by its type. Whenever gameState is not 0, it
 * starts a fresh three-seat game with a random owner.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SoakTest {
	// 400 秒（-Dsoak.seconds）的人机对局：玩家随意掷骰、买地、存取款、买卡、用卡，电脑座位自己行动。
	// 不许有未捕获的异常，也不许 60 秒都停在同一个回合和界面上
	@Test
	public void turnsRunFourHundredSecondsWithoutExceptionOrStall() throws Exception {
		final Vector errors = new Vector();
		// Exceptions on game threads would never reach the test thread, so the default handler
		// collects them in errors for the loop to assert on.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				errors.addElement(e);
			}
		});
		Random random = new Random();
		// The default of 400 seconds gives an end 400,000 ms after start.
		long end = System.currentTimeMillis() + Long.getLong("soak.seconds", 400).longValue() * 1000;
		KMRichMan game = Handset.game();
		Handset.newGame(3, 0);
		String last = "";
		long lastChange = System.currentTimeMillis();
		while (true) {
			assertTrue(errors.toString(), errors.isEmpty());
			Displayable screen = Handset.current();
			String now = BoardCanvas.currentPlayer + " " + screen + " " + Handset.state().days + " " + Handset.get(game.boardCanvas, "gameThread");
			if (!now.equals(last)) {
				last = now;
				lastChange = System.currentTimeMillis();
			}
			assertTrue("stalled at " + now, System.currentTimeMillis() - lastChange < 60000);
			if (!Handset.get(BoardCanvas.class, "gameState").equals(new Integer(0))) {
				Handset.newGame(3, random.nextInt(3));
			} else if (BoardCanvas.currentPlayer != 0 || screen == Handset.answered && !(screen instanceof BoardCanvas)) {
				// 电脑的回合，或刚回答过的界面还没换掉：不重复按
			} else if (screen instanceof Alert) {
				Handset.command("OK");
			} else if (screen instanceof Actor && Handset.has(screen, "是")) {
				Handset.command(random.nextBoolean() ? "是" : "否");
			} else if (screen instanceof CardShopCanvas) {
				Handset.press(-4);
				Handset.press(Handset.SEL);
			} else if (screen instanceof MenuCanvas) {  // 银行：随便选一行
				// Presses UP zero to two times, so any of the bank menu's rows can be chosen.
				for (int i = random.nextInt(3); i > 0; i--) Handset.press(Handset.UP);
				Handset.press(Handset.FIRE);
			} else if (screen instanceof BankForm) {
				((TextField) Handset.get(screen, "amountField")).setString("" + random.nextInt(1000));
				Handset.command("确定");
			} else if (screen instanceof ChoiceGridCanvas) {
				Handset.command("确定");
			} else if (screen instanceof Advancer && Handset.has(screen, "使用")) {
				Handset.command("使用");
			} else if (screen instanceof Advancer || screen instanceof Actor && Handset.has(screen, "返回")) {
				Handset.command("返回");
			} else if (screen instanceof BoardCanvas && Handset.get(game.boardCanvas, "playedAll").equals(Boolean.FALSE)
					&& Handset.get(game.boardCanvas, "gameThread") == null) {
				if (System.currentTimeMillis() > end) break;  // 到时间，停在玩家的回合
				if (Handset.get(BoardCanvas.class, "selecting").equals(Boolean.TRUE)) {  // 选地：使用，或按数字键放弃
					// One press in four is the digit key, which gives up the choice.
					Handset.press(random.nextInt(4) == 0 ? '0' : Handset.FIRE);
				} else {  // 掷骰，偶尔先看卡片
					// One turn in five presses button 1 before rolling.
					Handset.button(random.nextInt(5) == 0 ? 1 : 0);
				}
			}
			Thread.sleep(300);
		}
		assertTrue(errors.toString(), errors.isEmpty());
	}
}
