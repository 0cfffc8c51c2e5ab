/*
 * Animates two dice on a worker thread started by the constructor, then reports their total to the
 * game. The run loop ticks every 200 ms: ticks 1 to 6 draw new values and repaint, ticks 7 to 11
 * keep the last faces, and tick 12 calls finish, which clears thread so the loop ends. finish
 * sends the total to moveBy when autoMove is set, otherwise to moveWithDice together with whether
 * both dice matched.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DiceCanvas extends Canvas implements Runnable {
	/* public fields */
	public int canvasWidth, canvasHeight;

	/* private fields */
	KMRichMan game = null; // backpointer to main control object

	private static Image[] faces = null;
	private volatile Thread thread = null;
	private int die1 = 0;
	private int die2 = 0;
	private boolean autoMove = false;
	private boolean rolledDouble = false;

	private Random random = null;
	private static Image barImage = null;

	public DiceCanvas(KMRichMan game, boolean autoMove) {
		this.faces = null;
		this.thread = null;
		this.game = game;
		this.autoMove = autoMove;
		this.random = new Random();

		this.faces = new Image[6];

		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();

		try {
			if (canvasWidth > 101) { // 大屏
				barImage = Image.createImage("/res/image/barold.png");
			} else { // 小屏
				barImage = Image.createImage("/res/image/bar.png");
			}

			Image imgDice = Image.createImage("/res/image/dice.png");

			// 通过剪切画布的方式生成额外的6张图片
			for (int i = 0; i < 6; i++) {
				// dice.png is a vertical strip of 20-pixel faces; face i is copied by drawing the
				// strip shifted up by 20 * i pixels.
				faces[i] = Image.createImage(20, 20);
				faces[i].getGraphics().drawImage(imgDice, 0, -20 * i, Graphics.LEFT | Graphics.TOP);
			}

			imgDice = null;
		}
		catch (Exception e) {
		}

		startRolling();
	}

	/* methods for running the animation */

	public void startRolling() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void finish() {
		thread = null;
		if (autoMove)
			game.moveBy(die1 + die2 + 2);
		else
			game.moveWithDice(die1 + die2 + 2, rolledDouble);
	}

	public void run() {
		Thread current = Thread.currentThread();
		int rollCount = 0;

		while (current == thread) {
			try {
				Thread.sleep(200);
				rollCount++;

				if (rollCount == 12) {
					finish();
				} else if (rollCount < 7) {
					// Taking abs of the remainder keeps each value in 0 to 5, which matches the
					// faces array index.
					die1 = Math.abs(random.nextInt() % 6);
					die2 = Math.abs(random.nextInt() % 6);
					rolledDouble = die1 == die2;
					repaint();
				}
			} catch (Exception e) {
			}
		}
	}

	protected void paint(Graphics g) {
		int w, h;

		w = 101;  // 窄屏
		h = 80;  // 框的高度
		if (canvasWidth > 101) { // 大屏
			w = 128;
			h = 123;
		}

		// 铺满整个屏幕
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// 平移画布并设置新的裁剪块
		g.setClip((canvasWidth - w) / 2, (canvasHeight - h) / 2, w, h);
		g.translate((canvasWidth - w) / 2, (canvasHeight - h) / 2);  // 加上左上角，即剪切块的左上角

		// 填充和画框
		g.setColor(0, 163, 0);
		g.fillRect(0, 0, w, h);

		g.setColor(0);  // 黑色
		g.drawRect(5, 18, w-10, h-36);

		// 画骰子
		g.drawImage(faces[die1], w / 2 - 20, h / 2, g.LEFT | g.VCENTER);
		g.drawImage(faces[die2], w / 2, h / 2, g.LEFT | g.VCENTER);

		// 画上面的图
		g.drawImage(barImage, 0, 0, g.LEFT | g.TOP);
	}
}
