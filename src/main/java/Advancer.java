/*
 * Shows either a browsable hand of cards or a single card, each cut from 40 by 45 pixel cells of
 * two sprite sheets, inside a centered frame. With a cards array, the first count slots are taken
 * as held cards, LEFT and RIGHT cycle index through them, and 使用 or 详情 pass the selected card to
 * the game. With cards null, index is the card number itself. When showImage is set, the canvas is
 * handed to a DelayedTask after 2000 ms; finish either uses the current card or closes the dialog,
 * then drops the images.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Advancer extends Canvas implements CommandListener {

	public int canvasWidth, canvasHeight;

	KMRichMan game = null; // backpointer to main control object

	int[] cards = null;
	int index = 0;
	int count = 0;

	Image[] cardImages = null;
	Image singleImage = null;
	Image barImage = null;
	private static Timer timer = null;  // 所有自动显示的卡片共用

	// 卡片信息框，左右键切换卡片；cards 为 null 时只显示 index 对应的单张卡片
	public Advancer(KMRichMan game, int[] cards, int index, boolean showImage) {
		Image cardsImage1 = null;
		Image cardsImage2 = null;

		this.game = game;
		this.cards = cards;
		this.index = index;
		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();

		if (null != cards) {
			for (int i = 0; i < 5; i++) {
				// Only the first five slots are checked, and count then serves as both the number
				// of images built and the browsing range, so held cards are expected to come
				// before any 16.
				if (cards[i] != 16) count++;  // 16 表示无卡
			}
		}

		this.setCommandListener(this);

		try {
			if (canvasWidth > 101) {
				barImage = Image.createImage("/res/image/barold.png");
			} else {
				barImage = Image.createImage("/res/image/bar.png");
			}

			cardsImage1 = Image.createImage("/res/image/cards1.png");
			cardsImage2 = Image.createImage("/res/image/cards2.png");
		}
		catch (Exception e) {
		}

		if (null != cards) {
			this.addCommand(new Command("使用", Command.ITEM, 1));
			this.addCommand(new Command("详情", Command.ITEM, 2));

			cardImages = new Image[cards.length];
			for (int i = 0; i < count; i++) {
				cardImages[i] = Image.createImage(40, 45);

				// 把某张卡的图片从大图中截取出来，忽略无卡位置
				Graphics p = cardImages[i].getGraphics();

				// Each sheet holds three cells per row; cards 0 to 5 fill two rows of cards1 and
				// later cards continue on cards2. For card 7 the x offset is -40 * 1 = -40 and the
				// y offset is -45 * (2 - 2) = 0, which is the second cell of the first row.
				if (cards[i] < 6) {
					p.drawImage(cardsImage1, -40 * (cards[i] % 3), -45 * (cards[i] / 3), Graphics.LEFT | Graphics.TOP);
				} else {
					p.drawImage(cardsImage2, -40 * (cards[i] % 3), -45 * (cards[i] / 3 - 2), Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {  // 单个显示
			singleImage = Image.createImage(40, 45);

			Graphics p = singleImage.getGraphics();
			if (index < 6) {
				p.drawImage(cardsImage1, -40 * (index % 3), -45 * (index / 3), Graphics.LEFT | Graphics.TOP);
			} else {
				p.drawImage(cardsImage2, -40 * (index % 3), -45 * (index / 3 - 2), Graphics.LEFT | Graphics.TOP);
			}
		}

		cardsImage1 = null;  // 释放内存
		cardsImage2 = null;
		this.addCommand(new Command("返回", Command.ITEM, 0));


		if (showImage) {
			if (timer == null) timer = new Timer();
			// One static Timer is shared by all viewers, and each hands this to a DelayedTask after
			// 2000 ms.
			timer.schedule(new DelayedTask(this), 2000);
		}
	}

	void finish() {
		if (null != cards) {
			game.useCard(cards[index]);  // 直接使用卡片
			clearCards();  // 去掉这个信息框
		} else {  // 如果是单个
			clearCards();
			game.closeDialog();
		}
	}

	public void keyPressed(int keyCode) {
		if (null == cards) return;  // 单个显示不让左右移动看卡片详情

		switch (this.getGameAction(keyCode)) {
			// 左右移动进行卡片浏览
			case LEFT:
				index--;
				// Wraps at both ends: with count 3, LEFT from 0 goes to 2 and RIGHT from 2 goes to
				// 0.
				if (index == -1) index = count-1;
				repaint();
				break;
			case RIGHT:
				index++;
				if (index == count) index = 0;
				repaint();
				break;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getLabel() == "使用") {
			game.useCard(cards[index]);
		}
		if (c.getLabel() == "详情") {
			game.showCardDetail(cards, index);
		}
		if (c.getLabel() == "返回" && cards == null) {  // 返回
			game.closeDialog();
		}
		if (c.getLabel() == "返回") {
			game.backToMap();
		}
	}

	private void clearCards() {  // 释放卡片和所有图片
		cards = null;
		cardImages = null;
		singleImage = null;
		barImage = null;
	}

	protected void paint(Graphics g) {
		int w, h;

		w = 101;  // 窄屏框的宽
		h = 80;  // 窄屏框的高
		if (canvasWidth > 101) {  // 宽屏
			w = 128;
			h = 123;
		}

		// 铺满整个屏幕
		g.setColor(0);  // 黑色
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// 平移画布并设置新的裁剪块
		g.setClip((canvasWidth - w) / 2, (canvasHeight - h) / 2, w, h);
		// Centers the frame: on a 176 by 208 screen the wide 128 by 123 frame starts at 24, 42,
		// and all later drawing is relative to that corner.
		g.translate((canvasWidth - w) / 2, (canvasHeight - h) / 2);  // 加上左上角，即剪切块的左上角

		// 填充和画框
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, w, h);

		g.setColor(0);  // 黑色


		if (null == cards) {  // 单个显示
			g.drawImage(singleImage, w / 2, h / 2, g.HCENTER | g.VCENTER);
			g.drawString(game.cardNames[index], w / 2, h / 2 + 25, g.HCENTER | g.TOP);
		} else {
			if (cardImages[index] != null) {  // 显示卡片和描述
				g.drawImage(cardImages[index], w / 2, h / 2, g.HCENTER | g.VCENTER);
				// game.cardNames is indexed by card number, not by hand slot.
				g.drawString(game.cardNames[cards[index]], w / 2, h / 2 + 25, g.HCENTER | g.TOP);  // 居中
			}
		}

		g.drawImage(barImage, 0, 0, g.LEFT | g.TOP);
	}

}
