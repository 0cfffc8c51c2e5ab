/*
 * Exercises each card through the real game: a card is placed in seat 0's first slot or in a
 * computer seat's hand, used from the card browser or during the computer seat's own turn, and the
 * resulting tiles, cash, points and hands are compared. Card numbers index KMRichMan.cardNames and
 * 16 marks an empty slot. Screens whose layout matters are painted off screen and their long black
 * rows counted.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class CardTest {
	static final int POS = Handset.POS, CASH = Handset.CASH, JAIL = Handset.JAIL, POINTS = Handset.POINTS;

	// 地图第二个按钮
	static void openCards() throws Exception {
		Handset.button(1);
	}

	// 在卡片浏览中使用第一张卡
	static void useFirstCard() throws Exception {
		openCards();
		Handset.await(Advancer.class);
		Handset.command("使用");
	}

	static Handset.Save hand(int position, int card) throws Exception {
		Handset.Save s = Handset.twoSeats(position);
		// Only slot 0 is set; the other slots keep the 16 of a new game.
		s.cards[0][0] = card;
		Handset.restore(s);
		return s;
	}

	@Test
	public void noCardsSaysSo() throws Exception {
		Handset.twoSeats(30);
		openCards();
		Actor page = (Actor) Handset.await(Actor.class);
		assertEquals("卡片", page.getTitle());
		Handset.command("返回");
		Handset.await(BoardCanvas.class);
	}

	// 左右浏览，详情页标题为“卡片详情”，返回到同一张卡
	@Test
	public void cardViewerBrowsesAndShowsDetails() throws Exception {
		Handset.Save s = Handset.twoSeats(30);
		s.cards[0][0] = 3;
		s.cards[0][1] = 5;
		s.cards[0][2] = 9;
		Handset.restore(s);
		openCards();
		Advancer viewer = (Advancer) Handset.await(Advancer.class);
		Handset.press(Handset.RIGHT);
		Handset.command("详情");
		Actor detail = (Actor) Handset.await(Actor.class);
		assertEquals("卡片详情", detail.getTitle());
		String text = (String) Handset.get(detail, "text");
		assertTrue(text, text.indexOf(Handset.game().cardNames[5]) >= 0);
		Handset.command("返回");
		viewer = (Advancer) Handset.await(Advancer.class, viewer);
		assertEquals(1, Handset.get(viewer, "index"));
		Handset.press(Handset.LEFT);
		Handset.press(Handset.LEFT);
		assertEquals(2, Handset.get(viewer, "index"));
		Handset.command("返回");
		Handset.await(BoardCanvas.class);
	}

	// 抢夺卡：确定 拿走所选座位的卡并显示，回合结束；取消 回到地图
	@Test
	public void stealCardTakesACardFromAnotherSeat() throws Exception {
		Handset.newGame(3, 0);
		Handset.Save s = Handset.state();
		// Both computer seats are jailed so play stays with seat 0.
		s.seats[1][JAIL] = 99;
		s.seats[2][JAIL] = 99;
		// Card 0 is the steal card.
		s.cards[0][0] = 0;
		s.cards[1][0] = 5;
		s.cards[2][0] = 9;
		Handset.restore(s);
		useFirstCard();
		ChoiceGridCanvas grid = (ChoiceGridCanvas) Handset.await(ChoiceGridCanvas.class);
		// More than two long black rows means a highlight bar is drawn besides the two title
		// lines.
		assertTrue(blackLines(Handset.paint(grid)) > 2);
		Handset.command("取消");
		Handset.await(BoardCanvas.class);
		// Cancelling keeps the steal card.
		assertEquals(0, Handset.state().cards[0][0]);
		useFirstCard();
		Handset.await(ChoiceGridCanvas.class, grid);
		Handset.command("确定");
		Advancer stolen = (Advancer) Handset.await(Advancer.class);
		// The card shown is the one taken, 5, from seat 1, the first choice.
		assertEquals(5, Handset.get(stolen, "index"));
		Handset.command("返回");
		Handset.idle();
		s = Handset.state();
		// The steal card is spent and card 5 fills the first slot, while seat 1's slot empties.
		assertArrayEquals(new int[] {5, 16, 16, 16, 16}, s.cards[0]);
		assertEquals(16, s.cards[1][0]);
	}

	// 有长黑线的行：标题下的两条线，和选中的卡片下的高亮条
	static int blackLines(int[][] rows) {
		int lines = 0;
		for (int y = 0; y < rows.length; y++) {
			int run = 0;
			// Counts a run of black pixels and resets it on any other colour, stopping the row
			// early once 20 are found.
			for (int x = 0; x < rows[y].length && run < 20; x++) run = rows[y][x] == 0 ? run + 1 : 0;
			if (run >= 20) lines++;
		}
		return lines;
	}

	// 两人游戏只有一个对手：一列也画出它的卡和高亮条
	@Test
	public void stealCardInATwoSeatGameShowsTheOneColumn() throws Exception {
		Handset.Save s = hand(30, 0);
		s.cards[1][0] = 5;
		Handset.restore(s);
		useFirstCard();
		ChoiceGridCanvas grid = (ChoiceGridCanvas) Handset.await(ChoiceGridCanvas.class);
		assertTrue(blackLines(Handset.paint(grid)) > 2);
		Handset.command("取消");
		Handset.await(BoardCanvas.class);
	}

	// 两人游戏中对手没有卡：只有一列空的选择，方向键不动，确定 回到地图，卡还在
	@Test
	public void stealCardWithNothingToTakeReturnsToTheBoard() throws Exception {
		hand(30, 0);
		useFirstCard();
		Handset.await(ChoiceGridCanvas.class);
		// DOWN has no other choice to move to.
		Handset.press(Handset.DOWN);
		Handset.command("确定");
		Handset.await(BoardCanvas.class);
		// Confirming with nothing to take keeps the steal card.
		assertEquals(0, Handset.state().cards[0][0]);
	}

	@Test
	public void shareCardSplitsCashEqually() throws Exception {
		Handset.Save s = hand(30, 1);
		// 3000 and 1000 split equally give 2000 each.
		s.seats[0][CASH] = 3000;
		s.seats[1][CASH] = 1000;
		Handset.restore(s);
		useFirstCard();
		Handset.idle();
		s = Handset.state();
		assertEquals(2000, s.seats[0][CASH]);
		assertEquals(2000, s.seats[1][CASH]);
		assertEquals(16, s.cards[0][0]);
	}

	// 购地卡：买下所站的别人的地（保留等级）
	@Test
	public void buyCardBuysTheLandStoodOn() throws Exception {
		Handset.Save s = hand(1, 2);
		// 20 is seat 1's land at level two; after buying it reads 2 for seat 0, still level two,
		// and costs 80.
		s.tiles[1] = 20;
		Handset.restore(s);
		useFirstCard();
		Handset.idle();
		s = Handset.state();
		assertEquals(2, s.tiles[1]);
		assertEquals(2000 - 80, s.seats[0][CASH]);
		assertEquals(16, s.cards[0][0]);
	}

	// 冬眠卡：其他座位睡三个回合，回合只结束一次
	@Test
	public void sleepCardPutsTheOthersToSleepAndEndsTheTurnOnce() throws Exception {
		Handset.newGame(3, 0);
		Handset.Save s = Handset.state();
		s.cards[0][0] = 3;
		Handset.restore(s);
		useFirstCard();
		Handset.idle();
		long end = System.currentTimeMillis() + 2000;  // 没有第二次结束回合抢走玩家的回合
		while (System.currentTimeMillis() < end) assertEquals(0, BoardCanvas.currentPlayer);
		// For two seconds after idle the turn must stay with seat 0, which fails if the turn were
		// ended a second time; seats 1 and 2 then show 2 sleeps left and seat 0 none.
		assertArrayEquals(new int[] {0, 2, 2}, (int[]) Handset.get(BoardCanvas.class, "sleepCounts"));
		assertEquals(1, Handset.state().days);
		assertEquals(16, Handset.state().cards[0][0]);
	}

	// 5 拆成一级，6 整条街一级，9 与所站的自己的地交换，10 降一级：左右选地，FIRE 使用
	@Test
	public void mapCardsChooseATileWithLeftRightAndFire() throws Exception {
		int[] cards = {5, 6, 9, 10};
		// Expected tiles 3 and 4 after each card; with 30 as seat 1's level three and 2 as seat
		// 0's level two, the swap turns 30 and 2 into 3 and 20.
		short[][] after = {{10, 2}, {10, 10}, {3, 20}, {20, 2}};
		for (int i = 0; i < cards.length; i++) {
			Handset.Save s = hand(4, cards[i]);
			s.tiles[3] = 30;
			// Card 6 needs both tiles of the street to belong to seat 1.
			s.tiles[4] = (short) (cards[i] == 6 ? 30 : 2);
			Handset.restore(s);
			useFirstCard();
			Handset.await(new Handset.Condition() {
				public boolean holds() throws Exception {
					// The selection starts on tile 4, where seat 0 stands.
					return Handset.get(Handset.game().boardCanvas, "selection").equals(new Integer(4));
				}
			});
			Handset.press(Handset.LEFT);
			assertEquals(3, Handset.get(Handset.game().boardCanvas, "selection"));
			Handset.press(Handset.FIRE);
			Handset.idle();
			s = Handset.state();
			assertEquals("card " + cards[i], after[i][0], s.tiles[3]);
			assertEquals("card " + cards[i], after[i][1], s.tiles[4]);
			assertEquals(16, s.cards[0][0]);
		}
		// 换地卡站在空地上不能用：提示之后回到地图，别人的地和卡都还在
		Handset.Save s = hand(4, 9);
		// Tile 4 is left empty here, which card 9 cannot swap.
		s.tiles[3] = 30;
		Handset.restore(s);
		useFirstCard();
		Handset.await(Alert.class);
		Handset.command("OK");
		Handset.await(BoardCanvas.class);
		assertEquals(30, Handset.state().tiles[3]);
		// The refused card stays in hand.
		assertEquals(9, Handset.state().cards[0][0]);
	}

	@Test
	public void stayCardRepeatsTheTileEvent() throws Exception {
		// Tile 28 gives points, so staying repeats it for at least 30.
		hand(28, 7);
		useFirstCard();
		Handset.idle();
		assertTrue(Handset.state().seats[0][POINTS] >= 30);
		assertEquals(16, Handset.state().cards[0][0]);
	}

	// 免罪卡和免费卡在这里不能用：提示之后回到地图，卡还在，回合没结束
	@Test
	public void pardonAndFreeCardsCannotBeUsedOnTheMap() throws Exception {
		Handset.Save s = hand(30, 4);
		s.cards[0][1] = 8;
		Handset.restore(s);
		useFirstCard();
		Handset.await(Alert.class);
		Handset.command("OK");
		Handset.await(BoardCanvas.class);
		openCards();
		Handset.await(Advancer.class);
		Handset.press(Handset.RIGHT);
		Handset.command("使用");
		Handset.await(Alert.class);
		Handset.command("OK");
		Handset.await(BoardCanvas.class);
		assertArrayEquals(new int[] {4, 8, 16, 16, 16}, Handset.state().cards[0]);
		// playedAll still false shows seat 0 has not yet taken its move.
		assertEquals(Boolean.FALSE, Handset.get(Handset.game().boardCanvas, "playedAll"));
	}

	// 电脑座位出牌：先显示卡片，然后使用（均富卡），回合继续
	@Test
	public void aiSeatPlaysACardItChooses() throws Exception {
		Handset.Save s = Handset.twoSeats(42);
		// Seat 1 has no cash and the share card (1) against seat 0's 4000, and plays it on its
		// turn after seat 0 walks to 45.
		s.seats[1][JAIL] = 0;
		s.seats[1][CASH] = 0;
		s.seats[0][CASH] = 4000;
		s.cards[1][0] = 1;
		Handset.restore(s);
		Handset.walk(3);
		Advancer shown = (Advancer) Handset.await(Advancer.class);
		// The first entry of the shown hand is the card being played.
		assertEquals(1, ((int[]) Handset.get(shown, "cards"))[0]);
		Handset.idle();
		s = Handset.state();
		assertEquals(2000, s.seats[0][CASH]);
		assertEquals(2000, s.seats[1][CASH]);
		assertEquals(16, s.cards[1][0]);
	}

	// 电脑座位站在 0 号格用拆屋卡：往回找地从 49 号格开始，拆掉玩家在 1 号地的房子
	@Test
	public void aiSeatOnTileZeroDemolishesTheHouseNextToIt() throws Exception {
		Handset.Save s = Handset.twoSeats(42);
		s.seats[1][JAIL] = 0;
		s.seats[1][POS] = 0;
		// Tile 1 holds seat 0's level-two land; demolishing leaves level one.
		s.tiles[1] = 2;
		s.cards[1][0] = 5;
		Handset.restore(s);
		Handset.walk(3);
		Handset.idle();
		s = Handset.state();
		assertEquals(1, s.tiles[1]);
		assertEquals(16, s.cards[1][0]);
	}

	// 电脑座位站在自己街上的空地时不用地震卡（用不了，回合会停住），回合照常进行
	@Test
	public void aiSeatKeepsTheStreetCardOnAnEmptyTile() throws Exception {
		Handset.Save s = Handset.twoSeats(42);
		s.seats[1][JAIL] = 0;
		s.seats[1][POS] = 4;
		// Seat 1 stands on empty tile 4 next to its own tile 3 holding card 6; day 1 proves the
		// round went on.
		s.tiles[3] = 10;
		s.cards[1][0] = 6;
		Handset.restore(s);
		Handset.walk(3);
		Handset.idle();
		assertEquals(1, Handset.state().days);
	}
}
