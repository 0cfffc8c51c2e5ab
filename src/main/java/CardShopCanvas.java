/*
 * A canvas where the player picks cards from a list, paying for them from a credit budget, drawn
 * as a centred green panel. The constructor looks up each card's name and price in the game's
 * arrays, using the card id as the index. Key presses move a wrapping cursor and toggle choices,
 * taking or refunding the credit. Committing hands the chosen ids to the board canvas, stores the
 * leftover credit in the board's points, and returns to the board.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CardShopCanvas extends Canvas
{
	private KMRichMan game;
	private int selected, canvasWidth, canvasHeight, credit, itemCount;
	private boolean[] chosen;
	private String[] itemNames;
	private short[] itemPrices;
	private byte[] itemIds;
	
	/**
	 * Each carditems entry indexes game.cardNames and game.cardPrices, so it must lie within both
	 * arrays.
	 */
	public CardShopCanvas(KMRichMan newgame, byte[] carditems, int availableCredit)
	{
		game = newgame;
		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();
		selected = 0;
		credit = availableCredit;
		itemCount = carditems.length;
		chosen = new boolean[itemCount];
		itemNames = new String[itemCount];
		itemPrices = new short[itemCount];
		itemIds = new byte[itemCount];
		for (int i = 0; i < itemCount; i++) {
			chosen[i] = false;
			itemNames[i] = game.cardNames[carditems[i]];
			itemPrices[i] = game.cardPrices[carditems[i]];
			itemIds[i] = carditems[i];
		}
	}
	
	public void keyPressed(int keyCode)
	{
		System.out.println("kk:" + this.getGameAction(keyCode));
		if (this.getGameAction(keyCode) == UP) {
			// The cursor wraps: with 3 items, UP at 0 moves to 2, and DOWN at 2 moves back to 0.
			if (selected == 0)
				selected = itemCount - 1;
			else
				selected--;
			this.repaint();
		}
		else if (this.getGameAction(keyCode) == DOWN) {
			if (selected == itemCount - 1)
				selected = 0;
			else
				selected++;
			this.repaint();
		}
		else if (this.getGameAction(keyCode) == FIRE) {
			// A FIRE action from key code -1 commits the choices, and one from -4 toggles the
			// current item.
			if (keyCode == -1) {
				//exit
				//see how many cards were chosen
				int cnt = 0;
				for (int i = 0; i < chosen.length; i++)
					if (chosen[i]) cnt++;
				//and combine all those into a new byte[]
				if (cnt > 0) {
					byte[] newcards = new byte[cnt];
					// cnt is reset here and reused as the write index, so the ids keep their list
					// order.
					cnt = 0;
					for (int i = 0; i < chosen.length; i++)
						if (chosen[i]) newcards[cnt++] = itemIds[i];
					game.boardCanvas.setCards(newcards);
					// The credit is written back only when something was chosen.
					BoardCanvas.points[0] = credit;
				}
				game.returnToBoard();
			}
			else if (keyCode == -4) {
				//choose or unchoose
				if (chosen[selected]) {
					chosen[selected] = false;
					// Unchoosing refunds the price, so toggling twice leaves the credit unchanged.
					credit += itemPrices[selected];
					this.repaint();
				}
				else if (credit >= itemPrices[selected]) {
					// Choosing needs the credit to cover the price, which keeps the credit from
					// going below zero: with 5 left, a 3-point card leaves 2, and a 6-point card
					// is refused.
					chosen[selected] = true;
					credit -= itemPrices[selected];
					this.repaint();
				}
			}
		}
		else if (this.getGameAction(keyCode) != 0) {
			// Any other game action leaves without saving the choices.
			game.returnToBoard();
		}
	}
	
	protected void paint(Graphics g)
	{
		int bg_width = 101, bg_height = 80;
		// The panel is 101x80, or 128x123 when the canvas is wider than 101.
		if (canvasWidth > bg_width) {
			bg_width = 128;
			bg_height = 123;
		}
		
		//clear the area
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setClip((canvasWidth - bg_width) / 2, (canvasHeight - bg_height) / 2, bg_width, bg_height);
		// After the clip and translate, drawing coordinates are relative to the panel's top-left
		// corner.
		g.translate((canvasWidth - bg_width) / 2, (canvasHeight - bg_height) / 2);
		//set backcolor
		g.setColor(0, 0xA3, 0);
		g.fillRect(0, 0, bg_width, bg_height);
		//draw the texts
		final int line_width = g.getFont().getHeight();
		g.setColor(0, 0, 0);
		g.drawString("卡片商店(余" + (credit) + "点)", 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString("确定", 0, bg_height - line_width, Graphics.TOP | Graphics.LEFT);
		g.drawString("选择", bg_width, bg_height - line_width, Graphics.TOP | Graphics.RIGHT);
		int max_name_len = 0;
		for (int i = 0; i < itemCount; i++)
			max_name_len = Math.max(max_name_len, g.getFont().stringWidth(itemNames[i]));
		// Names are centred on the widest one, and the rows are centred as itemCount+2 lines. For
		// example, a height of 80, a line of 12 and 3 items give y_pos 10, so the first item sits
		// at 22.
		int x_pos = (bg_width - max_name_len) / 2, y_pos = (bg_height - line_width * (itemCount + 2)) / 2;
		for (int i = 0; i < itemCount; i++) {
			g.drawString(itemNames[i], x_pos, y_pos + line_width * (i + 1), Graphics.TOP | Graphics.LEFT);
			if (chosen[i])
				g.fillRect(x_pos - line_width - 2, y_pos + line_width * (i + 1) + 2, line_width - 6, line_width - 6);
			else
				g.drawRect(x_pos - line_width - 2, y_pos + line_width * (i + 1) + 2, line_width - 6, line_width - 6);
		}
		//highlight the selected text
		g.fillRect(x_pos - 2 * line_width, y_pos + line_width * (1 + selected), 4 * line_width + max_name_len, line_width);
		// The selected row is redrawn in white over the black bar, with its checkbox inverted.
		g.setColor(0xFF, 0xFF, 0xFF);
		g.drawString(itemNames[selected], x_pos, y_pos + line_width * (1 + selected), Graphics.TOP | Graphics.LEFT);
		if (!chosen[selected])
			g.fillRect(x_pos - line_width - 2, y_pos + line_width * (1 + selected) + 2, line_width - 6, line_width - 6);
		else
			g.drawRect(x_pos - line_width - 2, y_pos + line_width * (1 + selected) + 2, line_width - 6, line_width - 6);
	}
}
