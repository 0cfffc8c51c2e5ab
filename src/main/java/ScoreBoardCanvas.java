/*
 * Draws a three-row ranking table of names and points over a tiled background inside a centered
 * frame, and returns to the game through endScoreBoard on 返回. Each scores row holds a name at
 * index 0 and points at index 1, and rows 0 to 2 are all read, so at least three rows are needed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreBoardCanvas extends Canvas implements CommandListener {

	/* public fields */
	public int canvasWidth, canvasHeight;

	/* private fields */
	private KMRichMan game = null; // backpointer to main control object
	private String[][] scores = null;
	private Image background = null;


	public ScoreBoardCanvas(KMRichMan game, String[][] names) {
		this.game = game;
		this.scores = names;
		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();

		try {
			this.background = Image.createImage("/res/image/sbback.png");
		} catch (Exception e) {};

		this.addCommand(new Command("返回", Command.ITEM, 0));
		this.setCommandListener(this);
	}

	/* drawing the canvas */
	protected void paint(Graphics g) {
		int w, h;

		w = 101;  // 窄屏框的宽
		h = 80;  // 窄屏框的高
		if (canvasWidth > 101) {  // 宽屏
			w = 128;
			h = 123;
		}

		int step = 80;
		// base centers an 80-pixel-tall table in the frame: 0 for the narrow frame of height 80,
		// and 21 for the wide frame of 123, since (123 - 80) / 2 = 21.
		int base = (h - step) / 2;
		int offset = 16;

		// 铺满整个屏幕
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// 开启剪切块并平移画布，剪切块外即黑色边界
		g.setClip((canvasWidth - w) / 2, (canvasHeight - h) / 2, w, h);
		g.translate((canvasWidth - w)/2, (canvasHeight - h)/2 );

		// 画背景图（使得具备质感）
		for (int i = 0; i <= canvasWidth >> 4; i++) {
			for (int j = 0; j <= canvasHeight >> 4; j++) {
				g.drawImage(background, i<<5, j<<5, g.LEFT | g.TOP);  // 32 <- 1 << 5
			}
		}

		// 中间排名、玩家名、点数部分
		g.setColor(0, 0, 0);  // 黑色字

		// 行标题和列标题
		g.drawString("No.", w / 10, base + offset, g.LEFT | g.TOP);
		// Ranks 1 to 3 sit offset apart below the header at base + 16, that is at base + 32, 48
		// and 64; columns start at 10, 30 and 70 percent of the frame width, for example 12, 38
		// and 89 when w is 128.
		g.drawString("1", w / 10, base + offset * 2, g.LEFT | g.TOP);
		g.drawString("2", w / 10, base + offset * 3, g.LEFT | g.TOP);
		g.drawString("3", w / 10, base + offset * 4, g.LEFT | g.TOP);
		g.drawString("姓名", w * 3 / 10, base + offset, g.LEFT | g.TOP);
		g.drawString("点数", w * 7 / 10, base + offset, g.LEFT | g.TOP);

		g.drawString(scores[0][0], w * 3 / 10, base + offset * 2, g.LEFT | g.TOP);  // 姓名所在列
		g.drawString(scores[1][0], w * 3 / 10, base + offset * 3, g.LEFT | g.TOP);  // 行间距为offset
		g.drawString(scores[2][0], w * 3 / 10, base + offset * 4, g.LEFT | g.TOP);
		g.drawString(scores[0][1], w * 7 / 10, base + offset * 2, g.LEFT | g.TOP);  // 点数所在列
		g.drawString(scores[1][1], w * 7 / 10, base + offset * 3, g.LEFT | g.TOP);
		g.drawString(scores[2][1], w * 7 / 10, base + offset * 4, g.LEFT | g.TOP);

		// 画框上面的图
		try {
			// The bar image is loaded from its resource on each paint and drawn last, so it
			// overlays the top of the frame.
			if (canvasWidth > 101) {  // 宽屏
				Image barImage = Image.createImage("/res/image/barold.png");
				g.drawImage(barImage, 0, 0, g.LEFT | g.TOP);
			} else {  // 窄屏
				Image barImage = Image.createImage("/res/image/bar.png");
				g.drawImage(barImage, 0, 0, g.LEFT | g.TOP);
			}
		} catch (Exception e) {};
	}

	public void commandAction(Command c, Displayable d) {  // 按钮处理，只对按钮进行处理
		if (c.getLabel() == "返回") {
			game.endScoreBoard();
		}
	}

}
