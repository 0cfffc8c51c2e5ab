/*
 * Runs the real MIDlet inside a headless MicroEmulator and plays it as a user would: keys and
 * buttons are delivered by reflection to the current screen, and each wait polls with a time
 * limit. game() starts the emulator once and stops at the main menu; newGame and twoSeats build a
 * game; state and restore pass the board's saved bytes through Save so tests can edit seats, cards
 * and tiles; walk and aiWalk start a move. idle is the usual barrier after an action, answering
 * seat 0's prompts until play is back with seat 0 and nothing runs. Private fields are read and
 * written by name with get and set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * 测试夹具：在无界面的 MicroEmulator 中启动一次真正的 MIDlet，
 * 然后像玩家一样按键、按按钮，并限时等待下一个界面。
 */
class Handset {
	// 本机型的键码（见 stubs/org/microemu/device/default/handset.xml）
	static final int FIRE = -4, SEL = -1, UP = -59, DOWN = -2, LEFT = -3, RIGHT = -62, SOFT1 = -6, SOFT2 = -7;
	// 存档中每个座位的字段
	static final int POS = 0, CASH = 1, DEPOSIT = 2, CHARACTER = 3, JAIL = 4, POINTS = 5;

	private static KMRichMan game = null;
	/**
	 * press and command set this, and idle skips that screen so each one is answered only once.
	 */
	static Displayable answered = null;  // 最近按过键或按钮的界面

	interface Condition {
		boolean holds() throws Exception;
	}

	// 启动游戏并走到主菜单：音乐设置、片头、任意键后出现菜单
	static synchronized KMRichMan game() throws Exception {
		// A current MIDlet other than the cached one means the last game exited, so the emulator
		// is started again.
		if (MIDletBridge.getCurrentMIDlet() != game || game == null) {  // 第一次，或退出之后重新启动
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--device", "org/microemu/device/default/handset.xml", "KMRichMan"});
			await(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof KMRichMan;
				}
			});
			game = (KMRichMan) MIDletBridge.getCurrentMIDlet();
			ToggleCanvas music = (ToggleCanvas) await(ToggleCanvas.class);
			// Mode 0 is the music question, answered with FIRE.
			Assert.assertEquals(0, get(music, "mode"));
			press(FIRE);
			SplashCanvas splash = (SplashCanvas) await(SplashCanvas.class);
			while (((Number) get(splash, "selected")).intValue() < 0) {  // 片头结束前按键无效
				press(FIRE);
				Thread.sleep(200);
			}
		}
		return game;
	}

	static Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	static void await(Condition condition) throws Exception {
		// Polls every 50 ms for up to 30 seconds, then fails naming the current screen.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) Assert.fail("timed out; screen: " + current());
			Thread.sleep(50);
		}
	}

	static Displayable await(Class type) throws Exception {
		return await(type, null);
	}

	// 等待另一个 type 类型的界面（不是 old）
	static Displayable await(final Class type, final Displayable old) throws Exception {
		await(new Condition() {
			public boolean holds() {
				// Passing the previous screen skips a stale one of the same type still showing.
				return type.isInstance(current()) && current() != old;
			}
		});
		return current();
	}

	// 等待带 label 按钮的界面，然后按下它
	static void answer(final String label) throws Exception {
		await(new Condition() {
			public boolean holds() throws Exception {
				return has(current(), label);
			}
		});
		command(label);
	}

	static void press(int keyCode) throws Exception {
		Displayable screen = current();
		answered = screen;
		// Calls the screen's own public keyPressed directly rather than going through the
		// emulator's key handling.
		Method m = screen.getClass().getMethod("keyPressed", new Class[] {int.class});
		m.invoke(screen, new Object[] {new Integer(keyCode)});
	}

	// 用界面自己的 Command 和 CommandListener 按下按钮
	static void command(String label) throws Exception {
		Displayable screen = current();
		answered = screen;
		Command c = find(screen, label);
		// getCommands and getCommandListener are non-public Displayable methods, reached through
		// call.
		Assert.assertNotNull("no button " + label + " on " + screen, c);
		((CommandListener) call(screen, "getCommandListener")).commandAction(c, screen);
	}

	static boolean has(Displayable screen, String label) throws Exception {
		return find(screen, label) != null;
	}

	private static Command find(Displayable screen, String label) throws Exception {
		Vector all = (Vector) call(screen, "getCommands");
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			// The first command whose label matches exactly wins.
			if (c.getLabel().equals(label)) return c;
		}
		return null;
	}

	private static Object call(Displayable screen, String name) throws Exception {
		// Looks the method up on Displayable itself, so only methods declared there can be called.
		Method m = Displayable.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m.invoke(screen, new Object[0]);
	}

	// 按下地图右侧的第 n 个按钮（0 掷骰，1 卡片，2 状态，3 主菜单）
	static void button(int n) throws Exception {
		// Presses DOWN at most four times; the assertion fails if choice n was never reached.
		for (int i = 0; i < 4 && !get(BoardCanvas.class, "menuChoice").equals(new Integer(n)); i++) press(DOWN);
		Assert.assertEquals(new Integer(n), get(BoardCanvas.class, "menuChoice"));
		press(FIRE);
	}

	// 从主菜单选第 item 项
	static void menu(int item) throws Exception {
		if (current() instanceof BoardCanvas) {  // 从地图回到主菜单：结束画面按任意键，否则第四个按钮
			idle();
			if (get(BoardCanvas.class, "gameState").equals(new Integer(0))) {
				if (get(BoardCanvas.class, "selecting").equals(Boolean.TRUE)) press('0');  // 数字键 0 放弃选地
				button(3);
			} else {
				press(FIRE);
			}
		}
		SplashCanvas splash = (SplashCanvas) await(SplashCanvas.class);
		while (((Number) get(splash, "selected")).intValue() != item) press(DOWN);
		press(FIRE);
	}

	// 从主菜单开始新游戏：seats 为 2 或 3，owner 为所选角色
	static BoardCanvas newGame(int seats, int owner) throws Exception {
		idle();
		menu(0);
		await(MenuCanvas.class);
		// The count menu lists 2 then 3 players, so one DOWN picks 3.
		if (seats == 3) press(DOWN);
		press(FIRE);
		await(new Condition() {
			public boolean holds() throws Exception {
				// Mode 2 is the character menu built by chooseOwner.
				return current() instanceof MenuCanvas && get(current(), "mode").equals(new Integer(2));
			}
		});
		for (int i = 0; i < owner; i++) press(DOWN);
		press(FIRE);
		return (BoardCanvas) await(BoardCanvas.class);
	}

	// 等到玩家（座位 0）的下一回合，且没有走棋或定时任务在进行；途中玩家要回答的都回绝
	static void idle() throws Exception {
		// Nothing to wait for before a game exists.
		if (game().boardCanvas == null) return;
		await(new Condition() {
			public boolean holds() throws Exception {
				// Any state other than 0 is an end screen, so waiting stops there.
				if (!get(BoardCanvas.class, "gameState").equals(new Integer(0))) return true;
				Displayable screen = current();
				if (screen == answered || BoardCanvas.currentPlayer != 0) {  // 每个界面只回答一次
				} else if (screen instanceof Alert) {
					command("OK");
				} else if (screen instanceof Actor && has(screen, "否")) {
					command("否");
				} else if (screen instanceof CardShopCanvas) {
					press(LEFT);
				} else if (screen instanceof MenuCanvas && get(screen, "mode").equals(new Integer(0))) {  // 银行：离开
					while (!get(screen, "selected").equals(new Integer(2))) press(DOWN);
					// Item 2 of the bank menu leaves the bank.
					press(FIRE);
				}
				// Done when seat 0 has not rolled yet, no walk thread is running and no alert is
				// up.
				return BoardCanvas.currentPlayer == 0 && get(game.boardCanvas, "playedAll").equals(Boolean.FALSE)
						&& get(game.boardCanvas, "gameThread") == null && !(screen instanceof Alert);  // 电脑座位飞机场的提示留到玩家回合
			}
		});
	}

	// 新的两人游戏：电脑座位入狱 99 天，每轮很快回到玩家；玩家站在 position
	static Save twoSeats(int position) throws Exception {
		newGame(2, 0);
		Save s = state();
		s.seats[1][JAIL] = 99;
		s.seats[0][POS] = position;
		restore(s);
		return s;
	}

	// 像屏幕一样把 screen 画到一张图上，返回每一行各点的颜色（0xRRGGBB）
	static int[][] paint(Canvas screen) throws Exception {
		// Renders into a mutable image the size of the screen by calling the protected paint
		// through reflection.
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		Method m = screen.getClass().getDeclaredMethod("paint", new Class[] {Graphics.class});
		m.setAccessible(true);
		m.invoke(screen, new Object[] {image.getGraphics()});
		int[][] rows = new int[screen.getHeight()][screen.getWidth()];
		for (int y = 0; y < rows.length; y++) {
			image.getRGB(rows[y], 0, rows[y].length, 0, y, rows[y].length, 1);
			// The alpha byte is dropped so pixels compare with 0xRRGGBB constants.
			for (int x = 0; x < rows[y].length; x++) rows[y][x] &= 0xffffff;
		}
		return rows;
	}

	// 有一行是 绿 | 黑色高亮条 | 绿，两边的绿一样宽，到绿框的两边为止：高亮条在框的正中
	static boolean barCentred(int[][] rows) {
		final int green = 0x00a300;
		for (int y = 0; y < rows.length; y++) {
			int[] r = rows[y];
			int end = r.length;
			while (end > 0 && r[end - 1] != green) end--;
			int g0 = 0, b0, b1, g1;
			while (g0 < end && r[g0] != green) g0++;
			for (b0 = g0; b0 < end && r[b0] == green; b0++);
			for (b1 = b0; b1 < end && r[b1] == 0; b1++);
			for (g1 = b1; g1 < end && r[g1] == green; g1++);
			// For example 10 green, 50 black and 11 green pixels ending at the frame's right edge
			// give |10 - 11| = 1, so that row counts as centred.
			if (b0 > g0 && b1 > b0 && g1 == end && Math.abs((b0 - g0) - (end - b1)) <= 1) return true;
		}
		return false;
	}

	static Save state() throws Exception {
		// The board's own serializeState supplies the bytes; restore feeds edited bytes back
		// through restoreState.
		return new Save(game.boardCanvas.serializeState());
	}

	static void restore(Save s) throws Exception {
		game.boardCanvas.restoreState(s.bytes());
	}

	// 像掷过骰子一样走 steps 步（掷骰时地图记下本回合已行动）
	static void walk(int steps) throws Exception {
		set(game.boardCanvas, "playedAll", Boolean.TRUE);
		// playedAll true makes the board treat the move as following a roll.
		game.boardCanvas.startMoving(steps);
	}

	// 让电脑座位 seat 走 steps 步（掷骰之后的一段）
	static void aiWalk(int seat, int steps) throws Exception {
		// currentPlayer is static, so setting it chooses which seat moves.
		BoardCanvas.currentPlayer = seat;
		walk(steps);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	static Object get(Object target, String name) throws Exception {
		// A Class target reads a static field, passing null as the instance.
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target instanceof Class ? null : target);
	}

	/* 存档格式（BoardCanvas.serializeState / restoreState） */
	static class Save {
		/**
		 * Field order must match serializeState exactly; bytes writes the same order, so an
		 * unedited Save round-trips unchanged. Each seat row holds six ints indexed by POS to
		 * POINTS.
		 */
		int[][] seats = new int[3][6];
		int[][] cards = new int[3][5];
		short[] tiles = new short[50];
		int days;
		boolean music, backlight;

		Save(byte[] data) throws Exception {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 6; j++) seats[i][j] = in.readInt();
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 5; j++) cards[i][j] = in.readInt();
			for (int i = 0; i < 50; i++) tiles[i] = in.readShort();
			days = in.readInt();
			music = in.readBoolean();
			backlight = in.readBoolean();
		}

		byte[] bytes() throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 6; j++) out.writeInt(seats[i][j]);
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 5; j++) out.writeInt(cards[i][j]);
			for (int i = 0; i < 50; i++) out.writeShort(tiles[i]);
			out.writeInt(days);
			out.writeBoolean(music);
			out.writeBoolean(backlight);
			return bytes.toByteArray();
		}
	}
}
