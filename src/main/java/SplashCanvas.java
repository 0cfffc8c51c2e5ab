/*
 * Shows intro images and then the main menu on one canvas. The constructor loads two images and
 * schedules a DelayedTask that calls nextPage after 1 second and every 2 seconds after that. The
 * timer is cancelled by paint once page 1 is reached. Keys are ignored until then. The first key
 * shows the menu, and after that UP and DOWN cycle six entries and FIRE dispatches to the game.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * RichMan的欢迎界面。
 * 先依次显示片头图片，片头结束后显示主菜单。
 */
public class SplashCanvas extends Canvas {
	public int width; // 屏幕宽度。
	public int height; // 屏幕高度。
	private final KMRichMan game;
	private Timer timer;
	/**
	 * Index of the image being shown; nextPage keeps it at 0 or 1.
	 */
	private int page;
	private Image[] images;
	/**
	 * -1 means the menu is hidden; from 0 to 5 it is the entry shown.
	 */
	private byte selected; // 选中的菜单项。
	
	public SplashCanvas(KMRichMan game) {
		images = null;
		timer = null;
		page = 0;
		this.game = game;
		selected = -1;
		// 依次读取片头图片。
		images = new Image[2];
		// 取屏幕宽高。
		width = getWidth();
		height = getHeight();
		// A failed load leaves a null entry, and paint skips drawing null images.
		try {
			images[0] = Image.createImage("/res/image/start00.png");
			images[1] = Image.createImage("/res/image/logo.png");
		} catch (Exception e) {
		}
		timer = new Timer();
		// The period keeps firing until paint cancels it. Extra calls are harmless because
		// nextPage returns early on the last page.
		timer.schedule(new DelayedTask(this), 1000L, 2000L);
		// 如果背景音乐打开，则播放背景音乐。
		if (game.musicOn) {
			playMelody();
		}
	}
	
	private void playMelody() {
		try {
    		int MY_BASENOTE = 170;
			int MY_TEMPO = 43;
			// 每项为{音符, 拍数}。
			int song[][] = {
				{28, 2},
				{26, 4},
				{58, 4},
				{28, 2},
				{26, 4},
				{58, 4},
				{24, 4},
				{58, 4},
				{23, 4},
				{58, 4},
				{21, 10},
				{58, 4},	
				{19, 4},
				{58, 4},
				{21, 2},
				{19, 4},
				{58, 4},
				{21, 3},
				{19, 4},
				{58, 4},
				{17, 10},
				{58, 4},	
				{16, 4},
				{58, 4},
				{17, 2},
				{58, 2},
				{19, 4},
				{58, 4},
				{21, 4},
				{58, 4},
				{24, 4},
				{58, 4},
				{19, 2},
				{21, 4},
				{58, 4},
				{23, 10},
				{58, 4},
				{24, 4},
				{58, 4},
				{26, 3},
				{19, 4},
				{58, 4},
				{62, 4},
		};
		} catch (Exception ex) {

		}
	}
	
	/*
	 * 显示下一屏。
	 */
	public void nextPage() {
		// 已是最后一屏（计时器在绘制时才停止）。
		if (page == images.length - 1) return;
		// 向后移动一屏。
		page++;
		// 放弃不需要的图形引用。
		images[page - 1] = null;
		repaint();
	}
	
	public void paint(Graphics g) {
		int w = 101, h = 80;
		// Same box sizes as the in-game menu: 101 by 80, or 128 by 123 on screens wider than 101.
		if (width > 101){	// 说明屏幕宽广，启用哪个大图片。
			w = 128;
			h = 123;
		}
		// 填充黑色背景。
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		// 裁剪出合适的区域以显示片头。
		g.setClip((width - w) / 2, (height - h) / 2, w, h);
		g.translate((width - w) / 2, (height - h) / 2);
		// 填充背景色。
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		// 绘制片头图片。
		if (images[page] != null) {
			g.drawImage(images[page], w/2, h/2, Graphics.HCENTER
							| Graphics.VCENTER);
		}
		// 已到最后一页，停止计时器。
		if (page == 1 && timer != null) {
			timer.cancel();
			timer = null;
		}
		// 处理菜单的绘制。
		if (selected >= 0){
			// Only the selected entry is drawn, at y 35 in the box. The order here must match the
			// case numbers in keyPressed.
			String items[] = {"开始游戏", "载入进度", "设置","排行榜", "帮助", "退出"};
			int max = 0, i;
			for (i=0; i < items.length; i++) {
				max = Math.max(max, g.getFont().stringWidth(items[i]));
			}
			g.setColor(0xffffff);
			g.drawString(items[selected], w / 2, 35,
					Graphics.HCENTER | Graphics.TOP); // 字符串水平居中，顶端对齐。
		}
	}	
	
	public void keyPressed(int keyCode) {
		// 片头未结束时对任何键都无效。
		if (page != 1){
			return;
		}
		// The first key press after the intro, whatever it is, only reveals the menu at entry 0
		// and does not move or fire.
		if (selected < 0){
			selected = 0;
			repaint();
		}
		else if (getGameAction(keyCode) == UP) {
			if (selected == 0) {
				// The hard-coded 5 is the last index of the six entries drawn in paint.
				selected = 5;
			} else {
				selected--;
			}
			repaint();
		} else if (getGameAction(keyCode) == DOWN) {
			if (selected == 5) {
				selected = 0;
			} else {
				selected++;
			}
			repaint();
		} else if (getGameAction(keyCode) == FIRE) {
			switch (selected){
			case 0: // 开始游戏
				game.newGame();
				break;
			case 1: // 读取进度。
				// Load passes the fixed value 3 to the same startGame that the owner menu calls
				// with its selected index.
				game.startGame(3);
				break;
			case 2: // 进入设置菜单。
				game.showSettings();
				break;
			case 3: // 排行榜。
				game.showRanking();
				break;
			case 4: // 帮助。
				game.showHelp();
				break;
			case 5: // 退出。
				game.exitGame();
				break;
			}
		}
	}
}
