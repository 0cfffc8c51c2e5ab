/*
 * Plays whole turns through the real MIDlet by way of Handset: each test starts a two- or
 * three-seat game, edits the saved state to place seats, cash, land and cards, walks seat 0 or a
 * computer seat, and checks the state that results. Handset.idle waits for play to come back to
 * seat 0, turning down any question on the way, so assertions after it see a settled board. Tile
 * values read as the level for seat 0's land and ten times the level for seat 1's, so 1 is seat 0
 * at level one and 10 is seat 1 at level one.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BoardTest {
	/**
	 * Column indexes into Save.seats, copied for shorter names.
	 */
	static final int POS = Handset.POS, CASH = Handset.CASH, DEPOSIT = Handset.DEPOSIT, JAIL = Handset.JAIL, POINTS = Handset.POINTS;

	@Test
	public void rollingTheDiceWalksTwoToTwelveStepsThenRunsTheTile() throws Exception {
		// From 15, a roll of 2 to 12 ends on 17 to 27; landing on 27 moves one step further, so 27
		// cannot be the result while 28 can.
		Handset.twoSeats(15);
		Handset.press(Handset.FIRE);
		Handset.await(DiceCanvas.class);
		Handset.await(BoardCanvas.class);
		Handset.await(new Handset.Condition() {
			public boolean holds() throws Exception {
				// The walk is over once the board has no game thread.
				return Handset.get(Handset.game().boardCanvas, "gameThread") == null;
			}
		});
		int pos = Handset.state().seats[0][POS];
		assertTrue("landed on " + pos, pos >= 17 && pos <= 28 && pos != 27);  // 27 是加一步的格子
		// Lets the rest of the turn finish so the next test starts from a quiet board.
		Handset.idle();
	}

	// 空地：是 买下，自己的地：是 升级，否 不变
	@Test
	public void buyingAndUpgradingLand() throws Exception {
		Handset.twoSeats(0);
		Handset.walk(1);
		assertEquals("土地", Handset.await(Actor.class).getTitle());
		// Buying costs 80, leaving 1920, and tile 1 becomes 1, seat 0's land at level one.
		Handset.command("是");
		Handset.idle();
		Handset.Save s = Handset.state();
		assertEquals(1, s.tiles[1]);
		assertEquals(2000 - 80, s.seats[0][CASH]);
		// Putting seat 0 back on tile 0 lets the same one-step walk reach tile 1 again.
		s.seats[0][POS] = 0;
		Handset.restore(s);
		Handset.walk(1);
		Handset.answer("是");
		Handset.idle();
		s = Handset.state();
		assertEquals(2, s.tiles[1]);
		// The upgrade costs 32 more, so cash is 1888 and the tile reads 2.
		assertEquals(2000 - 80 - 32, s.seats[0][CASH]);
		s.seats[0][POS] = 0;
		Handset.restore(s);
		Handset.walk(1);
		// Declining leaves both the level and the cash as they were.
		Handset.answer("否");
		Handset.idle();
		s = Handset.state();
		assertEquals(2, s.tiles[1]);
		assertEquals(2000 - 80 - 32, s.seats[0][CASH]);
	}

	@Test
	public void aiSeatBuysLandByItself() throws Exception {
		// Seat 0 is parked on 30, away from the tiles under test; seat 1 moves to tile 0 so one
		// step reaches tile 1.
		Handset.Save s = Handset.twoSeats(30);
		s.seats[1][POS] = 0;
		Handset.restore(s);
		Handset.aiWalk(1, 1);
		Handset.idle();
		s = Handset.state();
		// 10 is seat 1's level-one land, paid for with 80.
		assertEquals(10, s.tiles[1]);
		assertEquals(2000 - 80, s.seats[1][CASH]);
	}

	// 另一座位的地：通知之后付过路费（地价 80 的一级地，过路费 64）
	@Test
	public void rentMovesFromPayerToOwner() throws Exception {
		Handset.Save s = Handset.twoSeats(0);
		// Releasing seat 1 from jail is what makes rent due; ownerInJailTakesNoRent covers the
		// jailed case.
		s.seats[1][JAIL] = 0;
		s.seats[1][POS] = 30;
		s.tiles[1] = 10;
		Handset.restore(s);
		Handset.walk(1);
		Actor notice = (Actor) Handset.await(Actor.class);
		assertTrue(Handset.has(notice, "确认"));
		Handset.await(new Handset.Condition() {
			public boolean holds() throws Exception {
				return Handset.state().seats[0][CASH] == 2000 - 64;
			}
		});
		// Seat 1's cash is read straight from BoardCanvas.funds while the board is still running.
		assertEquals(2000 + 64, BoardCanvas.funds[1]);
		Handset.idle();
	}

	@Test
	public void aiSeatPaysRentToTheHuman() throws Exception {
		Handset.Save s = Handset.twoSeats(30);
		s.seats[1][POS] = 0;
		// Tile 1 belongs to seat 0 here, so seat 1 pays it 64.
		s.tiles[1] = 1;
		Handset.restore(s);
		Handset.aiWalk(1, 1);
		Handset.idle();
		s = Handset.state();
		assertEquals(2000 + 64, s.seats[0][CASH]);
		assertEquals(2000 - 64, s.seats[1][CASH]);
	}

	// 免费卡：是 用掉卡不付钱，否 照付；在电脑座位的回合之前读存档（它在机会格的罚款付给座位 0）
	@Test
	public void freeCardIsOfferedBeforePaying() throws Exception {
		Handset.Save s = Handset.twoSeats(0);
		s.seats[1][JAIL] = 0;
		s.seats[1][POS] = 30;
		s.tiles[1] = 10;
		// Card 8 is the free card; once used its slot reads 16, the empty mark.
		s.cards[0][0] = 8;
		Handset.restore(s);
		Handset.walk(1);
		Handset.answer("是");
		// State is read right after the answer, before idle lets the turn go on.
		s = Handset.state();
		assertEquals(2000, s.seats[0][CASH]);
		assertEquals(16, s.cards[0][0]);
		Handset.idle();
		s = Handset.state();
		// Second round: seat 0 back on tile 0, seat 1 out of jail again and the card restored, so
		// the same rent question appears.
		s.seats[0][POS] = 0;
		s.seats[1][JAIL] = 0;
		s.cards[0][0] = 8;
		Handset.restore(s);
		int cash = s.seats[0][CASH];
		Handset.walk(1);
		Handset.answer("否");
		s = Handset.state();
		// Declining pays the full 64 and keeps card 8.
		assertEquals(cash - 64, s.seats[0][CASH]);
		assertEquals(8, s.cards[0][0]);
		Handset.idle();
	}

	// 主人在监狱中：通知之后不付过路费，玩家说一句逃过一劫的话
	@Test
	public void ownerInJailTakesNoRent() throws Exception {
		Handset.Save s = Handset.twoSeats(0);
		// Seat 1 is still jailed from twoSeats, so landing on its tile costs nothing.
		s.tiles[1] = 10;
		Handset.restore(s);
		Handset.walk(1);
		Handset.await(new Handset.Condition() {
			public boolean holds() throws Exception {
				Object said = Handset.get(BoardCanvas.class, "message");
				// Either of two phrases may be picked, so both are accepted.
				return DelayedTask.getPhrase(0, 21).equals(said) || DelayedTask.getPhrase(0, 22).equals(said);
			}
		});
		Handset.idle();
		s = Handset.state();
		assertEquals(2000, s.seats[0][CASH]);
		assertEquals(2000, s.seats[1][CASH]);
	}

	// 监狱格 16：通知之后入狱三天，三个回合不能行动
	@Test
	public void jailTileLocksTheSeatForThreeTurns() throws Exception {
		Handset.twoSeats(13);
		Handset.walk(1);  // 14、15 各加一步
		assertTrue(Handset.has(Handset.await(Actor.class), "确认"));
		Handset.await(new Handset.Condition() {
			public boolean holds() throws Exception {
				return Handset.state().seats[0][JAIL] == 3;
			}
		});
		// The day count is taken as the jail term begins.
		int days = Handset.state().days;
		assertEquals(16, Handset.state().seats[0][POS]);
		Handset.idle();
		// Waiting for seat 0's next free turn covers the three jailed turns plus the one in
		// progress, four days in all, and the jail counter is back to 0.
		assertEquals(days + 4, Handset.state().days);
		assertEquals(0, Handset.state().seats[0][JAIL]);
	}

	// 免罪卡：是 用掉卡不入狱，否 入狱
	@Test
	public void pardonCardIsOfferedBeforeJail() throws Exception {
		Handset.Save s = Handset.twoSeats(13);
		// Card 4 is the pardon card.
		s.cards[0][0] = 4;
		Handset.restore(s);
		Handset.walk(1);
		Handset.answer("是");
		Handset.idle();
		s = Handset.state();
		// The used card leaves its slot at 16 and no jail days are set.
		assertEquals(0, s.seats[0][JAIL]);
		assertEquals(16, s.cards[0][0]);
		s.seats[0][POS] = 13;
		s.cards[0][0] = 4;
		Handset.restore(s);
		Handset.walk(1);
		Handset.answer("否");
		Handset.await(new Handset.Condition() {
			public boolean holds() throws Exception {
				return Handset.state().seats[0][JAIL] == 3;
			}
		});
		// Declining keeps the card where it was.
		assertEquals(4, Handset.state().cards[0][0]);
		Handset.idle();
	}

	// 机会格：第 18 号事件变卖所有卡片，换成点数；之后轮到下一个座位
	@Test
	public void chanceEventSellsAllCardsAndTheTurnPassesOn() throws Exception {
		Handset.Save s = Handset.twoSeats(1);
		// Cards 3 and 5 cost 40 and 50 in cardPrices, so selling both gives 90 points.
		s.cards[0][0] = 3;
		s.cards[0][1] = 5;
		Handset.restore(s);
		// The random source is rigged before the walk so the chance tile at 2 draws event 18.
		nextChance(18);
		Handset.walk(1);
		Handset.idle();
		s = Handset.state();
		assertEquals(2, s.seats[0][POS]);
		assertEquals(16, s.cards[0][0]);
		assertEquals(40 + 50, s.seats[0][POINTS]);
		// Day 1 shows the round passed through seat 1 and came back.
		assertEquals(1, s.days);
	}

	// 机会格第 4 号事件：表扬土地最多的座位（电脑座位），奖励 300 到 390
	@Test
	public void chanceEventRewardsTheBiggestLandowner() throws Exception {
		Handset.Save s = Handset.twoSeats(1);
		// Two level-one tiles make seat 1 the biggest landowner.
		s.tiles[3] = 10;
		s.tiles[4] = 10;
		Handset.restore(s);
		nextChance(4);
		Handset.walk(1);
		Handset.idle();
		int cash = Handset.state().seats[1][CASH];
		// Starting from 2000, the reward must leave cash between 2300 and 2390.
		assertTrue("cash " + cash, cash >= 2300 && cash <= 2390);
	}

	// 让下一个机会格抽到第 event 号事件
	static void nextChance(int event) throws Exception {
		// Tries seeds from 0 upward until the first nextInt of Random(seed), folded into 0..28,
		// equals event; adding 29 after % lifts negative remainders, e.g. -5 becomes 24 and 24 %
		// 29 stays 24.
		int seed = 0;
		while ((new Random(seed).nextInt() % 29 + 29) % 29 != event) seed++;  // 同 BoardCanvas.randomInt(28)
		// Replaces the board's rand field so its next draw comes from the found seed.
		Handset.set(Handset.game().boardCanvas, "rand", new Random(seed));
	}

	@Test
	public void airportFliesToTheOtherAirport() throws Exception {
		Handset.twoSeats(4);
		Handset.walk(1);  // 5 加一步，停在机场 6
		Handset.await(Alert.class);
		Handset.await(new Handset.Condition() {
			public boolean holds() throws Exception {
				// The flight puts seat 0 on the other airport, tile 37.
				return Handset.state().seats[0][POS] == 37;
			}
		});
		Handset.idle();
	}

	@Test
	public void pointsTileAddsPoints() throws Exception {
		Handset.twoSeats(42);
		Handset.walk(3);
		Handset.idle();
		assertEquals(45, Handset.state().seats[0][POS]);
		// The points tile at 45 gives at least 30.
		assertTrue(Handset.state().seats[0][POINTS] >= 30);
	}

	// 经过银行 49：存款（空金额不动），取款（最多取出存款），离开；然后走完剩下的步数
	@Test
	public void bankDepositsAndWithdrawsThenTheWalkGoesOn() throws Exception {
		Handset.twoSeats(47);
		Handset.walk(3);  // 48 加一步，经过 49 后还剩两步
		MenuCanvas bank = (MenuCanvas) Handset.await(MenuCanvas.class);
		// FIRE on the first bank item opens the deposit form.
		Handset.press(Handset.FIRE);
		BankForm form = (BankForm) Handset.await(BankForm.class);
		// Confirming an empty amount leaves the same form on screen.
		Handset.command("确定");
		assertSame(form, Handset.current());
		((TextField) Handset.get(form, "amountField")).setString("300");
		Handset.command("确定");
		Handset.idle();
		Handset.Save s = Handset.state();
		// After the bank the two remaining steps go 0 then 1.
		assertEquals(1, s.seats[0][POS]);
		// Depositing 300 takes cash from 2000 to 1700 and the deposit from 2000 to 2300.
		assertEquals(1700, s.seats[0][CASH]);
		assertEquals(2300, s.seats[0][DEPOSIT]);
		s.seats[0][POS] = 47;
		Handset.restore(s);
		Handset.walk(3);
		Handset.await(MenuCanvas.class, bank);
		// DOWN moves to the second bank item, withdrawal.
		Handset.press(Handset.DOWN);
		Handset.press(Handset.FIRE);
		form = (BankForm) Handset.await(BankForm.class, form);
		((TextField) Handset.get(form, "amountField")).setString("99999");
		// Asking for more than the deposit withdraws all 2300, so cash is 1700 + 2300 = 4000 and
		// the deposit 0.
		Handset.command("确定");
		Handset.idle();
		s = Handset.state();
		assertEquals(4000, s.seats[0][CASH]);
		assertEquals(0, s.seats[0][DEPOSIT]);
	}

	@Test
	public void aiSeatRebalancesCashAndDepositAtTheBank() throws Exception {
		Handset.Save s = Handset.twoSeats(30);
		s.seats[1][POS] = 47;
		s.seats[1][CASH] = 1000;
		s.seats[1][DEPOSIT] = 3000;
		Handset.restore(s);
		// Seat 1 starts with 1000 cash and 3000 deposit, walks past the bank to tile 1, and must
		// leave 2000 on deposit.
		Handset.aiWalk(1, 3);
		Handset.idle();
		s = Handset.state();
		assertEquals(1, s.seats[1][POS]);
		assertEquals(2000, s.seats[1][DEPOSIT]);
	}

	// 卡片商店：FIRE(-4) 在剩余点数内选中或放下，FIRE(-1) 收下并用点数付款；其他方向键离开
	@Test
	public void cardShopSellsCardsForPoints() throws Exception {
		Handset.Save s = Handset.twoSeats(10);
		s.seats[0][POINTS] = 100;
		Handset.restore(s);
		Handset.walk(1);
		CardShopCanvas shop = (CardShopCanvas) Handset.await(CardShopCanvas.class);
		assertTrue(Handset.barCentred(Handset.paint(shop)));
		// Prices and card ids are read from the shop itself so the test follows whatever stock it
		// offers.
		short[] prices = (short[]) Handset.get(shop, "itemPrices");
		byte[] ids = (byte[]) Handset.get(shop, "itemIds");
		int credit = 100;
		int[] hand = {16, 16, 16, 16, 16};
		int count = 0;
		// Item 0 is always picked in this loop and items 1 to 3 only while they fit in the
		// remaining credit, so hand and credit track what the shop should have taken.
		for (int i = 0; i < 4; i++) {
			Handset.press(-4);
			if (i > 0 && prices[i] <= credit) {
				credit -= prices[i];
				hand[count++] = ids[i];
			} else if (i == 0) {
				credit -= prices[0];
			}
			Handset.press(Handset.DOWN);
		}
		// Releasing item 0 refunds its price, so only items 1 to 3 reach the hand.
		Handset.press(-4);  // 放下第一张
		credit += prices[0];
		// SEL takes the chosen cards and pays with points; cash must stay 2000.
		Handset.press(Handset.SEL);
		Handset.idle();
		s = Handset.state();
		assertArrayEquals(hand, s.cards[0]);
		assertEquals(credit, s.seats[0][POINTS]);
		assertEquals(2000, s.seats[0][CASH]);
		s.seats[0][POS] = 10;
		Handset.restore(s);
		Handset.walk(1);
		Handset.await(CardShopCanvas.class, shop);
		// On the second visit a card is chosen and LEFT leaves, so neither hand nor points change.
		Handset.press(-4);
		Handset.press(Handset.LEFT);
		Handset.idle();
		assertArrayEquals(hand, Handset.state().cards[0]);
		assertEquals(credit, Handset.state().seats[0][POINTS]);
	}

	// 只剩一个空位却买了三张：最早的两张让位，新卡排在后面
	@Test
	public void cardShopMakesRoomByDroppingTheOldestCards() throws Exception {
		Handset.Save s = Handset.twoSeats(10);
		s.seats[0][POINTS] = 1000;
		// Only slot 4 is empty; buying three pushes out 1 and 2, and the new ids follow 3 and 5 in
		// purchase order.
		s.cards[0] = new int[] {1, 2, 3, 5, 16};
		Handset.restore(s);
		Handset.walk(1);
		CardShopCanvas shop = (CardShopCanvas) Handset.await(CardShopCanvas.class);
		byte[] ids = (byte[]) Handset.get(shop, "itemIds");
		for (int i = 0; i < 3; i++) {
			Handset.press(-4);
			Handset.press(Handset.DOWN);
		}
		Handset.press(Handset.SEL);
		Handset.idle();
		assertArrayEquals(new int[] {3, 5, ids[0], ids[1], ids[2]}, Handset.state().cards[0]);
	}

	@Test
	public void aiSeatBuysCardsWithItsPoints() throws Exception {
		Handset.Save s = Handset.twoSeats(30);
		s.seats[1][POS] = 10;
		s.seats[1][POINTS] = 200;
		Handset.restore(s);
		Handset.aiWalk(1, 1);
		Handset.idle();
		s = Handset.state();
		int spent = 0;
		// Sums the prices of whatever the computer seat bought; its points must have dropped by
		// exactly that sum.
		for (int i = 0; i < 5; i++)
			if (s.cards[1][i] != 16) spent += Handset.game().cardPrices[s.cards[1][i]];
		assertTrue(spent > 0);
		assertEquals(200 - spent, s.seats[1][POINTS]);
	}

	@Test
	public void statusPageListsTheSeatsAndReturnsToTheBoard() throws Exception {
		Handset.twoSeats(30);
		BoardCanvas board = Handset.game().boardCanvas;
		// Button 2 on the board opens the status page.
		Handset.button(2);
		Actor status = (Actor) Handset.await(Actor.class);
		String text = (String) Handset.get(status, "text");
		assertTrue(text, text.indexOf("孙小美") >= 0 && text.indexOf("现金：2000") >= 0);
		Handset.command("返回");
		assertSame(board, Handset.await(BoardCanvas.class));
	}

	// 电脑座位自己走完整个回合（掷骰、走棋、格子事件、下一个座位），不用按键
	@Test
	public void aiSeatsTakeWholeTurnsByThemselves() throws Exception {
		Handset.newGame(3, 0);
		Handset.Save s = Handset.state();
		// From 42 a three-step walk ends on 45; idle then waits through both computer seats'
		// turns.
		s.seats[0][POS] = 42;
		Handset.restore(s);
		Handset.walk(3);
		Handset.idle();
		s = Handset.state();
		assertEquals(1, s.days);
		// Neither computer seat may be left standing on the bank tile, 49.
		assertTrue(s.seats[1][POS] != 49 && s.seats[2][POS] != 49);
	}

	// 玩家破产：失去土地，显示失败画面，按键回到主菜单
	@Test
	public void humanBankruptcyIsTheLostScreen() throws Exception {
		Handset.Save s = Handset.twoSeats(0);
		s.seats[1][JAIL] = 0;
		// With no cash or deposit, rent on seat 1's tile 1 bankrupts seat 0.
		s.seats[0][CASH] = 0;
		s.seats[0][DEPOSIT] = 0;
		s.tiles[1] = 10;
		// Seat 0's own land on tile 3 is what the bankruptcy must clear.
		s.tiles[3] = 2;
		Handset.restore(s);
		Handset.walk(1);
		Handset.await(new Handset.Condition() {
			public boolean holds() throws Exception {
				return Handset.get(BoardCanvas.class, "gameState").equals(new Integer(3));
			}
		});
		assertEquals(0, Handset.state().tiles[3]);
		// Any key on the lost screen leads back to the splash menu.
		Handset.press(Handset.LEFT);
		Handset.await(SplashCanvas.class);
	}

	// 两人游戏中电脑座位破产：失去土地，玩家胜利并记入排行榜
	@Test
	public void lastAiBankruptcyIsTheWinAndARankingEntry() throws Exception {
		Handset.Save s = Handset.twoSeats(30);
		try {
			// Clearing the store makes this win the only record; the store may not exist yet, so
			// the failure is ignored.
			RecordStore.deleteRecordStore("ranking");
		} catch (Exception e) {
		}
		s.seats[1][POS] = 0;
		s.seats[1][CASH] = 0;
		s.seats[1][DEPOSIT] = 0;
		// Seat 1 walks onto seat 0's tile 1 with nothing to pay, and its own tile 3 (level two,
		// 20) must be cleared.
		s.tiles[1] = 1;
		s.tiles[3] = 20;
		Handset.restore(s);
		Handset.aiWalk(1, 1);
		Handset.await(new Handset.Condition() {
			public boolean holds() throws Exception {
				// Game state 2 is the win screen.
				return Handset.get(BoardCanvas.class, "gameState").equals(new Integer(2));
			}
		});
		assertEquals(0, Handset.state().tiles[3]);
		Handset.press(Handset.FIRE);
		// Item 3 of the main menu opens the ranking.
		Handset.menu(3);
		String[][] scores = (String[][]) Handset.get(Handset.await(ScoreBoardCanvas.class), "scores");
		// The win took one day.
		assertArrayEquals(new String[] {"孙小美", "1"}, scores[0]);
		Handset.command("返回");
	}
}
