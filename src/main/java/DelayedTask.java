/*
 * A TimerTask that, when fired, forwards to one target object: a board canvas, an advancer, an
 * actor or a splash canvas, chosen by which constructor built it. Each constructor stores its one
 * target and nulls the others, so run has one branch to take. SplashCanvas schedules one on a
 * repeating timer to page through its intro images. The class also holds the static getPhrase
 * lookup, which maps a character index and a line number to one spoken line.
 */
import java.util.TimerTask;

/*
 * 延时事件任务。
 */
public class DelayedTask extends TimerTask {
	/**
	 * Target fields: each constructor sets one of them from its argument and leaves the rest null.
	 */
	BoardCanvas board;
	Advancer advancer;
	Actor actor;
	SplashCanvas splash;
	/**
	 * Only read for board: nonzero calls startAiTurn, zero calls advanceTurn(false).
	 */
	int mode;

	public DelayedTask(BoardCanvas board) {
		mode = 0;
		advancer = null;
		actor = null;
		this.board = board;
		splash = null;
	}

	/**
	 * Unlike the one-argument board constructor, which fixes mode at 0, this lets the caller pick
	 * which board call run makes.
	 */
	public DelayedTask(BoardCanvas board, int m) {
		advancer = null;
		actor = null;
		this.board = board;
		this.mode = m;
		splash = null;
	}

	public DelayedTask(Advancer advancer) {
		mode = 0;
		board = null;
		actor = null;
		this.advancer = advancer;
		splash = null;
	}

	public DelayedTask(Actor actor) {
		mode = 0;
		board = null;
		advancer = null;
		this.actor = actor;
		splash = null;
	}

	public DelayedTask(SplashCanvas splash) {
		mode = 0;
		board = null;
		advancer = null;
		actor = null;
		this.splash = splash;

	}

	// 回调函数的定义。
	public void run() {
		// Targets are tested in the fixed order board, advancer, actor, splash. If the constructor
		// was given null, every target is null and run does nothing.
		if (board != null) {
			if (mode != 0) {
				// A java.util.Timer runs run on its own background thread, so these calls happen
				// off the UI event thread.
				board.startAiTurn();
			} else {
				board.advanceTurn(false);
			}
		} else if (advancer != null) {
			advancer.finish();
		} else if (actor != null) {
			actor.runAutoAction();
		} else if (splash != null) {
			splash.nextPage();
		}
	}

	/*
	 * 根据角色和编号取单句台词。
	 */
	public static String getPhrase(int character, int line) {
		// Returns null when character is outside 0 to 2 or line is outside 1 to 27, so callers must
		// handle null.
		String phrase = null;
		
		// character picks one of three tables, and line picks a line inside it. Each table covers
		// line 1 to 27, and line 25 is the same text in all three.
		if (character == 0) {
			// Each branch only assigns phrase and breaks; the single return below hands it back.
			// For example, getPhrase(1, 4) yields "OK啦", while getPhrase(3, 1) skips every branch
			// and returns null.
			switch (line) {
			case 1:
				phrase = "嘿，看招";
				break;
			case 2:
				phrase = "嘿，小心点儿";
				break;
			case 3:
				phrase = "命运掌握在自己手中";
				break;
			case 4:
				phrase = "大家别羡慕我哦";
				break;
			case 5: 
				phrase = "人家不管啦";
				break;
			case 6:
				phrase = "不要找我嘛";
				break;
			case 7:
				phrase = "小意思";
				break;
			case 8:
				phrase = "玩大一点好不好啊";
				break;
			case 9:
				phrase = "我要你们加倍偿还";
				break;
			case 10:
				phrase = "完蛋啦";
				break;
			case 11:
				phrase = "菩萨保佑孙小美啦";
				break;
			case 12:
				phrase = "托大家的福气";
				break;	
			case 13:
				phrase = "今后只能卖艺为生啦";
				break;
			case 14:
				phrase = "呜呜呜，我想回家";
				break;
			case 15:
				phrase = "好人有好报";
				break;
			case 16:
				phrase = "呵呵呵呵，哈哈哈哈";
				break;
			case 17:
				phrase = "好的开始是成功的一半";
				break;
			case 18:
				phrase = "嘿嘿，发财咯";
				break;
			case 19:
				phrase = "太棒咯";
				break;
			case 20:
				phrase = "我是不是在做梦啊";
				break;
			case 21:
				phrase = "真是万幸";
				break;
			case 22:
				phrase = "还好没事";
				break;
			case 23:
				phrase = "嗨～";
				break;
			case 24:
				phrase = "你好啊～";
				break;
			case 25:
				phrase = "zzzz";
				break;
			case 26:
				phrase = "噢噢噢！";
				break;
			case 27:
				phrase = "出发！";
				break;
			// An unknown line number leaves phrase at its initial null.
			default:
				break;
			}
		} else if (character == 1) {
			switch (line) {
			case 1:
				phrase = "拍死，看错了";
				break;
			case 2:
				phrase = "拍死，不是调刚唉拉";
				break;
			case 3:
				phrase = "爱拼才会赢啊";
				break;
			case 4:
				phrase = "OK啦";
				break;
			case 5:
				phrase = "对老伯也下毒手啊";
				break;
			case 6:
				phrase = "不要害我啦";
				break;
			case 7:
				phrase = "小钱出，大钱进，哈哈哈哈";
				break;
			case 8:
				phrase = "青菜啦";
				break;
			case 9:
				phrase = "哇!凄惨咯片";
				break;
			case 10:
				phrase = "有没有搞错啊";
				break;
			case 11:
				phrase = "哇，真歹命";
				break;
			case 12:
				phrase = "嘿嘿，是阿卡伯开运啦";
				break;
			case 13:
				phrase = "莫办啊……";
				break;
			case 14:
				phrase = "哎呀喂呀";
				break;
			case 15:
				phrase = "随便冲随便撞，啊哈哈哈哈";
				break;
			case 16:
				phrase = "哈哈哈";
				break;
			case 17:
				phrase = "即将盼啦";
				break;
			case 18:
				phrase = "福气啦！";
				break;
			case 19:
				phrase = "真好运！";
				break;
			case 20:
				phrase = "呵呵，贪财贪财";
				break;
			case 21:
				phrase = "嘿嘿，国朗恩过火拉";
				break;
			case 22:
				phrase = "提供包庇哦";
				break;
			case 23:
				phrase = "嘿，吃饱了没有";
				break;
			case 24:
				phrase = "走路要小心哦";
				break;
			case 25:
				phrase = "zzzz";
				break;
			case 26:
				phrase = "嘿嘿嘿嘿嘿，大家好";
				break;
			case 27:
				phrase = "嘿嘿嘿，多谢抬爱啦";
				break;
			default:
				break;
			}
		} else if (character == 2) {
			switch (line) {
			case 1:
				phrase = "老虎不发威，把我当病猫啊";
				break;
			case 2:
				phrase = "用这一招怎么样啊";
				break;
			case 3:
				phrase = "你们不是老娘我的对手";
				break;
			case 4:
				phrase = "精彩的出现咯";
				break;
			case 5:
				phrase = "别害我行不行";
				break;
			case 6:
				phrase = "你们这些死没良心的";
				break;
			case 7:
				phrase = "哼，本夫人不在乎";
				break;
			case 8:
				phrase = "小意思";
				break;
			case 9:
				phrase = "不能打折吗？";
				break;
			case 10:
				phrase = "讨厌，不跟你们玩了啦";
				break;
			case 11:
				phrase = "为什嘛？";
				break;
			case 12:
				phrase = "我是幸运女神";
				break;
			case 13:
				phrase = "我不会就这么放弃的";
				break;
			case 14:
				phrase = "我要住高级病房";
				break;
			case 15:
				phrase = "帅呆了！";
				break;
			case 16:
				phrase = "哼哼哼哼……";
				break;
			case 17:
				phrase = "你的就是我的我的还是我的";
				break;
			case 18:
				phrase = "赚翻啦！";
				break;
			case 19:
				phrase = "今夜做梦也会笑！";
				break;
			case 20:
				phrase = "赚翻啦，啊哈哈哈哈";
				break;
			case 21:
				phrase = "好险！";
				break;
			case 22:
				phrase = "真走运";
				break;
			case 23:
				phrase = "Hi～";
				break;
			case 24:
				phrase = "Hello～";
				break;
			case 25:
				phrase = "zzzz";
				break;
			case 26:
				phrase = "老娘今天赢定了！";
				break;
			case 27:
				phrase = "跟我合作准没错";
				break;
			default:
				break;
			}
		}
		// The string comes from a literal, so the same text is returned on every call with the
		// same arguments.
		return phrase;
	}
}
