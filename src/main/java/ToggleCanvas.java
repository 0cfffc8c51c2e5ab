/*
 * An ON/OFF toggle for music (mode 0) or backlight (other modes). It starts from the game's
 * current flag, LEFT or DOWN set off, and RIGHT or UP set on. Confirm writes the value back to the
 * game and cancel discards it. For music, immediate decides whether the screen exits through
 * finishMusicSetup or closeSetting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 选择ON和OFF的Canvas，应用于音乐和背景灯设置。
 */
public class ToggleCanvas extends Canvas {
	public static final String ON = "开";
	public static final String OFF = "关";
	public static final String OK = "确定";
	public static final String CANCEL = "取消";
	public static final String MUSIC_TITLE = "音乐设置";
	public static final String TITLE_BACKLIGHT = "背景灯设置";
	private Image icon;
	/**
	 * Working copy; the game's flag stays untouched until confirm.
	 */
	private boolean value;
	private boolean immediate;
	private KMRichMan game;
	private int width;
	private int height;
	private int mode;

	public ToggleCanvas(KMRichMan game, boolean immediate, int mode) {
		// 0为音乐，1为背景灯。
		this.mode = mode;
		// RichMan的引用
		this.game = game;
		// A mode other than 0 or 1 leaves value false, yet keyPressed treats it as the backlight.
		if (this.mode == 0)
			this.value = game.musicOn;
		else if (this.mode == 1)
			this.value = game.backlightOn;
		// 音乐设置下决定确定或取消后的去向。
		this.immediate = immediate;
		// 取屏幕宽高。
		width = getWidth();
		height = getHeight();
		try {
			icon = Image.createImage("/res/image/sound.png");
		} catch (Exception ex) {

		}
	}

	public void keyPressed(int keyCode) {
		// Key code -6 and FIRE both confirm and -7 cancels, matching the OK label drawn
		// bottom-left and CANCEL bottom-right.
		if (keyCode == -6 || getGameAction(keyCode) == FIRE) {
			// 确定
			if (mode == 0) {
				// Both music branches store value; only the follow-up call differs.
				if (immediate) {
					game.musicOn = value;
					game.finishMusicSetup();
				} else {
					game.musicOn = value;
					game.closeSetting();
				}
			} else {
				game.backlightOn = value;
				game.closeSetting();
			}
		} else if (keyCode == -7) {
			// 取消
			if (mode == 0) {
				if (immediate) {
					game.finishMusicSetup();
				} else {
					game.closeSetting();
				}
			} else {
				game.closeSetting();
			}
		} else if (getGameAction(keyCode) == LEFT || getGameAction(keyCode) == DOWN) {
			// 选择关。
			if (value) {
				value = false;
				repaint();
			}
		} else if (getGameAction(keyCode) == RIGHT || getGameAction(keyCode) == UP) {
			// 选择开。
			if (!value) {
				value = true;
				repaint();
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		g.setColor(0x000000);
		if (mode == 0)
			g.drawString(MUSIC_TITLE, width / 2, 3, Graphics.HCENTER
						| Graphics.TOP); // 标题水平居中，顶端对齐。
		else 
			g.drawString(TITLE_BACKLIGHT, width / 2, 3, Graphics.HCENTER
			| Graphics.TOP); // 标题水平居中，顶端对齐。
		g.setColor(110, 185, 110);
		int step = g.getFont().getHeight();
		// Panel below the title and above the soft-key labels. With a font height of 14 and a
		// screen height of 160, it starts at y 22 and is 160 - 28 - 14 = 118 tall.
		g.fillRoundRect(5, step + 8, width - 10, height - step*2 - 14, 10, 10);
		// The icon is centred vertically inside the panel.
		g.drawImage(icon, 20, step + 8 + (height - step*2 - 14- icon.getHeight())/2, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(value ? ON : OFF, 60, step + 8 + (height - step*2 - 14- step )/2, Graphics.LEFT
				| Graphics.TOP);
		// 绘制软键说明。
		g.setColor(0, 0, 0);
		g.drawString(OK, 0, height-step, Graphics.LEFT
				| Graphics.TOP);
		// Right-aligned by subtracting the label's width from the screen width.
		g.drawString(CANCEL, width-g.getFont().stringWidth(CANCEL), height-step, Graphics.LEFT
				| Graphics.TOP); 
	}
}
