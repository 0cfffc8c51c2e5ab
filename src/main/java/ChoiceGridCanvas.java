import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Two-level grid of choices: grid[i] is the column under labels[i] and grid[i][j] is its row j. A
 * cell value of 16 marks an empty slot; any other value indexes game.cardNames.
 */
public class ChoiceGridCanvas extends Canvas implements CommandListener {
	private KMRichMan game;

	private int canvasWidth, canvasHeight;

	private int selectedColumn;
	private int selectedRow;

	private String[] labels;
	private byte[] values;
	private byte[][] grid;
	private int columnCount, rowCount;


	public ChoiceGridCanvas(KMRichMan game, byte[] values, String[] labels, byte[][] grid) {
		this.game = game;

		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();

		this.labels = labels;
		this.values = values;
		this.grid = grid;

		this.columnCount = labels.length;
		// rowCount comes from grid[0] alone, so every column must hold at least that many cells.
		this.rowCount = grid[0].length;

		// 设置默认高亮选项，16 表示空位
		if (grid[0][0] != 16) {
			selectedColumn = 0;
			selectedRow = 0;
		} else if (grid.length > 1 && grid[1][0] != 16) {
			selectedColumn = 1;
			selectedRow = 0;
		} else {
			// Only the first cell of the first two columns is checked. If both are 16, -1 means no
			// selection: the keys do nothing, and OK reports -1, -1.
			selectedColumn = -1;
			selectedRow = -1;
		}

		this.setCommandListener(this);
		this.addCommand(new Command("确定", Command.ITEM, 0));
		this.addCommand(new Command("取消", Command.ITEM, 1));
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getLabel() == "确定") {
			// 只有存在选中项时才传递所选的值
			if (selectedColumn >= 0 && selectedRow >= 0) {
				// values is indexed by selectedColumn, so it needs one entry per label.
				game.boardCanvas.stealCard(values[selectedColumn], grid[selectedColumn][selectedRow]);
			} else {
				game.boardCanvas.stealCard(-1, -1);
			}
		} else if (c.getLabel() == "取消") {
			game.boardCanvas.stealCard(-1, -1);
		}
	}

	public void keyPressed(int keyCode) {
		if (selectedColumn < 0) return;  // 没有可选的卡片
		if (getGameAction(keyCode) == Canvas.UP) {
			int from = selectedRow;
			// Up and down wrap within the column. A move onto an empty cell is undone rather than
			// skipped past, e.g. with rowCount 3, up from 0 tries 2 and stays at 0 if that cell is
			// 16.
			if (selectedRow == 0) selectedRow = rowCount - 1;  // 从 0 到 rowCount-1
			else selectedRow --;
			if (grid[selectedColumn][selectedRow] == 16) selectedRow = from;  // 防止上一个选项为空
			repaint();
		} else if (getGameAction(keyCode) == Canvas.DOWN) {
			int from = selectedRow;
			if (selectedRow == rowCount-1) selectedRow = 0;
			else selectedRow ++;
			if (grid[selectedColumn][selectedRow] == 16) selectedRow = from;  // 防止下一个选项为空
			repaint();
		} else if (getGameAction(keyCode) == Canvas.LEFT) {
			int from = selectedColumn;
			if (selectedColumn == 0) selectedColumn = columnCount-1;
			else selectedColumn --;
			if (grid[selectedColumn][selectedRow] == 16) selectedColumn = from;  // 防止上一个选项为空
			repaint();
		} else if (getGameAction(keyCode) == Canvas.RIGHT) {
			int from = selectedColumn;
			if (selectedColumn == columnCount-1) selectedColumn = 0;
			else selectedColumn ++;
			if (grid[selectedColumn][selectedRow] == 16) selectedColumn = from;  // 防止下一个选项为空
			repaint();
		}
	}

	protected void paint(Graphics g) {
		Font font = g.getFont();
		int lineHeight = font.getHeight();

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// 选项行贴近底部排列
		int paddingX, paddingY;
		paddingX = 0;
		// The rows end flush with the bottom edge. For example, with canvasHeight 160, lineHeight
		// 12 and rowCount 4, paddingY is 100 and the rows start at y 112 to 148.
		paddingY = canvasHeight - lineHeight * (rowCount + 1);

		if (labels.length <= 2) {
			// The column width is the width of game.cardNames[0], and pos splits the leftover width
			// into three equal gaps. For example, with width 128 and gap 40, pos is 16 and the
			// columns sit at x 16 and 72.
			int gap = font.stringWidth(game.cardNames[0]);
			int pos = (canvasWidth - gap * 2) / 3;

			g.setColor(0, 0, 0);

			for (int i = 0; i < columnCount; i++) {
				g.drawString(labels[i], paddingX + pos * (i+1) + gap * i, 0, g.LEFT | g.TOP);

				for (int j = 0; j < rowCount; j++) {
					if (grid[i][j] == 16) continue;
					g.drawString(game.cardNames[grid[i][j]], paddingX + pos * (i+1) + gap * i, paddingY + lineHeight * (j+1), g.LEFT | g.TOP);
				}
			}

			// 标题下的分隔线
			g.drawLine(pos, lineHeight, pos + canvasWidth - pos * 2, lineHeight);
			g.drawLine(pos, lineHeight + 1, pos + canvasWidth - pos * 2, lineHeight + 1);

			// 选中项画上黑色高亮条，再用白色重画
			if (selectedColumn >= 0 && selectedRow >= 0) {
				g.fillRect(paddingX + pos * (selectedColumn+1) + gap * selectedColumn, paddingY + lineHeight * (selectedRow+1), gap, lineHeight);
				g.setColor(255, 255, 255);
				g.drawString(game.cardNames[grid[selectedColumn][selectedRow]], paddingX + pos * (selectedColumn+1) + gap * selectedColumn, paddingY + lineHeight * (selectedRow+1), g.LEFT | g.TOP);
			}
		} else if (labels.length == 3) {
			// Names are cut to two characters here, so every shown name needs at least two. This
			// layout draws no highlight for the selection.
			int gap = font.stringWidth(game.cardNames[0].substring(0, 2));  // 只显示前两个字符
			int pos = (canvasWidth - gap * 3) / 2;

			g.setColor(0, 0, 0);  // 黑色实线

			for (int i = 0; i < columnCount; i++) {
				g.drawString(labels[i], paddingX + pos * i + gap * i, 0, g.LEFT | g.TOP);

				for (int j = 0; j < rowCount; j++) {
					if (grid[i][j] == 16) continue;
					g.drawString(game.cardNames[grid[i][j]].substring(0, 2), paddingX + pos * i + gap * i, paddingY + lineHeight * (j+1), g.LEFT | g.TOP);
				}
			}

			g.drawLine(0, lineHeight, canvasWidth, lineHeight);  // 标题下的横线
			g.drawLine(0, lineHeight + 1, canvasWidth, lineHeight + 1);
		}
	}
}
