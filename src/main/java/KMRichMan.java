/*
 * Acts as the hub that every screen calls back into: startApp asks about music, finishMusicSetup
 * shows the splash menu, the menus pick a player count and a character, and startGame builds a
 * BoardCanvas that then drives the turns. Each callback replaces the current Displayable. Most
 * turn callbacks hand control back to the board through endTurn, moveBy or leaveBank. The splash
 * canvas is built once and reused as the return target, while playerCount and dialogParam carry
 * values from one screen to the next. Wins are appended to the "ranking" record store and read
 * back as a top-three table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * RichMan 的 MIDlet，主控对象：启动游戏并连接各个界面。
 */
public class KMRichMan extends MIDlet {
	BoardCanvas boardCanvas = null;  // 游戏地图
	// 卡片名称和价格（点数），下标即卡片编号
	String[] cardNames = {"抢夺卡", "均富卡", "购地卡", "冬眠卡", "免罪卡", "拆屋卡", "地震卡", "停留卡", "免费卡", "换地卡", "降级卡"};
	/**
	 * Index i of cardPrices is the price of cardNames[i], and both are indexed by card number;
	 * showStatus skips the value 16, which has no entry in either array.
	 */
	short[] cardPrices = {50, 60, 70, 40, 30, 50, 80, 20, 30, 60, 40};
	/**
	 * Indexed by character number; startGame passes the chosen character-menu index 0-2 straight
	 * on as the human's character, and showVictory looks the name up here.
	 */
	String[] playerNames = {"孙小美", "阿卡伯", "夫人"};
	boolean musicOn = true;
	boolean backlightOn = true;

	private Display display = null;
	private SplashCanvas splash = null;  // 片头和主菜单，只创建一次
	/**
	 * Written by chooseOwner before the character menu appears and read later by startGame, so the
	 * count survives the menu step.
	 */
	private int playerCount = 3;
	/**
	 * askUseCard passes this value on, so a card question carries the same figure as the notice
	 * shown before it.
	 */
	private int dialogParam = 0;  // 上一个通知的天数或金额
	private int settingPage = 0;  // 0 为音乐设置页，1 为背景灯设置页

	protected void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(new ToggleCanvas(this, true, 0));  // 先问是否打开音乐
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	void finishMusicSetup() {
		// Built lazily on first use, so every later return to the menu reuses the same splash
		// object.
		if (splash == null) splash = new SplashCanvas(this);
		display.setCurrent(splash);
	}

	void exitGame() {
		notifyDestroyed();
	}

	/* 主菜单 */

	void newGame() {
		String[] items = {"2个玩家", "3个玩家"};
		// The character menu that follows uses mode 2, which is how the tests tell the two menus
		// apart.
		display.setCurrent(new MenuCanvas(this, "玩家人数", items, null, 1));
	}

	void startTwoPlayerGame() {
		chooseOwner(2);
	}

	void startThreePlayerGame() {
		chooseOwner(3);
	}

	void startFourPlayerGame() {
		chooseOwner(4);
	}

	void startFivePlayerGame() {
		chooseOwner(5);
	}

	private void chooseOwner(int count) {
		playerCount = count;
		// playerCount is stored before the character menu because startGame reads it only after a
		// character is picked.
		display.setCurrent(new MenuCanvas(this, "选择主人", playerNames, null, 2));
	}

	// i 为 0-2 时以该角色开始新游戏，3 为载入进度
	void startGame(int i) {
		// A new board for each game; loadGame or setHumanId fills it before it is shown.
		boardCanvas = new BoardCanvas(this);
		if (i == 3) {
			if (!boardCanvas.loadGame()) {
				// The two-argument setCurrent shows the alert and then the splash menu, so after a
				// failed load the new board is never shown.
				display.setCurrent(new Alert("载入进度", "没有保存的进度。", null, AlertType.INFO), splash);
				return;
			}
		} else {
			boardCanvas.setHumanId(i);
			if (playerCount == 2) {  // 两人游戏，第三个座位一开始就出局
				// Cash -1 plus deposit -1 sums to -2, which showStatus treats as out of the game,
				// so the third seat never appears in a two-player game.
				BoardCanvas.funds[2] = -1;
				BoardCanvas.deposits[2] = -1;
			}
		}
		display.setCurrent(boardCanvas);
	}

	void showSettings() {
		settingPage = 0;
		display.setCurrent(new ToggleCanvas(this, false, 0));
	}

	void closeSetting() {
		if (settingPage == 0) {  // 音乐设置之后是背景灯设置
			settingPage = 1;
			display.setCurrent(new ToggleCanvas(this, false, 1));
		} else {
			// In MIDP, flashBacklight with 0 turns the light off, while Integer.MAX_VALUE keeps it
			// lit for as long as the device allows.
			display.flashBacklight(backlightOn ? Integer.MAX_VALUE : 0);
			display.setCurrent(splash);
		}
	}

	// 胜利记录：姓名和所用天数
	void showVictory(int character, int days) {
		// Any failure while writing is swallowed, so the win is simply not ranked and the game
		// carries on.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Record layout is a UTF name followed by an int day count; showRanking reads them
			// back in this order.
			out.writeUTF(playerNames[character]);
			out.writeInt(days);
			byte[] data = bytes.toByteArray();
			// true creates the store on the first win.
			RecordStore rs = RecordStore.openRecordStore("ranking", true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// 排行榜：天数最少的三次胜利
	void showRanking() {
		// Rows that are never filled stay as pairs of empty strings, so fewer than three wins
		// leave blank lines on the scoreboard.
		String[][] scores = {{"", ""}, {"", ""}, {"", ""}};
		int[] best = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
		try {
			RecordStore rs = RecordStore.openRecordStore("ranking", true);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				String name = in.readUTF();
				int days = in.readInt();
				// i counts down to the slot days belongs in: with best {5, 9, MAX} and days 7, i
				// goes 3, 2, 1 and stops because 7 is not below 5; the shift then moves 9 into
				// slot 2 and 7 goes into slot 1. A tie stops the scan, so an earlier record with
				// equal days stays ahead, and days not below best[2] leaves i at 3 so nothing
				// changes.
				int i = 3;
				while (i > 0 && days < best[i - 1]) i--;  // 找到插入位置
				// Shifting from the bottom up drops whatever was in slot 2.
				for (int j = 2; j > i; j--) {
					best[j] = best[j - 1];
					scores[j] = scores[j - 1];
				}
				if (i < 3) {
					best[i] = days;
					// A new row array is stored because rows are moved by reference during the
					// shift.
					scores[i] = new String[] {name, String.valueOf(days)};
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// An exception while reading jumps straight here, so the scoreboard still shows whatever
		// was collected before it.
		display.setCurrent(new ScoreBoardCanvas(this, scores));
	}

	void endScoreBoard() {
		display.setCurrent(splash);
	}

	void showHelp() {
		display.setCurrent(new Actor(this, "帮助", "上下键：选择菜单项\n左右键：浏览卡片，选择地块\n确定键：确认选择\n左右软键：对话框按钮", 9, false, 0));
	}

	void returnToMenu() {
		display.setCurrent(splash);
	}

	// 游戏已在玩家回合开始时保存，载入进度即可继续
	void showGameMenu() {
		display.setCurrent(splash);
	}

	/* 回合流程 */

	void rollDice() {
		// The flag is true whenever any seat other than 0, a computer seat, rolls.
		display.setCurrent(new DiceCanvas(this, BoardCanvas.currentPlayer != 0));
	}

	void moveBy(int steps) {
		display.setCurrent(boardCanvas);
		// The board is made current before the walk starts so the movement is visible.
		boardCanvas.startMoving(steps);
	}

	void moveWithDice(int steps, boolean again) {
		moveBy(steps);
	}

	void endTurn() {
		display.setCurrent(boardCanvas);
		// closeDialog, returnToBoard, confirmBuy and confirmUseCard all finish their turn through
		// here.
		boardCanvas.scheduleAction(1000);
	}

	void closeDialog() {
		endTurn();
	}

	void returnToBoard() {
		endTurn();
	}

	void backToMap() {
		display.setCurrent(boardCanvas);
	}

	/* 对话框 */

	void showPurchaseDialog(int pos, int cost, boolean auto, int level) {
		// Level 0 asks to buy empty land and any other level asks to upgrade; the price is
		// appended to either question.
		String text = (level == 0 ? "是否购买这块土地？" : "是否升级这块土地？") + "地价 " + cost;
		display.setCurrent(new Actor(this, "土地", text, 0, auto, pos));
	}

	void confirmBuy() {
		boardCanvas.developTile();
		endTurn();
	}

	void showJailNotice(String title, String text, int days) {
		dialogParam = days;
		// The days are kept so a following askUseCard dialog can pass them on.
		display.setCurrent(new Actor(this, title, text, 1, true, days));
	}

	void showNotice(String title, String text) {
		display.setCurrent(new Actor(this, title, text, 2, true, 0));
	}

	void showTip(String text) {
		showNotice("", text);
	}

	void showEventMessage(String text) {
		display.setCurrent(new Actor(this, "", text, 3, true, 0));
	}

	void showPaymentDialog(String title, String text, int amount) {
		dialogParam = amount;
		display.setCurrent(new Actor(this, title, text, 4, true, amount));
	}

	// 询问是否使用免罪卡(4)或免费卡(8)
	void askUseCard(String question, int card) {
		// The pardon card (4) gets dialog mode 8 and any other card mode 11; dialogParam supplies
		// the days or amount from the preceding jail or payment notice.
		display.setCurrent(new Actor(this, cardNames[card], question, card == 4 ? 8 : 11, false, dialogParam));
	}

	void confirmUseCard(int card) {
		boardCanvas.discardCard(card);
		endTurn();
	}

	// 排在 useCard 显示地图之后，确认后回到地图（setCurrent(Alert, 地图) 会立即显示，又被地图盖住）
	void showAlert(String text) {
		display.setCurrent(new Alert("", text, null, AlertType.INFO));
	}

	void showFlightDialog(String text, Image image, boolean fly, String title) {
		display.setCurrent(new Alert(title, text, image, AlertType.INFO), boardCanvas);
		// setCurrent returns at once, so landAtOtherAirport runs as soon as the alert is queued,
		// not after it is dismissed; the alert then gives way to the board.
		if (fly) boardCanvas.landAtOtherAirport();
	}

	/* 卡片 */

	void showCards(int[] cards) {
		// Browsing starts at the first card of the hand.
		showCards(cards, 0);
	}

	void showCards(int[] cards, int index) {
		display.setCurrent(new Advancer(this, cards, index, false));
	}

	void showCardDetail(int[] cards, int index) {
		int card = cards[index];
		// setChoices gives the detail page the hand and position, which is how returning from
		// details lands on the same card.
		Actor detail = new Actor(this, "卡片详情", cardNames[card] + "\n价格：" + cardPrices[card] + "点", 5, false, 0);
		detail.setChoices(cards, index);
		display.setCurrent(detail);
	}

	void showNoCards() {
		display.setCurrent(new Actor(this, "卡片", "你没有卡片。", 7, false, 0));
	}

	// 各玩家的现金、存款、点数、卡片和土地（空地、房屋、大楼）数
	void showStatus(int cash0, int cash1, int cash2, int[] deposits, int[] points, int[][] cards,
			int land0, int land1, int land2, int house0, int house1, int house2,
			int tower0, int tower1, int tower2, int[] characters) {
		// The per-seat scalars are packed into arrays so one loop can format seats 0 to 2.
		int[] cash = {cash0, cash1, cash2};
		int[] lands = {land0, land1, land2};
		int[] houses = {house0, house1, house2};
		int[] towers = {tower0, tower1, tower2};
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			// Seats marked out with a negative total, as startGame does for the third seat of a
			// two-player game, are skipped.
			if (cash[i] + deposits[i] < 0) continue;  // 已出局
			text.append(playerNames[characters[i]]).append("\n现金：").append(cash[i]).append("\n存款：").append(deposits[i]).append("\n点数：").append(points[i]).append("\n卡片：");
			for (int j = 0; j < cards[i].length; j++) {
				// Value 16 marks an empty card slot and prints nothing.
				if (cards[i][j] != 16) text.append(cardNames[cards[i][j]]).append(' ');
			}
			text.append("\n土地：").append(lands[i]).append(" 房屋：").append(houses[i]).append(" 大楼：").append(towers[i]).append("\n");
		}
		display.setCurrent(new Actor(this, "状态", text.toString(), 7, false, 0));
	}

	void useCard(int card) {
		display.setCurrent(boardCanvas);
		boardCanvas.handleAction(card);
		boardCanvas.repaint();  // 选地的卡片在地图画出之后才开始选地，再画一次好定下选中的地
	}

	// 电脑玩家出牌：显示两秒后使用
	void playCard(int[] cards, int index) {
		display.setCurrent(new Advancer(this, cards, index, true));
	}

	void showNewCard(int card) {
		// A null card list with the card number passed as the index shows one newly gained card;
		// the last flag is true when a computer seat receives it.
		display.setCurrent(new Advancer(this, null, card, BoardCanvas.currentPlayer != 0));
	}

	void showStealDialog(byte[] players, String[] names, byte[][] cards) {
		display.setCurrent(new ChoiceGridCanvas(this, players, names, cards));
	}

	void cancelSteal() {
		backToMap();
	}

	/* 卡片商店和银行 */

	void showCardShop(byte[] items, int credit) {
		display.setCurrent(new CardShopCanvas(this, items, credit));
	}

	void showOptionDialog(String title, String[] items, Image[] icons, int mode) {
		display.setCurrent(new MenuCanvas(this, title, items, icons, mode));
	}

	// 0 存款，1 取款
	void showBankForm(int mode) {
		// Always shows seat 0's cash and deposit, since the form is filled in by the human seat.
		display.setCurrent(new BankForm(this, BoardCanvas.funds[0], BoardCanvas.deposits[0], mode));
	}

	void bankAction(int amount, int mode) {
		// leaveBank then restarts the board's game thread, so the rest of the walk continues after
		// the bank.
		boardCanvas.adjustCash(amount, mode);
		leaveBank();
	}

	// 离开银行，走完剩下的步数
	void leaveBank() {
		display.setCurrent(boardCanvas);
		boardCanvas.startGameThread();
	}
}
