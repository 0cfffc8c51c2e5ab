/*
 * Shows cash and deposit, reads an amount, and on 确定 passes that amount with the mode to
 * game.bankAction, where mode 0 deposits and mode 1 withdraws.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class BankForm extends Form implements CommandListener {
	private KMRichMan game = null; // backpointer to main control object

	private int cash = 0;
	private int deposit = 0;
	private int mode = -1; // 0表示存入，1表示取出
	private TextField amountField = null;

	public BankForm(KMRichMan game, int cash, int deposit, int mode) {
		super("银行");

		this.game = game;
		this.cash = cash;
		this.deposit = deposit;
		this.mode = mode;

		this.append("您的现金：" + this.cash);
		this.append("您的存款：" + this.deposit);

		if (this.mode == 0) {
			this.append("请输入您要存入的金额：");
		} else if (this.mode == 1) {
			this.append("请输入您要取出的金额：");
		}

		// 金额输入框
		amountField = new TextField("", "", 5, TextField.NUMERIC);
		this.append(amountField);

		this.setCommandListener(this);
		this.addCommand(new Command("确定", Command.ITEM, 0));
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getLabel() == "确定") { // 确定存钱或者取钱
			int amount = 0;

			try {
				// An empty or non-numeric entry throws here, so the press sends nothing to the
				// game.
				amount = Integer.parseInt(amountField.getString());
			} catch (Exception e) {
				return;  // 直接返回不进行任何操作
			}

			// 输入金额不超过现金或存款
			if (this.mode == 0) {
				// Clamps the amount to what is available: with cash 300 and an entry of 500 in
				// mode 0, 300 is sent.
				if (amount > this.cash) amount = this.cash;
			} else if (this.mode == 1) {
				if (amount > this.deposit)  amount = this.deposit;
			}

			game.bankAction(amount, this.mode);
		}
	}
}
