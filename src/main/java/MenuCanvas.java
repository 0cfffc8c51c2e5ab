/*
 * A centred list menu: UP and DOWN move a wrapping selection and repaint, and FIRE passes the
 * selected index to the game, using mode to choose the call. paint draws a fixed-size green box in
 * the middle of a black screen. Without icons, the selected row has a filled bar with white text.
 * With icons, an outlined frame marks it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 游戏中使用的菜单
 * 1，游戏中的菜单。
 * 2，游戏开始之前选择游戏人数的菜单。
 * 3，选择主人的菜单。
 */
public class MenuCanvas extends Canvas {

	/**
	 * Menu with three modes: 0 for the bank in the game, 1 for the player count, 2
	 * for choosing the owner. The mode only changes what FIRE does.
	 */
	private KMRichMan game;
	private int width;
	private int height;
	/**
	 * Index into items, kept between 0 and items.length - 1 by the wrapping in keyPressed.
	 */
	private int selected;
	private int mode;
	private String title;
	private String[] items;
	private Image barImage;
	private Image[] icons;

	public MenuCanvas(KMRichMan game, String title, String[] items,
			Image[] icons, int mode) {
		this.game = game;
		width = getWidth();
		height = getHeight();
		selected = 0;
		this.mode = mode;
		this.title = title;
		this.items = items;
		this.icons = icons;
		// If loading fails, the exception is swallowed and barImage stays null.
		try {
			barImage = Image.createImage("/res/image/bar.png");
		} catch (Exception e) {
		}
	}

	public void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == UP) {
			// Wraps: with three items, UP from 0 goes to 2 and DOWN from 2 goes to 0.
			if (selected == 0) {
				selected = items.length - 1;
			} else {
				selected--;
			}
			repaint();
		} else if (getGameAction(keyCode) == DOWN) {
			if (selected == items.length - 1) {
				selected = 0;
			} else {
				selected++;
			}
			repaint();
		} else if (getGameAction(keyCode) == FIRE) {
			// In mode 1 only indices 0 to 3 start a game, so any further items do nothing on FIRE.
			if (mode == 0) {
				// 游戏中的银行菜单：存款、取款、离开
				switch (selected) {
				// Index 0 deposits, 1 withdraws, 2 leaves the bank; any other index does nothing.
				case 0: // 存款。
					game.showBankForm(0);
					break;
				case 1: // 取款。
					game.showBankForm(1);
					break;
				case 2:
					game.leaveBank();
					break;
				}
			} else if (mode == 1) {
				// 选择游戏人数的菜单。
				if (selected == 0) { // 2个玩家。
					game.startTwoPlayerGame();
				} else if (selected == 1) { // 3个玩家。
					game.startThreePlayerGame();
				} else if (selected == 2) { // 4个玩家。
					game.startFourPlayerGame();
				} else if (selected == 3) { // 5个玩家。
					game.startFivePlayerGame();
				}
			} else if (mode == 2) {
				// 选择主人。
				game.startGame(selected);
			}
		}
	}

	protected void paint(Graphics g) {
		// The box is 101 by 80, or 128 by 123 when the screen is wider than 101 pixels.
		int w = 101, h = 80;
		if (width > 101){  //说明屏幕宽广，启用哪个大图片
			w = 128;
			h = 123;
		}
		// 填充黑色背景
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		// 裁剪出菜单区域
		g.setClip((width - w) / 2, (height - h) / 2, w, h);
		// After translating, all later drawing uses box-relative coordinates and is clipped to the
		// box.
		g.translate((width - w) / 2, (height - h) / 2);
		// 填充背景色
		g.setColor(0, 163, 0);
		g.fillRect(0, 0, w, h);
		// 绘制文字
		g.setColor(0x000000);
		int max = 0;
		for (int i = 0; i < items.length; i++) {
			max = Math.max(max, g.getFont().stringWidth(items[i]));
		}
		// Widest item plus 20 pixels of padding sets the highlight width. For example, w 128 and a
		// widest item of 40 give max 60 and a bar starting at x (128 - 60) / 2 = 34.
		max += 20;
		int step = g.getFont().getHeight() + 1;
		// 有图标时按图标尺寸调整行距和文字位置
		int xText = w / 2;
		if (icons != null){
			// Row spacing and text offset come from the first icon, so every icon is expected to
			// share its size and icons needs one entry per item.
			step = icons[0].getHeight() + 1;
			xText += icons[0].getWidth()/2;
		}
		for (int i = 0; i < items.length; i++) {
			g.drawString(items[i], xText, 24 + step * i,
					Graphics.HCENTER | Graphics.TOP);
			// 绘制图标
			if (icons!=null){
				// The icon sits left of the centred text, 8 pixels beyond half the padded width.
				g.drawImage(icons[i], xText - max/2 - 8, 23 + step * i, Graphics.LEFT | Graphics.TOP);
			}
		}
		// The bar is filled in the current colour, black, and then the selected text is redrawn in
		// white on top of it.
		if (icons == null) {
			// 绘制焦点区域背景色
			g.fillRect((w - max) / 2, 23 + step * selected, max, 14);
			// 绘制焦点文字
			g.setColor(0xffffff);
			g.drawString(items[selected], xText, 24 + step
					* selected, Graphics.HCENTER | Graphics.TOP);
		} else {
			// 绘制焦点区域边框
			g.drawRect((w - max) / 2 - 10, 22 + step * selected, max+20, step);
		}
		// 绘制标题栏图片
		g.drawImage(barImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
