/*
 * Shows a titled text dialog whose integer type picks its buttons and what each button, or the
 * timed auto path, calls on the game object. With auto set, the constructor hands the dialog to a
 * DelayedTask on one shared Timer after 1500 ms and sets state to 0, so buttons are ignored;
 * otherwise state is 1. Button handlers set state to 3 before calling the game, and runAutoAction
 * returns early on 3, so whichever path fires first is the one that acts.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class Actor extends Form implements CommandListener {

	private KMRichMan game;      // backpointer to main control object

	private static Timer timer = null;  // 用于处理定时交互

	private int[] choices = null;
	private int choiceCount = 0;

	private int type;  // 对话框类型
	/**
	 * Static, so it is shared by all dialogs: each constructor overwrites it, and a button press
	 * on a newer dialog also sets 3 for any auto task still pending.
	 */
	private static byte state = 0;  // 处理状态，0 - 自动处理中（忽略按钮），1 - 等待按钮，3 - 已由按钮处理
	private int param;

	private String text;

	public Actor(KMRichMan game, String title, String text, int type, boolean auto, int param) {  // 消息框，弹窗
		super(title);

		this.game = game;
		this.type = type;
		this.param = param;
		this.text = text;

		this.append(text);
		this.setCommandListener(this);

		// 按钮初始化
		switch (this.type) {
			case -1:
				break;
			case 0:
				this.addCommand(new Command("是", Command.ITEM, 0));
				this.addCommand(new Command("否", Command.ITEM, 1));
				break;
			case 8:
			case 11:
				this.addCommand(new Command("是", Command.ITEM, 0));
				this.addCommand(new Command("否", Command.ITEM, 1));
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 10:
				this.addCommand(new Command("确认", Command.ITEM, 0));
				break;
			case 6:
				this.addCommand(new Command("确认", Command.ITEM, 0));
				break;
			case 7:
			case 9:
				this.addCommand(new Command("返回", Command.ITEM, 0));
				break;
			case 5:
				this.addCommand(new Command("返回", Command.ITEM, 0));
				break;
			case 12:
				this.addCommand(new Command("是", Command.ITEM, 0));
				this.addCommand(new Command("否", Command.ITEM, 1));
				break;
		}


		if (auto) {
			if (timer == null) timer = new Timer();
			timer.schedule(new DelayedTask(this), 1500);
			state = 0;
		} else {
			state = 1;
		}
	}

	/**
	 * Stores the card list that a type 5 detail dialog hands back to game.showCards on 返回; without
	 * a call, choices stays null and choiceCount stays 0.
	 */
	void setChoices(int[] choices, int num) {
		this.choices = choices;
		this.choiceCount = num;
	}


	public void commandAction(Command c, Displayable d) {  // 按钮处理，只对按钮进行处理
		if (state == 0) return;  // 不处理自动模式下的按钮

		// 根据不同情景调用不同函数
		switch (type) {
			case -1:
				break;
			case 0:
				if (c.getLabel() == "是") {
					state = 3;
					game.confirmBuy();
				} else if (c.getLabel() == "否") {
					state = 3;
					game.closeDialog();
				}
				break;
			// Type 8: 是 spends card 4 through confirmUseCard and 否 sends the player given by param
			// to jail; type 11 likewise spends card 8 or pays rent for param.
			case 8:
				if (c.getLabel() == "是") {
					state = 3;
					game.confirmUseCard(4);
				} else if (c.getLabel() == "否") {
					state = 3;
					game.boardCanvas.sendToJail(param);
				}
				break;
			case 11:
				if (c.getLabel() == "是") {
					state = 3;
					game.confirmUseCard(8);
				} else if (c.getLabel() == "否") {
					state = 3;
					game.boardCanvas.payRent(param);
				}
				break;
			case 12:
				if (c.getLabel() == "是") {
					state = 3;
					game.rollDice();
				} else if (c.getLabel() == "否") {
					state = 3;
					game.backToMap();
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if (c.getLabel() == "确认") {
					state = 3;
					game.closeDialog();
				}
				break;
			case 7:
				if (c.getLabel() == "返回") {
					state = 3;
					game.backToMap();
				}
				break;
			case 9:
				if (c.getLabel() == "返回") {
					game.endScoreBoard();
				}
				break;
			case 5:
				// 只有卡片详情页的返回才回到卡片列表
				if (c.getLabel() == "返回" && this.getTitle() == "卡片详情") {
					state = 3;
					game.showCards(choices, choiceCount);
				}
				break;
		}
	}

	/**
	 * Acts only for types 0, 1, 2, 3, 4, 6 and 10; the other types, such as 5, 7, 8, 9, 11 and 12,
	 * do nothing here even when auto was set.
	 */
	void runAutoAction() {  // 自动处理
		if (state == 3) return;  // 已经由按钮处理

		switch (type) {
			case 0:
				game.confirmBuy();
				break;
			case 1:
				game.boardCanvas.usePardonCard(param);
				break;
			case 2:
				game.endTurn();
				break;
			case 3:
				game.closeDialog();
				break;
			case 4:
				game.boardCanvas.useFreeCard(param);
				break;
			case 6:
				game.closeDialog();
				break;
			case 10:
				game.boardCanvas.useFreeCard(param);
				break;
		}
	}
}
