import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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

	interface Condition {
		boolean holds() throws Exception;
	}

	// 启动游戏并走到主菜单：音乐设置、片头、任意键后出现菜单
	static synchronized KMRichMan game() throws Exception {
		if (game == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--device", "org/microemu/device/default/handset.xml", "KMRichMan"});
			await(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof KMRichMan;
				}
			});
			game = (KMRichMan) MIDletBridge.getCurrentMIDlet();
			ToggleCanvas music = (ToggleCanvas) await(ToggleCanvas.class);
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
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) Assert.fail("timed out; screen: " + current());
			Thread.sleep(50);
		}
	}

	static Displayable await(final Class type) throws Exception {
		await(new Condition() {
			public boolean holds() {
				return type.isInstance(current());
			}
		});
		return current();
	}

	static void press(int keyCode) throws Exception {
		Displayable screen = current();
		Method m = screen.getClass().getMethod("keyPressed", new Class[] {int.class});
		m.invoke(screen, new Object[] {new Integer(keyCode)});
	}

	// 用界面自己的 Command 和 CommandListener 按下按钮
	static void command(String label) throws Exception {
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(screen, new Object[0]);
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) screen).commandAction(c, screen);
				return;
			}
		}
		Assert.fail("no button " + label + " on " + screen);
	}

	// 从主菜单选第 item 项
	static void menu(int item) throws Exception {
		SplashCanvas splash = (SplashCanvas) await(SplashCanvas.class);
		while (((Number) get(splash, "selected")).intValue() != item) press(DOWN);
		press(FIRE);
	}

	static Object get(Object target, String name) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target instanceof Class ? null : target);
	}

	/* 存档格式（BoardCanvas.serializeState / restoreState） */
	static class Save {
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
