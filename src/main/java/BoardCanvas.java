/*
 * Runs the board screen and rules of a three-seat property game on a loop of 50 tiles, where seat
 * 0 acts through key presses and seats 1 and 2 through automated choices. advanceTurn picks the
 * next seat; it either skips that seat for jail or sleep through a delayed task or opens its turn.
 * startMoving hands a step count to a thread that moves the piece every 300 ms and then resolves
 * the landing tile through handleSpecialTile and dialogs on the root object. Most game state sits
 * in static arrays shared with other classes, and tiles packs owner and building level into
 * decimal digits. paint draws houses that have changed into four cached map quadrants and scrolls
 * them so the current piece stays fixed on screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BoardCanvas extends Canvas implements Runnable
{
    /**
     * Set to 101 in the constructor, so large, derived as screenSize > 101, is false there and the
     * small panel layout is used.
     */
    public int screenSize;
    /**
     * Canvas height, read once at construction; it is used to centre the board and for visibility
     * tests.
     */
    public int height;
    private KMRichMan kmrichman;
    private Image mapImage00;
    private Image mapImage01;
    private Image mapImage10;
    private Image mapImage11;
    private Image panelImage;
    /**
     * One 16x16 sprite per character id, cut from a horizontal strip image.
     */
    private Image playerImages[] = null;
    /**
     * Volatile because run compares it with its own thread on every pass; setting it to null stops
     * the step loop after the current pass.
     */
    private volatile Thread gameThread;
    /**
     * Side-panel cursor, 0..3: 0 rolls the dice, 1 shows cards, 2 shows status and 3 opens the
     * game menu (see the FIRE handling in keyPressed).
     */
    private static int menuChoice = 0;
    /**
     * Tile index 0..49 for each seat; all seats start on 49.
     */
    private static int positions[] = null;
    /**
     * Steps still to walk; run decrements it and checkStepEvent can add to it.
     */
    private static int numMovesLeft = 0;
    // 16 marks an empty card slot
    private static int cards[][] = null;
    /**
     * Turns each seat still spends in jail; advanceTurn takes one off each time it skips that
     * seat.
     */
    private static int jailCounts[] = null;
    /**
     * Turns each seat still sleeps, counted down like jailCounts; sleeping owners collect no rent.
     */
    private static int sleepCounts[] = null;
    // Owner is encoded by digit: 1-4 player 0, 10-40 player 1, 100-400 player 2
    private short tiles[] = null;
    /**
     * Tile values as last drawn into the map quadrant images; paint redraws only the tiles whose
     * value differs from this copy.
     */
    private short oldTiles[] = null;
    /**
     * Number of completed rounds, counted each time the turn wraps back to seat 0.
     */
    private static int gameTime = 0;
    /**
     * 0 shows the board, 2 the win screen and 3 the loss screen; any value above 1 makes a key
     * press return to the menu.
     */
    private static int gameState = 0;
    /**
     * Character id per seat; it indexes the sprites, the house image rows and
     * kmrichman.playerNames.
     */
    private static int characters[] = null;
    /**
     * Points per seat, earned on award tiles and spent on cards.
     */
    public static int points[] = null;
    /**
     * Second money pool per seat; a seat is out of the game once funds plus deposits drops below
     * zero.
     */
    public static int deposits[] = null;
    /**
     * Overlay selector for paint: 10 shows the award, 20 the jail count, 30 the sleep count;
     * message is drawn only when it is 0.
     */
    private static int ani = 0;
    /**
     * Speech text shown over the board while ani is 0; advanceTurn clears it after its pause.
     */
    private static String message = null;
    public static int currentPlayer = 0;
    /**
     * Seat the view centres on after a chance card paid some other seat; -1 means none, and
     * advanceTurn resets it.
     */
    private static int playerChangeTo = -1;
    public static int funds[] = null;
    /**
     * True once seat 0 has acted this turn; keyPressed ignores input while it is set, and
     * advanceTurn clears it when seat 0's turn begins.
     */
    private boolean playedAll;
    private Random rand;
    private boolean large;
    /**
     * One timer thread runs every DelayedTask scheduled by this canvas.
     */
    private static Timer timer = null;
    /**
     * Indexed [character][level - 1], with four building levels per character.
     */
    private static Image houseImages[][] = null;
    /**
     * One-shot flag: the next paint only redraws the house on the current tile through drawPiece
     * and then clears itself.
     */
    public static boolean pieceOnly = false;
    /**
     * True while a card is waiting for a target tile; LEFT and RIGHT then move selection instead
     * of the menu cursor.
     */
    private static boolean selecting = false;
    /**
     * When false, advanceTurn skips its repaint before the 600 ms pause; it is set back to true
     * afterwards.
     */
    public static boolean paint = true;
    /**
     * Tile highlighted during target selection; -1 lets paint pick the nearest selectable tile.
     */
    private int selection = -1;
    /**
     * Mode for applyTileAction (0..3) of the card seat 0 is playing; keyPressed also uses it to
     * find which card to discard.
     */
    private int lastAction = -1;
    /**
     * Points granted on the last award tile, shown in the bubble while ani is 10.
     */
    private int award = 0;
    private Image floor = null;

    /**
     * Allocates the shared static arrays, loads and slices images, resets the game and builds the
     * cached map; since the arrays are static, a second instance would replace the ones every
     * other reader sees.
     */
    public BoardCanvas(KMRichMan root)
    {
        kmrichman = null;
        gameThread = null;
        playedAll = false;
        rand = null;
        gameThread = null;
        kmrichman = root;
        positions = new int[3];
        funds = new int[3];
        characters = new int[3];
        points = new int[3];
        deposits = new int[3];
        cards = new int[3][5];
        tiles = new short[50];
        oldTiles = new short[50];
        jailCounts = new int[3];
        sleepCounts = new int[3];
        timer = new Timer();
        // Fixing screenSize here decides large before any image is chosen.
        screenSize = 101;
        height = getHeight();
        large = screenSize > 101;
        Image source = null;
        Image source1 = null;
        // If a resource is missing, the exception is dropped and the field concerned stays null.
        try
        {
            source = Image.createImage("/res/image/house.png");
            if(large)
                panelImage = Image.createImage("/res/image/gamepanel.png");
            else
                panelImage = Image.createImage("/res/image/gamepanels.png");
            floor = Image.createImage("/res/image/ground.png");
            source1 = Image.createImage("/res/image/hs.png");
        }
        catch(Exception e) { }
        playerImages = new Image[3];
        // Sprite n is the 16-pixel column at x = 16 * n of the strip; anchor 20 is TOP | LEFT.
        for(int n2 = 0; n2 < 3; n2++)
        {
            playerImages[n2] = Image.createImage(16, 16);
            playerImages[n2].getGraphics().drawImage(source1, -16 * n2, 0, 20);
        }
        houseImages = new Image[3][4];
        // The house sheet is a grid: row j belongs to a character and column i holds building
        // level i + 1.
        for(int j = 0; j < 3; j++)
        {
            for(int i = 0; i < 4; i++)
            {
                Image simg1 = Image.createImage(16, 16);
                simg1.getGraphics().drawImage(source, -16 * i, -16 * j, 20);
                houseImages[j][i] = simg1;
            }

        }

        // resetGame needs the arrays allocated above; rand is created only after it, so nothing
        // before this point may call randomInt.
        resetGame();
        loadMapImages();
        rand = new Random();
        loadMusic();
    }

    /**
     * Copies each quadrant PNG into a mutable 128x80 image, because only mutable images give a
     * Graphics that paint and drawPiece can draw houses into. Together the four quadrants cover a
     * 256x160 map.
     */
    void loadMapImages()
    {
        try
        {
            mapImage00 = Image.createImage(128, 80);
            mapImage00.getGraphics().drawImage(Image.createImage("/res/image/map00.png"), 0, 0, 20);
            mapImage01 = Image.createImage(128, 80);
            mapImage01.getGraphics().drawImage(Image.createImage("/res/image/map01.png"), 0, 0, 20);
            mapImage10 = Image.createImage(128, 80);
            mapImage10.getGraphics().drawImage(Image.createImage("/res/image/map10.png"), 0, 0, 20);
            mapImage11 = Image.createImage(128, 80);
            mapImage11.getGraphics().drawImage(Image.createImage("/res/image/map11.png"), 0, 0, 20);
        }
        catch(Exception e) { }
    }

    /**
     * Gives seat 0 the chosen character and fills the other two seats with the remaining ids.
     */
    void setHumanId(int humanId)
    {
        characters[0] = humanId;
        assignOpponents(humanId);
    }

    /**
     * Rejection sampling over ids 0..2: j is redrawn until it differs from the human's id, then k
     * until it differs from both. With human id 1, j ends as 0 or 2 and k takes the id left, so
     * characters always holds a permutation of 0, 1, 2.
     */
    private void assignOpponents(int humanId)
    {
        int j = randomInt(2);
        int k = randomInt(2);
        for(; j == humanId; j = randomInt(2));
        characters[1] = j;
        for(; k == humanId || k == j; k = randomInt(2));
        characters[2] = k;
    }

    /**
     * Runs a DelayedTask after i milliseconds on the shared timer thread.
     */
    public void scheduleAction(int i)
    {
        timer.schedule(new DelayedTask(this), i);
    }

    /**
     * Same, but passes j to the task; advanceTurn passes 1 when it starts an automated seat's
     * turn.
     */
    public void scheduleAction(int i, int j)
    {
        timer.schedule(new DelayedTask(this, j), i);
    }

    /**
     * Moves play to the next seat. With flag set it first sets seat 2, so the increment below
     * wraps to seat 0; loadGame uses this to resume. Otherwise it repaints, holds the screen for
     * 600 ms and clears the speech bubble and view override.
     */
    public void advanceTurn(boolean flag)
    {
        menuChoice = 0;
        ani = 0;
        if(flag)
            currentPlayer = 2;
        else
        {
            if(paint)
            {
                repaint();
                serviceRepaints();
            }
            try
            {
                Thread.sleep(600L);
            }
            catch(Exception e) { }
            message = null;
            playerChangeTo = -1;
            paint = true;
        }
        currentPlayer++;
        currentPlayer %= 3;
        // Skips at most one seat that is out of the game; when both other seats are out, the check
        // further down ends the game, so one skip is enough.
        if(funds[currentPlayer] + deposits[currentPlayer] < 0)
        {
            currentPlayer++;
            currentPlayer %= 3;
        }
        // Saving happens each time play wraps to seat 0, before the end-of-game checks.
        if(currentPlayer == 0)
        {
            saveGame();
            gameTime++;
        }
        // Seat 0 going under ends the game as a loss; both other seats going under ends it as a
        // win.
        if(funds[0] + deposits[0] < 0)
        {
            showEndScreen(0);
            return;
        }
        if(funds[1] + deposits[1] < 0 && funds[2] + deposits[2] < 0)
        {
            showEndScreen(1);
            return;
        }
        repaint();
        serviceRepaints();
        // A jailed seat loses this turn: the bubble shows its remaining count, a task is scheduled
        // a second later, and one day is taken off.
        if(jailCounts[currentPlayer] > 0)
        {
            ani = 20;
            repaint();
            serviceRepaints();
            scheduleAction(1000);
            jailCounts[currentPlayer]--;
            message = pickPhrase(characters[currentPlayer], 5);
        }
        else
        if(sleepCounts[currentPlayer] > 0)
        {
            ani = 30;
            repaint();
            serviceRepaints();
            scheduleAction(1000);
            sleepCounts[currentPlayer]--;
            message = pickPhrase(characters[currentPlayer], 4);
        }
        else
        if(currentPlayer != 0)
            scheduleAction(1000, 1);
        else
            playedAll = false;
    }

    /**
     * Starts the step thread unless one is already running.
     */
    public void startGameThread()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Sets the step count before starting the thread so the first pass already sees it; if a
     * thread is running, it picks up the new count.
     */
    public void startMoving(int i)
    {
        numMovesLeft = i;
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Step loop: every 300 ms it moves the current piece one tile and repaints. It runs only while
     * it is still the registered gameThread.
     */
    public void run()
    {
        Thread thread = Thread.currentThread();
        while(thread == gameThread)
        {
            try
            {
                Thread.sleep(300L);
            }
            catch(Exception exception) { }
            // With no steps left, clearing gameThread ends the loop after this pass, so a later
            // startMoving can start a fresh thread; the landing tile is then resolved on this
            // thread.
            if(numMovesLeft == 0)
            {
                gameThread = null;
                handleSpecialTile();
                continue;
            }
            numMovesLeft--;
            advancePosition();
            repaint();
            serviceRepaints();
        }

    }

    /**
     * Moves the current piece one tile, then applies effects of the tile reached: pass-through
     * tiles add a step, and tile 49 has a special rule.
     */
    private void advancePosition()
    {
        positions[currentPlayer]++;
        checkStepEvent();
        // On tile 49, seat 0 gets an option dialog and its walk stops there, because clearing
        // gameThread ends run after this pass even with steps left. An automated seat instead
        // splits its total money: 2501 becomes funds 1250 and deposits 1251.
        if(positions[currentPlayer] == 49)
            if(currentPlayer == 0)
            {
                gameThread = null;
                String options[] = {
                    "", "", ""
                };
                kmrichman.showOptionDialog("", options, null, 0);
            }
            else
            {
                int k = funds[currentPlayer] + deposits[currentPlayer];
                funds[currentPlayer] = k / 2;
                deposits[currentPlayer] = k - funds[currentPlayer];
            }
        // Index 50 wraps to 0, so a piece leaving 49 lands on tile 0.
        if(positions[currentPlayer] == 50)
            positions[currentPlayer] = 0;
    }

    /**
     * Tiles on this list give back the step they cost, so a walk never ends on them. Rolling 3
     * from tile 3: 4, then 5 (the count goes back up), then 6 and 7, ending on 7.
     */
    private void checkStepEvent()
    {
        switch(positions[currentPlayer])
        {
        case 5:
        case 10:
        case 14:
        case 15:
        case 27:
        case 36:
        case 41:
        case 48:
            numMovesLeft++;
            break;
        }
    }

    /**
     * Resolves the tile the current piece stopped on: chance, home, jail, airport, award or shop
     * tiles have fixed handlers, and every other tile goes through the rent and purchase rules.
     */
    private void handleSpecialTile()
    {
        switch(positions[currentPlayer])
        {
        case 2:
        case 20:
        case 42:
            handleChanceCard();
            break;

        case 49:
            scheduleAction(1000);
            break;

        case 16:
            kmrichman.showJailNotice("", (new StringBuffer()).append(kmrichman.playerNames[characters[currentPlayer]]).append("随地吐痰，被判入狱三天！").toString(), 3);
            break;

        case 6:
        case 37:
            flyToNextAirport();
            break;

        case 28:
        case 45:
            // Award tile: adds 30..50 points (randomInt(20) returns 0..20) and shows the amount in
            // the bubble for about a second.
            ani = 10;
            award = randomInt(20) + 30;
            points[currentPlayer] += award;
            repaint();
            scheduleAction(1000);
            message = pickPhrase(characters[currentPlayer], 1);
            break;

        case 11:
        case 25:
        case 32:
            // Seat 0 gets four random card ids, each in 0..cardNames.length - 1, to buy from;
            // automated seats fill their empty slots at once through drawCards.
            if(currentPlayer == 0)
            {
                byte offer[] = new byte[4];
                for(int i = 0; i < offer.length; i++)
                    offer[i] = (byte)randomInt(kmrichman.cardNames.length - 1);

                kmrichman.showCardShop(offer, points[0]);
            } else
            {
                drawCards();
                scheduleAction(1000);
            }
            break;

        default:
            handleRentTile();
            break;
        }
    }

    /**
     * Decides between offering a purchase, an upgrade, free passage or rent for the current tile.
     * An unowned tile is offered only when funds cover its cost and funds are not zero.
     */
    private void handleRentTile()
    {
        if(tiles[positions[currentPlayer]] <= 0)
            if(funds[currentPlayer] >= tileCost(positions[currentPlayer]) && funds[currentPlayer] != 0)
                showBuyDialog();
            else
                scheduleAction(1000);
        else
        if(isOwnedByCurrent())
        {
            // Own tile: an upgrade is offered unless it is already at level 4, found as 4 *
            // 10^seat; for seat 2 temp becomes 100, so 400 is the top value.
            if(funds[currentPlayer] >= tileCost(positions[currentPlayer]))
            {
                int temp = 1;
                for(int i = 0; i < currentPlayer; i++)
                    temp *= 10;

                if(tiles[positions[currentPlayer]] == 4 * temp)
                    scheduleAction(1000);
                else
                    showBuyDialog();
            } else
            {
                scheduleAction(1000);
            }
        } else
        if(jailCounts[currentTileOwner()] > 0)
        {
            kmrichman.showNotice("", (new StringBuffer()).append(kmrichman.playerNames[characters[currentTileOwner()]]).append("在监狱中，免付过路费。").toString());
            message = pickPhrase(characters[currentPlayer], 2);
        }
        else
        if(sleepCounts[currentTileOwner()] > 0)
        {
            kmrichman.showNotice("", (new StringBuffer()).append(kmrichman.playerNames[characters[currentTileOwner()]]).append("在睡眠中，免付过路费。").toString());
            message = pickPhrase(characters[currentPlayer], 2);
        }
        else
        {
            // Otherwise the rent comes from computeRentFor, which counts the owner's neighbouring
            // tiles, and is shown in a payment dialog.
            int i = computeRentFor(positions[currentPlayer]);
            kmrichman.showPaymentDialog("", (new StringBuffer()).append("").append(i).append("").toString(), i);
        }
    }

    /**
     * Moves i between the current seat's funds and deposits: j = 0 moves cash into deposits, j = 1
     * moves it back, and any other j changes nothing.
     */
    void adjustCash(int i, int j)
    {
        if(j == 0)
        {
            funds[currentPlayer] -= i;
            deposits[currentPlayer] += i;
        }
        else
        if(j == 1)
        {
            funds[currentPlayer] += i;
            deposits[currentPlayer] -= i;
        }
    }

    /**
     * Draws the house on the current tile both on screen and into the map quadrant that holds it,
     * using the same translation as paint. The tile must be owned, since its level digit minus one
     * indexes the house column.
     */
    protected void drawPiece(Graphics g)
    {
        int position = positions[currentPlayer];
        g.translate((getWidth() - 128) / 2 + 8, (height - 123) / 2 + 6);
        int xOffset = 40 - cellX(positions[currentPlayer]);
        int yOffset = 56 - cellY(positions[currentPlayer]);
        int mapCanvasXOffset = 0;
        int mapCanvasYOffset = 0;
        Graphics imgGtemp = null;
        int tileState = tiles[position];
        // Tiles with mapX >= 128 belong to the right-hand quadrants and tiles with mapY >= 80 to
        // the lower ones; the offsets turn map pixels into pixels within the quadrant.
        if(mapX(position) >= 128)
        {
            mapCanvasXOffset -= 128;
            if(mapY(position) >= 80)
            {
                mapCanvasYOffset -= 80;
                imgGtemp = mapImage11.getGraphics();
            } else
            {
                imgGtemp = mapImage01.getGraphics();
            }
        } else
        if(mapY(position) >= 80)
        {
            mapCanvasYOffset -= 80;
            imgGtemp = mapImage10.getGraphics();
        } else
        {
            imgGtemp = mapImage00.getGraphics();
        }
        if(tileState < 10)
        {
            g.drawImage(houseImages[characters[0]][tileState - 1], xOffset + mapX(position), yOffset + mapY(position), 20);
            imgGtemp.drawImage(houseImages[characters[0]][tileState - 1], mapX(position) + mapCanvasXOffset, mapY(position) + mapCanvasYOffset, 20);
        } else
        if(tileState < 100)
        {
            int level = tileState / 10;
            level--;
            g.drawImage(houseImages[characters[1]][level], xOffset + mapX(position), yOffset + mapY(position), 20);
            imgGtemp.drawImage(houseImages[characters[1]][level], mapX(position) + mapCanvasXOffset, mapY(position) + mapCanvasYOffset, 20);
        } else
        {
            int level = tileState / 100;
            level--;
            g.drawImage(houseImages[characters[2]][level], xOffset + mapX(position), yOffset + mapY(position), 20);
            imgGtemp.drawImage(houseImages[characters[2]][level], mapX(position) + mapCanvasXOffset, mapY(position) + mapCanvasYOffset, 20);
        }
    }

    /**
     * Draws the board: black fill, a 128x123 clip centred on the canvas, then a translation
     * leaving an 8 by 6 pixel margin. In board state the map is shifted so the current piece's
     * cell lands at (40, 56), and the panel or the target frame is drawn on top.
     */
    protected void paint(Graphics g)
    {
        if(pieceOnly)
        {
            pieceOnly = false;
            drawPiece(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), height);
        g.setClip((getWidth() - 128) / 2, (height - 123) / 2, 128, 123);
        g.translate((getWidth() - 128) / 2 + 8, (height - 123) / 2 + 6);
        if(gameState == 0)
        {
            Image simg4 = null;
            g.setColor(0, 163, 0);
            g.fillRect(-8, -6, 136, 129);
            // For tile 0, cellX is 16 and cellY is 96, so left = 24 and top = -40.
            int left = 40 - cellX(positions[currentPlayer]);
            int top = 56 - cellY(positions[currentPlayer]);
            // After a chance card pays another seat, the view centres on that seat.
            if(playerChangeTo != -1 && playerChangeTo != currentPlayer)
            {
                left = 40 - cellX(positions[playerChangeTo]);
                top = 56 - cellY(positions[playerChangeTo]);
            }
            // Incremental cache update: only tiles whose value changed since the last paint are
            // redrawn into their quadrant, as bare floor when emptied or as the owner's house at
            // its level.
            for(int tile = 0; tile < 50; tile++)
            {
                if(tiles[tile] == oldTiles[tile])
                    continue;
                oldTiles[tile] = tiles[tile];
                Graphics imgGtemp = null;
                int k = mapX(tile);
                int l = mapY(tile);
                int state = tiles[tile];
                if(k >= 128)
                {
                    k -= 128;
                    if(l >= 80)
                    {
                        l -= 80;
                        imgGtemp = mapImage11.getGraphics();
                    } else
                    {
                        imgGtemp = mapImage01.getGraphics();
                    }
                } else
                if(l >= 80)
                {
                    l -= 80;
                    imgGtemp = mapImage10.getGraphics();
                } else
                {
                    imgGtemp = mapImage00.getGraphics();
                }
                if(state == 0)
                    imgGtemp.drawImage(floor, k, l, 20);
                else
                if(state < 10)
                    imgGtemp.drawImage(houseImages[characters[0]][state - 1], k, l, 20);
                else
                if(state < 100)
                {
                    int level = state / 10;
                    level--;
                    imgGtemp.drawImage(houseImages[characters[1]][level], k, l, 20);
                } else
                {
                    int level = state / 100;
                    level--;
                    imgGtemp.drawImage(houseImages[characters[2]][level], k, l, 20);
                }
            }

            // The four quadrants placed edge to edge rebuild the full 256x160 map at the scroll
            // offset.
            g.drawImage(mapImage00, left, top, 20);
            g.drawImage(mapImage01, 128 + left, top, 20);
            g.drawImage(mapImage10, left, 80 + top, 20);
            g.drawImage(mapImage11, 128 + left, 80 + top, 20);
            // Other seats still in the game are drawn relative to the map; the current seat is
            // drawn last at the fixed centre, so it ends up on top.
            for(int seat = 2; seat >= 0; seat--)
                if(seat != currentPlayer && funds[seat] + deposits[seat] >= 0)
                    g.drawImage(playerImages[characters[seat]], left + cellX(positions[seat]), top + cellY(positions[seat]), 20);

            if(funds[currentPlayer] + deposits[currentPlayer] >= 0)
                g.drawImage(playerImages[characters[currentPlayer]], 40, 56, 20);
            if(playerChangeTo != -1 && playerChangeTo != currentPlayer)
                g.drawImage(playerImages[characters[playerChangeTo]], 40, 56, 20);
            if(!selecting)
            {
                try
                {
                    // The large layout crops the top 32x110 of the panel image; the small layout
                    // draws the whole panel at (82, 15).
                    if(large)
                    {
                        simg4 = Image.createImage(32, 110);
                        simg4.getGraphics().drawImage(panelImage, 0, 0, 20);
                        g.drawImage(simg4, 88, 0, 20);
                    } else
                    {
                        g.drawImage(panelImage, 82, 15, 20);
                    }
                }
                catch(Exception exception2) { }
                if(large)
                {
                    try
                    {
                        // In the large layout, characters 1 and 2 get a 14-pixel name strip cut
                        // from the panel image at y = 128 + 14 * (character - 1); character 0 gets
                        // none.
                        if(characters[currentPlayer] != 0)
                        {
                            int strip = characters[currentPlayer] - 1;
                            simg4 = Image.createImage(32, 14);
                            simg4.getGraphics().drawImage(panelImage, 0, -128 - 14 * strip, 20);
                            g.drawImage(simg4, 88, 4, 20);
                        }
                    }
                    catch(Exception exception3) { }
                }
                if(large)
                    g.drawImage(playerImages[characters[currentPlayer]], 96, 24, 20);
                else
                    g.drawImage(playerImages[characters[currentPlayer]], 86, 18, 20);
                // The red frame marks menuChoice: y = 50 + 15 * choice in the large layout and 39
                // + 14 * choice in the small one.
                if(large)
                {
                    g.setColor(0, 0, 0);
                    g.drawLine(87, 0, 87, 110);
                    g.drawLine(87, 110, 119, 110);
                    g.setColor(255, 42, 0);
                    g.drawRect(94, 50 + menuChoice * 15, 19, 15);
                } else
                {
                    g.setColor(0, 0, 0);
                    g.drawLine(81, 0, 81, 94);
                    g.drawLine(81, 94, 105, 94);
                    g.setColor(255, 42, 0);
                    g.drawRect(84, 39 + menuChoice * 14, 19, 13);
                }
            } else
            {
                // Picks a starting target on first paint; if no tile qualifies, selection mode
                // ends and this paint stops here without overlays.
                if(selection == -1)
                {
                    selection = findNearestSelectable();
                    if(selection == -1)
                    {
                        selecting = false;
                        return;
                    }
                }
                // Three nested rectangles make a 3-pixel white frame around the selected 16x16
                // tile.
                g.setColor(255, 255, 255);
                g.drawRect(left + mapX(selection), top + mapY(selection), 16, 16);
                g.drawRect(left + mapX(selection) + 1, top + mapY(selection) + 1, 14, 14);
                g.drawRect(left + mapX(selection) + 2, top + mapY(selection) + 2, 12, 12);
            }
        } else
        if(gameState == 2)
        {
            // The win screen drops the first map quadrant reference and draws from resource
            // images.
            mapImage00 = null;
            try
            {
                g.drawImage(Image.createImage("/res/image/start00.png"), 5, 15, 20);
                g.drawImage(Image.createImage("/res/image/ff01.png"), 3, 20, 20);
                g.drawImage(Image.createImage("/res/image/ff02.png"), 92, 5, 20);
                g.drawImage(Image.createImage("/res/image/ff03.png"), 72, 58, 20);
                g.drawImage(Image.createImage("/res/image/win.png"), 34, 38, 20);
            }
            catch(Exception exception1) { }
        } else
        if(gameState == 3)
        {
            mapImage00 = null;
            try
            {
                Image simg3 = Image.createImage("/res/image/start00.png");
                g.drawImage(simg3, 0, -16, 20);
                g.drawImage(simg3, 0, 87, 20);
                g.setColor(0, 0, 0);
                g.fillRect(0, 103, 120, 57);
                g.drawImage(Image.createImage("/res/image/lost.png"), 28, 38, 20);
            }
            catch(Exception exception) { }
        }
        // Only one overlay shows at a time, picked by ani; the speech message is drawn only when
        // no overlay is active.
        if(ani == 30)
        {
            String s = (new StringBuffer()).append("").append(sleepCounts[currentPlayer]).append("").toString();
            drawBubble(g, s);
        } else
        if(ani == 20)
        {
            String s = (new StringBuffer()).append("").append(jailCounts[currentPlayer]).append("").toString();
            drawBubble(g, s);
        } else
        if(ani == 10)
        {
            String s1 = (new StringBuffer()).append("").append(award).toString();
            drawBubble(g, s1);
        }
        if(message != null && ani == 0)
            drawMessage(g, message);
    }

    /**
     * Draws a black-bordered white box with the text in bold red; anchor 65 is BASELINE | HCENTER,
     * which centres the text at x = 48.
     */
    private void drawBubble(Graphics ginner, String ss)
    {
        ginner.setColor(0, 0, 0);
        ginner.fillRect(8, 29, 80, 30);
        ginner.setColor(255, 255, 255);
        ginner.fillRect(10, 31, 76, 26);
        ginner.setColor(255, 0, 0);
        ginner.setFont(Font.getFont(0, 1, 0));
        ginner.drawString(ss, 48, 48, 65);
    }

    /**
     * Draws a speech box; it shifts the current translation further, using a 101x80 or 128x123
     * frame picked by height > 101.
     */
    private void drawMessage(Graphics ginner, String ss)
    {
        int k = 101;
        int l = 80;
        if(height > 101)
        {
            k = 128;
            l = 123;
        }
        ginner.translate((height - k) / 2, (height - l) / 2);
        // Text of up to 6 characters fits on one line. Longer text is split: characters 0..5 go on
        // the first line and the rest on the second, so a 10-character message prints 6 and then
        // 4.
        if(ss.length() <= 6)
        {
            ginner.setColor(0, 0, 0);
            ginner.fillRect(8, 15, 80, 18);
            ginner.setColor(255, 255, 255);
            ginner.fillRect(10, 17, 76, 14);
            ginner.setColor(0, 0, 0);
            ginner.drawString(ss, 12, 18, 20);
        } else
        {
            ginner.setColor(0, 0, 0);
            ginner.fillRoundRect(8, 15, 80, 32, 2, 2);
            ginner.setColor(255, 255, 255);
            ginner.fillRoundRect(10, 17, 76, 28, 2, 2);
            ginner.setColor(0, 0, 0);
            ginner.drawSubstring(ss, 0, 6, 12, 18, 20);
            ginner.drawSubstring(ss, 6, ss.length() - 6, 12, 31, 20);
        }
        System.out.println((new StringBuffer()).append("draw").append(ss).toString());
    }

    /**
     * Handles keys for seat 0 only. After the game ends any key returns to the menu; at other
     * times input is ignored unless it is seat 0's turn and it has not acted yet.
     */
    public void keyPressed(int i)
    {
        if(gameState > 1)
        {
            kmrichman.returnToMenu();
            return;
        }
        if(currentPlayer != 0 || playedAll)
            return;
        int action = getGameAction(i);
        System.out.println((new StringBuffer()).append("Keypress").append(action).toString());
        // Raw key codes -7 and -21 are treated as FIRE whatever game action they map to.
        if(i == -7 || i == -21)
            action = FIRE;
        int j = selection;
        switch(action)
        {
        // Game action 0 means the key has no game action; it cancels target selection.
        case 0:
            if(selecting)
            {
                selecting = false;
                repaint();
            }
            break;

        // UP and DOWN cycle menuChoice through 0..3 with wrap-around and are ignored during target
        // selection.
        case UP:
            if(selecting)
                break;
            menuChoice--;
            if(menuChoice == -1)
                menuChoice = 3;
            repaint();
            serviceRepaints();
            break;

        case DOWN:
            if(selecting)
                break;
            menuChoice++;
            if(menuChoice == 4)
                menuChoice = 0;
            repaint();
            serviceRepaints();
            break;

        // Steps the target backwards around the loop, skipping zero-cost tiles. From 0 it wraps to
        // 49, skips 49 and 48 (both cost 0) and stops on 47. A target off screen keeps the
        // previous one.
        case LEFT:
            if(selecting)
            {
                do
                {
                    selection--;
                    if(selection == -1)
                        selection = 49;
                } while(tileCost(selection) == 0);
                if(!isTileVisible(selection))
                    selection = j;
                if(selection != j)
                    repaint();
            }
            break;

        case RIGHT:
            if(selecting)
            {
                do
                {
                    selection++;
                    if(selection == 50)
                        selection = 0;
                } while(tileCost(selection) == 0);
                if(!isTileVisible(selection))
                    selection = j;
                if(selection != j)
                    repaint();
            }
            break;

        // Confirms the target: if applyTileAction accepts it, seat 0's turn is locked and the card
        // matching lastAction is removed (mode 0 uses card 9, 1 uses 5, 2 uses 6, 3 uses 10).
        case FIRE:
            if(selecting)
            {
                if(applyTileAction(lastAction))
                {
                    selecting = false;
                    playedAll = true;
                    repaint();
                    scheduleAction(1000);
                    byte[] cardIds = {9, 5, 6, 10};
                    removeCard(currentPlayer, cardIds[lastAction]);
                }
                break;
            }
            switch(menuChoice)
            {
                case 2:
                    // The status view gets per-level tile counts per owner, with levels 2 and 3
                    // added together.
                    kmrichman.showStatus(funds[0], funds[1], funds[2], deposits, points, cards, countTilesWith(1), countTilesWith(10), countTilesWith(100), countTilesWith(2) + countTilesWith(3), countTilesWith(20) + countTilesWith(30), countTilesWith(200) + countTilesWith(300), countTilesWith(4), countTilesWith(40), countTilesWith(400), characters);
                    break;

                case 1:
                    // Because removeCard keeps cards packed at the front, an empty first slot
                    // means the hand is empty.
                    if(cards[currentPlayer][0] == 16)
                        kmrichman.showNoCards();
                    else
                        kmrichman.showCards(cards[currentPlayer]);
                    break;

                case 0:
                    kmrichman.rollDice();
                    playedAll = true;
                    break;

                case 3:
                    kmrichman.showGameMenu();
                    break;
            }
            break;
        }
    }

    /**
     * True when the rectangle at (i, j) sized k x l overlaps the span 0..height on both axes.
     */
    private boolean isRectVisible(int i, int j, int k, int l)
    {
        if(i + k >= 0 && i <= height)
            if(j + l >= 0 && j <= height)
                return true;
        return false;
    }

    /**
     * Computes the tile's position with the same centring as paint, shifted by (-6, -16), and
     * tests it for visibility.
     */
    private boolean isTileVisible(int i)
    {
        int j = -6;
        int k = -16;
        int l = 40 - cellX(positions[currentPlayer]) + j;
        int i1 = 56 - cellY(positions[currentPlayer]) + k;
        return isRectVisible(l + mapX(i), i1 + mapY(i), 16, 16);
    }

    /**
     * Counts the tiles a seat owns at any level, not their value; for seat 1 it counts tiles
     * holding 10, 20, 30 or 40.
     */
    private int playerWealth(int seat)
    {
        int wealth = 0;
        byte[] levels = {1, 10, 100};
        for(int k = 1; k <= 4; k++)
            wealth += countTilesWith(k * levels[seat]);

        return wealth;
    }

    /**
     * Draws one of 29 chance events (randomInt(28) returns 0..28). Events 0..6 pay someone, 7..17
     * ask for a payment of k, 18 sells the hand for points and 19..28 send the seat to jail for
     * days; the ranges at the end route each to its dialog.
     */
    private void handleChanceCard()
    {
        int k = 0;
        int action = randomInt(28);
        int days = 0;
        String s = null;
        switch(action)
        {
        case 0:
            // Amounts come as base + 10 * randomInt(10), so this one falls in 200..300 in steps of
            // 10.
            k = 200 + randomInt(10) * 10;
            funds[currentPlayer] += k;
            s = (new StringBuffer()).append(kmrichman.playerNames[characters[currentPlayer]]).append("").append(k).append("").toString();
            break;

        case 1:
            k = randomInt(10) * 10;
            funds[currentPlayer] += k;
            s = (new StringBuffer()).append("在路边捡到钱 ").append(k).append("").toString();
            break;

        case 2:
            k = 500 + randomInt(10) * 10;
            funds[currentPlayer] += k;
            s = (new StringBuffer()).append("意外获得遗产 ").append(k).append("").toString();
            break;

        case 3:
            k = 100 + randomInt(10) * 10;
            funds[currentPlayer] += k;
            s = (new StringBuffer()).append("").append(k).append("").toString();
            break;

        case 4:
        {
            // Pays the seat with the most tiles; the strict comparison lets the lower seat win
            // ties, and seats out of the game are not excluded.
            int richest = 0;
            int worth = playerWealth(richest);
            for(int m = 1; m < characters.length; m++)
            {
                if(playerWealth(m) > worth)
                {
                    worth = playerWealth(m);
                    richest = m;
                }
            }

            k = 300 + randomInt(10) * 10;
            funds[richest] += k;
            s = (new StringBuffer()).append("公开表扬第一大地主").append(kmrichman.playerNames[characters[richest]]).append("").append(k).append("").toString();
            playerChangeTo = richest;
            break;
        }

        case 5:
            k = 250 + randomInt(10) * 10;
            funds[currentPlayer] += k;
            s = (new StringBuffer()).append(kmrichman.playerNames[characters[currentPlayer]]).append("银行海外投资获利 ").append(k).append("").toString();
            break;

        case 6:
        {
            // Pays the seat with the fewest tiles among those still in the game, starting from
            // seat 0; ties keep the lower seat.
            int poorest = 0;
            int worse = playerWealth(poorest);
            for(int n = 1; n < characters.length; n++)
            {
                if(playerWealth(n) < worse && funds[n] + deposits[n] >= 0)
                {
                    worse = playerWealth(n);
                    poorest = n;
                }
            }

            k = 300 + randomInt(10) * 10;
            funds[poorest] += k;
            s = (new StringBuffer()).append("公开补助土地最少者 ").append(kmrichman.playerNames[characters[poorest]]).append(k).append("").toString();
            playerChangeTo = poorest;
            break;
        }

        case 7:
            k = randomInt(10) * 10;
            s = (new StringBuffer()).append("行人闯越马路罚款 ").append(k).append("").toString();
            break;

        case 8:
            k = randomInt(10) * 10;
            s = (new StringBuffer()).append("").append(k).append("").toString();
            break;

        case 9:
            k = randomInt(10) * 10;
            s = (new StringBuffer()).append("").append(k).append("").toString();
            break;

        case 10:
            k = randomInt(10) * 10;
            s = (new StringBuffer()).append("").append(k).append("").toString();
            break;

        case 11:
            k = randomInt(10) * 10;
            s = (new StringBuffer()).append("你家小狗乱大小便罚款 ").append(k).append("").toString();
            break;

        case 12:
            k = randomInt(10) * 10;
            s = (new StringBuffer()).append("请所有人吃大餐花费 ").append(k).append("").toString();
            break;

        case 13:
            k = 100 + randomInt(10) * 10;
            s = (new StringBuffer()).append("所有人缴交所得税 ").append(k).append("").toString();
            break;

        case 14:
            k = 250 + randomInt(10) * 10;
            s = (new StringBuffer()).append("").append(k).append("").toString();
            break;

        case 15:
            k = 50 + randomInt(10) * 10;
            s = (new StringBuffer()).append("").append(k).append("").toString();
            break;

        case 16:
            k = 300 + randomInt(10) * 10;
            s = (new StringBuffer()).append("").append(k).append("").toString();
            break;

        case 17:
            k = 50 + randomInt(10) * 10;
            s = (new StringBuffer()).append("制造噪音公害罚款 ").append(k).append("").toString();
            break;

        case 18:
            // Every card held is turned into points at kmrichman.cardPrices and its slot is set to
            // empty.
            for(int p = 0; p < cards[currentPlayer].length; p++)
            {
                if(cards[currentPlayer][p] != 16)
                {
                    points[currentPlayer] += kmrichman.cardPrices[cards[currentPlayer][p]];
                    cards[currentPlayer][p] = 16;
                }
            }

            s = "变卖所有卡片道具";
            break;

        case 19:
            days = 3;
            s = (new StringBuffer()).append("").append(kmrichman.playerNames[characters[currentPlayer]]).append("").toString();
            break;

        case 20:
            days = 3;
            s = "猎捕保护动物坐牢3天";
            break;

        case 21:
            days = 1;
            s = "非法持有枪支罚入狱1天";
            break;

        case 22:
            days = 4;
            s = "盗卖国家机密坐牢4天";
            break;

        case 23:
            days = 2;
            s = "诱骗未成年少女拘役2天";
            break;

        case 24:
            days = 4;
            s = "施放毒气坐牢4天";
            break;

        case 25:
            days = 5;
            s = "妨碍风化入狱5天";
            break;

        case 26:
            days = 1;
            s = "酒醉大闹警局坐牢1天";
            break;

        case 27:
            days = 3;
            s = "";
            break;

        case 28:
            days = 2;
            s = "财团违法超贷经营者入狱2天";
            break;
        }
        // Only the dialog depends on the range here: jail events send days, payment events send k,
        // and the rest show a message plus a speech line for the seat concerned.
        if(action >= 19 && action <= 28)
            kmrichman.showJailNotice("", s, days);
        else
        if(action >= 7 && action <= 17)
            kmrichman.showPaymentDialog("", s, k);
        else
        {
            kmrichman.showEventMessage(s);
            if(playerChangeTo == -1)
                message = pickPhrase(characters[currentPlayer], 1);
            else
                message = pickPhrase(characters[playerChangeTo], 1);
        }
    }

    /**
     * Linear search of seat i's hand for card id j.
     */
    private boolean hasCard(int i, int j)
    {
        for(int k = 0; k < cards[i].length; k++)
            if(cards[i][k] == j)
                return true;

        return false;
    }

    /**
     * Card id 4 cancels a jail sentence. Seat 0 is asked through askUseCard; an automated seat
     * holding it uses it at once. Without the card the seat goes to jail for days.
     */
    void usePardonCard(int days)
    {
        if(hasCard(currentPlayer, 4))
        {
            if(currentPlayer == 0)
                kmrichman.askUseCard("是否使用免罪卡？", 4);
            else
            {
                removeCard(currentPlayer, 4);
                kmrichman.showTip("使用免罪卡！");
                message = pickPhrase(characters[currentPlayer], 2);
            }
        } else
        {
            message = pickPhrase(characters[currentPlayer], 3);
            sendToJail(days);
        }
    }

    /**
     * Adds days to the sentence, moves the piece onto the jail tile 16 and ends the turn through
     * the root object.
     */
    void sendToJail(int days)
    {
        jailCounts[currentPlayer] += days;
        positions[currentPlayer] = 16;
        kmrichman.endTurn();
    }

    private void flyToNextAirport()
    {
        kmrichman.showFlightDialog("飞到下一个机场.", null, true, "");
    }

    /**
     * Waits a second on the calling thread, then moves the piece between airports 6 and 37; any
     * other tile is left unchanged.
     */
    public void landAtOtherAirport()
    {
        try
        {
            Thread.sleep(1000L);
        }
        catch(Exception exception) { }
        switch(positions[currentPlayer])
        {
        case 6:
            positions[currentPlayer] = 37;
            break;

        case 37:
            positions[currentPlayer] = 6;
            break;
        }
        scheduleAction(1000);
    }

    /**
     * Two passes, one to count and one to fill, return the seats still in the game other than the
     * current one, in ascending order.
     */
    private byte[] getOtherActivePlayers()
    {
        int j = 0;
        for(int k = 0; k < 3; k++)
            if(funds[k] + deposits[k] >= 0 && k != currentPlayer)
                j++;

        byte[] abyte0 = new byte[j];
        int l = 0;
        for(int j1 = 0; j1 < 3; j1++)
            if(funds[j1] + deposits[j1] >= 0 && j1 != currentPlayer)
            {
                abyte0[l] = (byte)j1;
                l++;
            }

        return abyte0;
    }

    /**
     * Same as above but includes the current seat when it is still in the game.
     */
    private byte[] getActivePlayers()
    {
        int i = 0;
        for(int j = 0; j < 3; j++)
            if(funds[j] + deposits[j] >= 0)
                i++;

        byte[] abyte0 = new byte[i];
        int k = 0;
        for(int i1 = 0; i1 < 3; i1++)
            if(funds[i1] + deposits[i1] >= 0)
            {
                abyte0[k] = (byte)i1;
                k++;
            }

        return abyte0;
    }

    /**
     * On a valid choice, moves the card from the chosen seat's hand into the current seat's hand
     * and then removes one card 0 from the current seat. A negative card means the choice was
     * cancelled.
     */
    void stealCard(int player, int card)
    {
        if(card >= 0)
        {
            removeCard(player, card);
            addCard(card);
            removeCard(currentPlayer, 0);
            playedAll = true;
        } else
        {
            kmrichman.cancelSteal();
        }
    }

    /**
     * Plays card id card for the current seat. Seat 0 gets dialogs or target selection; automated
     * seats act at once, using the selection set earlier by chooseAction.
     */
    void handleAction(int card)
    {
        switch(card)
        {
        case 0:
            if(currentPlayer == 0)
            {
                // Passes the other seats, their names and copies of their hands to the steal
                // dialog.
                byte[] others = getOtherActivePlayers();
                String[] names = new String[others.length];
                for(int j = 0; j < others.length; j++)
                    names[j] = kmrichman.playerNames[characters[others[j]]];

                byte[][] hands = new byte[others.length][5];
                for(int l = 0; l < others.length; l++)
                {
                    for(int slot = 0; slot < 5; slot++)
                        hands[l][slot] = (byte)cards[others[l]][slot];

                }

                kmrichman.showStealDialog(others, names, hands);
            } else
            {
                // An automated seat takes a random card from another hand; -1 means no other seat
                // has any card.
                int stolen = takeRandomCard();
                if(stolen == -1)
                {
                    kmrichman.showAlert("没有卡片可抢夺。");
                    break;
                }
                addCard(stolen);
                removeCard(currentPlayer, card);
            }
            break;

        case 1:
            // Shares the cash of all seats in the game evenly; deposits stay as they are, and the
            // integer division drops any remainder: 1000 + 2500 + 300 = 3800 gives each seat 1266,
            // and 2 are left out.
            byte[] players = getActivePlayers();
            int total = 0;
            for(int k = 0; k < players.length; k++)
                total += funds[players[k]];

            int share = total / players.length;
            for(int j = 0; j < players.length; j++)
                funds[players[j]] = share;

            removeCard(currentPlayer, card);
            playedAll = true;
            kmrichman.showTip((new StringBuffer()).append(kmrichman.playerNames[characters[currentPlayer]]).append("").append(share).append("").toString());
            break;

        case 2:
            // Usable only on a tile owned by another seat, because isOwnedByCurrent also returns
            // true for an empty tile. The current seat pays the list cost and takes the tile at
            // its present level.
            if(!isOwnedByCurrent() && funds[currentPlayer] >= tileCost(positions[currentPlayer]))
            {
                funds[currentPlayer] -= tileCost(positions[currentPlayer]);
                buyCurrentTile();
                removeCard(currentPlayer, card);
                playedAll = true;
            } else
            {
                kmrichman.showAlert("你不能在此使用这张卡片。");
            }
            break;

        case 3:
            // Every other seat still in the game sleeps three more turns and is released from
            // jail.
            for(int seat = 0; seat < 3; seat++)
            {
                if(seat != currentPlayer && funds[seat] + deposits[seat] >= 0)
                {
                    sleepCounts[seat] += 3;
                    jailCounts[seat] = 0;
                }
            }
            kmrichman.showTip("大家开始冬眠……");

            removeCard(currentPlayer, card);
            playedAll = true;
            break;

        // Card ids 4 and 8 are used only through usePardonCard and useFreeCard, so playing them
        // here is refused.
        case 4:
            kmrichman.showAlert("你不能在此使用这张卡片。");
            break;

        // Seat 0 enters target selection with mode 3. An automated seat shows the frame for a
        // second and then applies the mode to the selection prepared by chooseAction.
        case 10:
            if(currentPlayer == 0)
            {
                selecting = true;
                selection = -1;
                lastAction = 3;
            } else
            {
                selecting = true;
                repaint();
                try
                {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException _ex) { }
                if(applyTileAction(3))
                {
                    selecting = false;
                    repaint();
                    scheduleAction(1000);
                    removeCard(currentPlayer, card);
                }
            }
            break;

        case 5:
            if(currentPlayer == 0)
            {
                selecting = true;
                selection = -1;
                lastAction = 1;
            } else
            {
                selecting = true;
                repaint();
                try
                {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException _ex) { }
                if(applyTileAction(1))
                {
                    selecting = false;
                    repaint();
                    scheduleAction(1000);
                    removeCard(currentPlayer, card);
                }
            }
            break;

        case 6:
            if(currentPlayer == 0)
            {
                selecting = true;
                selection = -1;
                lastAction = 2;
            } else
            {
                selecting = true;
                repaint();
                try
                {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException _ex) { }
                if(applyTileAction(2))
                {
                    selecting = false;
                    repaint();
                    scheduleAction(1000);
                    removeCard(currentPlayer, card);
                }
            }
            break;

        case 9:
            if(currentPlayer == 0)
            {
                // Seat 0 may play this card only while standing on an owned tile of its own.
                if(tileOwner(positions[currentPlayer]) != currentPlayer || tiles[positions[currentPlayer]] == 0)
                {
                    kmrichman.showAlert("你不能在此使用这张卡片。");
                    return;
                }
                selecting = true;
                selection = -1;
                lastAction = 0;
            } else
            {
                selecting = true;
                repaint();
                try
                {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException _ex) { }
                if(applyTileAction(0))
                {
                    selecting = false;
                    repaint();
                    scheduleAction(1000);
                    removeCard(currentPlayer, card);
                }
            }
            break;

        case 7:
            // Resolves the current tile again through the normal landing rules.
            handleSpecialTile();
            removeCard(currentPlayer, card);
            playedAll = true;
            break;

        case 8:
            kmrichman.showAlert("你不能在此使用这张卡片。");
            break;
        }
    }

    /**
     * Searches the visible tiles for the most valuable one owned by another seat, first backwards
     * from the tile behind the piece and then forwards; returns -1 if none is found. Both scans
     * wrap around the loop and stop at the first tile off screen.
     */
    private int findBestTile()
    {
        int i1 = (positions[currentPlayer] + 49) % 50;
        int k = 0;
        int l = -1;
        while(isTileVisible(i1)) 
        {
            if(tiles[i1] != 0 && tileOwner(i1) != currentPlayer && tileValue(i1) > k)
            {
                l = i1;
                k = tileValue(i1);
            }
            --i1;
            if(i1 < 0)
                i1 = 49;
        }
        int j = positions[currentPlayer] + 1;
        while(isTileVisible(j)) 
        {
            if(tiles[j] != 0 && tileOwner(j) != currentPlayer && tileValue(j) > k)
            {
                l = j;
                k = tileValue(j);
            }
            j++;
            if(j > 49)
                j = 0;
        }
        return l;
    }

    /**
     * Returns the current tile if it has a cost. Otherwise it searches outward up to 24 tiles,
     * checking the one behind before the one ahead, for a visible tile with a cost. From tile 5
     * (cost 0) the first check hits tile 4 (cost 120).
     */
    private int findNearestSelectable()
    {
        int i = positions[currentPlayer];
        if(tileCost(i) != 0)
            return i;
        for(int j = 1; j < 25; j++)
        {
            int k = i - j;
            if(k < 0)
                k += 50;
            int l = i + j;
            if(l > 49)
                l -= 50;
            if(tileCost(k) != 0 && isTileVisible(k))
                return k;
            if(tileCost(l) != 0 && isTileVisible(l))
                return l;
        }

        return -1;
    }

    /**
     * True only for a tile with no owner that is not on the fixed list of non-property tiles.
     */
    private boolean isEmptyTile(int i)
    {
        if(i == 2 || i == 6 || i == 11 || i == 16 || i == 20 || i == 25 || i == 28 || i == 32 || i == 37 || i == 42 || i == 45 || i == 49)
            return false;
        if(tiles[i] != 0)
            return false;
        else
            return true;
    }

    /**
     * Gives the current tile to the current seat at its present level: it divides by ten down to
     * one digit, then multiplies by 10^seat. Tile 30 bought by seat 2 becomes 3 and then 300.
     */
    private void buyCurrentTile()
    {
        for(; tiles[positions[currentPlayer]] > 9; tiles[positions[currentPlayer]] /= 10);
        switch(currentPlayer)
        {
        case 2:
            tiles[positions[currentPlayer]] *= 10;
            // fall through

        case 1:
            tiles[positions[currentPlayer]] *= 10;
            break;
        }
        kmrichman.showTip("这块地现在是你的了.");
    }

    void discardCard(int i)
    {
        removeCard(currentPlayer, i);
    }

    /**
     * Returns false when the card is absent. Otherwise it clears the first matching slot and, in
     * one left-to-right pass, moves that gap to the end. Removing 2 from [2,3,5,E,E] gives
     * [E,3,5,E,E], then [3,E,5,...], then [3,5,E,E,E].
     */
    private boolean removeCard(int i, int j)
    {
        boolean isExist = false;
        for(int k = 0; k < cards[i].length; k++)
            if(cards[i][k] == j)
                isExist = true;

        if(!isExist)
            return false;
        for(int l = 0; l < 5; l++)
            if(cards[i][l] == j)
            {
                cards[i][l] = 16;
                l = 5;
            }

        // Each swap carries the empty marker one slot right, so the gap ends after the remaining
        // cards.
        for(int i1 = 0; i1 < 4; i1++)
            if(cards[i][i1] == 16)
            {
                cards[i][i1] = cards[i][i1 + 1];
                cards[i][i1 + 1] = 16;
            }

        return true;
    }

    /**
     * Returns -1 when both other seats have an empty first slot, meaning empty hands. Otherwise it
     * picks random other seats and slots 0..4 until it finds a card, removes it from that seat and
     * returns it.
     */
    private int takeRandomCard()
    {
        if(currentPlayer == 0 && cards[1][0] == 16 && cards[2][0] == 16 || currentPlayer == 1 && cards[0][0] == 16 && cards[2][0] == 16 || currentPlayer == 2 && cards[0][0] == 16 && cards[1][0] == 16)
            return -1;
        int cardValue = 16;
        int playerToTakeCard = 0;
        for(; cardValue == 16; cardValue = cards[playerToTakeCard][randomInt(4)])
            playerToTakeCard = randomOtherPlayer(2, currentPlayer);

        removeCard(playerToTakeCard, cardValue);
        return cardValue;
    }

    /**
     * Fits newCards into the current hand. If there are too few empty slots, the oldest cards are
     * dropped from the front: [1,2,3,4,E] with three new cards has a shortfall of 2, shifts to
     * [3,4,E,E,E] and ends as [3,4,a,b,c]. At most five cards fit.
     */
    public void setCards(byte[] newCards)
    {
        int numEmptySlots = 0;
        for(int k = 0; k < cards[currentPlayer].length; k++)
            if(cards[currentPlayer][k] == 16)
                numEmptySlots++;

        if(numEmptySlots < newCards.length)
        {
            int l = newCards.length - numEmptySlots;
            for(int j1 = 0; j1 < cards[currentPlayer].length; j1++)
                cards[currentPlayer][j1] = j1 + l < cards[currentPlayer].length ? cards[currentPlayer][j1 + l] : 16;

        }
        int insertIndex;
        for(insertIndex = 0; insertIndex < cards[currentPlayer].length; insertIndex++)
            if(cards[currentPlayer][insertIndex] == 16)
                break;

        for(int k1 = 0; k1 < newCards.length; k1++)
            cards[currentPlayer][insertIndex + k1] = newCards[k1];

    }

    /**
     * Card id 10 is replaced by a random id 0..9 before it is stored. The card goes into the first
     * empty slot, or onto the end of a full hand, pushing the oldest out.
     */
    private void addCard(int k)
    {
        if(k == 10)
            k = randomInt(9);
        int idx = 0;
        for(idx = 0; idx < 5; idx++)
            if(cards[currentPlayer][idx] == 16)
            {
                cards[currentPlayer][idx] = k;
                kmrichman.showNewCard(k);
                return;
            }

        pushCard(k);
    }

    /**
     * Shifts the full hand left, drops slot 0 and puts k in slot 4.
     */
    private void pushCard(int k)
    {
        for(int j = 0; j < 4; j++)
            cards[currentPlayer][j] = cards[currentPlayer][j + 1];

        cards[currentPlayer][4] = k;
        kmrichman.showNewCard(k);
    }

    /**
     * Returns a value from 0 to c inclusive, even for negative nextInt values. With c = 2 and
     * nextInt = -7: -7 % 3 = -1, plus 3 gives 2, and 2 % 3 = 2.
     */
    private int randomInt(int c)
    {
        return (rand.nextInt() % (c + 1) + (c + 1)) % (c + 1);
    }

    /**
     * Draws from 0..j until the result differs from k.
     */
    private int randomOtherPlayer(int j, int k)
    {
        int l;
        for(l = randomInt(j); l == k; l = randomInt(j));
        return l;
    }

    /**
     * Draws a tile from 0..47 and redraws, by recursion, while it lands on one of the listed
     * non-property tiles.
     */
    private int randomSafeTile()
    {
        int i = randomInt(47);
        if(i == 2 || i == 5 || i == 6 || i == 10 || i == 11 || i == 14 || i == 15 || i == 16 || i == 20 || i == 25 || i == 27 || i == 28 || i == 32 || i == 36 || i == 37 || i == 41 || i == 42 || i == 45)
            i = randomSafeTile();
        return i;
    }

    /**
     * Maps a tile index to a band 0..9 by thresholds 2, 5, 10, 14, 20, 25, 32, 36 and 41; tile 30
     * falls in band 6.
     */
    private int tileZone(int i)
    {
        if(i >= 2)
        {
            if(i >= 5)
            {
                if(i >= 10)
                {
                    if(i >= 14)
                    {
                        if(i >= 20)
                        {
                            if(i >= 25)
                            {
                                if(i >= 32)
                                {
                                    if(i >= 36)
                                        return i < 41 ? 8 : 9;
                                    else
                                        return 7;
                                } else
                                {
                                    return 6;
                                }
                            } else
                            {
                                return 5;
                            }
                        } else
                        {
                            return 4;
                        }
                    } else
                    {
                        return 3;
                    }
                } else
                {
                    return 2;
                }
            } else
            {
                return 1;
            }
        } else
        {
            return 0;
        }
    }

    /**
     * Finds the block of property tiles that contains tile i and applies effect j to all of it;
     * tiles between blocks are left alone.
     */
    private void applyEffectToGroup(int i, int j)
    {
        if(i >= 0 && i <= 1)
            applyEffectRange(0, 1, j);
        else
        if(i >= 3 && i <= 4)
            applyEffectRange(3, 4, j);
        else
        if(i >= 7 && i <= 9)
            applyEffectRange(7, 9, j);
        else
        if(i >= 12 && i <= 13)
            applyEffectRange(12, 13, j);
        else
        if(i >= 17 && i <= 19)
            applyEffectRange(17, 19, j);
        else
        if(i >= 21 && i <= 24)
            applyEffectRange(21, 24, j);
        else
        if(i >= 26 && i <= 31)
            applyEffectRange(26, 31, j);
        else
        if(i >= 33 && i <= 35)
            applyEffectRange(33, 35, j);
        else
        if(i >= 38 && i <= 40)
            applyEffectRange(38, 40, j);
        else
        if(i >= 43 && i <= 47)
            applyEffectRange(43, 47, j);
    }

    /**
     * Effect 11 raises every owned tile in the range one level, capped at 4; effect 15 clears
     * ownership; any other value reduces owned tiles to level 1.
     */
    private void applyEffectRange(int i, int j, int k)
    {
        switch(k)
        {
        case 11:
            for(int l = i; l < j + 1; l++)
            {
                if(tiles[l] >= 100)
                    tiles[l] += 100;
                else
                if(tiles[l] >= 10)
                    tiles[l] += 10;
                else
                if(tiles[l] > 0)
                    tiles[l]++;
                // Needed after the increment so that a tile at level 4 comes back from 5 to 4.
                upgradeTile(l);
            }

            break;

        case 15:
            for(int i1 = i; i1 < j + 1; i1++)
                tiles[i1] = 0;

            break;

        default:
            reduceTileRange(i, j);
            break;
        }
    }

    /**
     * Drops each owned tile in the range to level 1 for its owner: the block 30, 4, 0, 200 becomes
     * 10, 1, 0, 100.
     */
    private void reduceTileRange(int i, int j)
    {
        for(int k = i; k < j + 1; k++)
            if(tiles[k] != 0)
                if(tiles[k] >= 10)
                {
                    if(tiles[k] >= 100)
                        tiles[k] = 100;
                    else
                        tiles[k] = 10;
                } else
                {
                    tiles[k] = 1;
                }

    }

    /**
     * Caps building level at 4 for each of the three owner digits.
     */
    private void upgradeTile(int i)
    {
        if(tiles[i] == 5)
            tiles[i] = 4;
        else
        if(tiles[i] == 50)
            tiles[i] = 40;
        else
        if(tiles[i] == 500)
            tiles[i] = 400;
    }

    /**
     * Adds up a weighted value over all tiles the current seat owns. Evaluated left to right, a
     * tile costing 100 counts 100 at level 1, 40 at level 2, 120 at level 3 and 1000 at level 4.
     */
    private int computeRent()
    {
        int i = 0;
        int j = 1;
        for(int k = 0; k < currentPlayer; k++)
            j *= 10;

        for(int l = 0; l < tiles.length; l++)
            if(tiles[l] == 1 * j)
                i += tileCost(l);
            else
            if(tiles[l] == 2 * j)
                i += tileCost(l) * 8 * 5 / 100;
            else
            if(tiles[l] == 3 * j)
                i += tileCost(l) * 8 * 15 / 100;
            else
            if(tiles[l] == 4 * j)
                i += tileCost(l) * 8 * 125 / 100;

        return i;
    }

    /**
     * An empty tile also counts as the current seat's; the owner seat is read from the value's
     * size (under 10, under 100, or 100 and above).
     */
    private boolean isOwnedByCurrent()
    {
        if(tiles[positions[currentPlayer]] == 0)
            return true;
        int i = 0;
        if(tiles[positions[currentPlayer]] >= 10)
            if(tiles[positions[currentPlayer]] >= 100)
                i = 2;
            else
                i = 1;
        return currentPlayer == i;
    }

    /**
     * Divides by ten up to twice while the value is above 10 before passing it on; 300 becomes 3
     * and 0 stays 0. The third argument tells the dialog whether an automated seat is buying.
     */
    private void showBuyDialog()
    {
        int i = tiles[positions[currentPlayer]];
        for(int j = 0; j < 2; j++)
            if(i > 10)
                i /= 10;

        kmrichman.showPurchaseDialog(positions[currentPlayer], tileCost(positions[currentPlayer]), currentPlayer != 0, i);
    }

    /**
     * Card id 8 waives a payment; seat 0 is asked first, an automated seat uses it at once, and
     * without it the amount is paid.
     */
    public void useFreeCard(int amount)
    {
        if(hasCard(currentPlayer, 8))
        {
            if(currentPlayer == 0)
                kmrichman.askUseCard("是否使用免费卡？", 8);
            else
            {
                removeCard(currentPlayer, 8);
                kmrichman.showTip("使用免费卡！");
                message = pickPhrase(characters[currentPlayer], 2);
            }
        } else
        {
            message = pickPhrase(characters[currentPlayer], 0);
            payRent(amount);
        }
    }

    /**
     * Pays amount to the current tile's owner. A shortfall in cash comes out of deposits: funds
     * 100, deposits 500 and amount 300 give funds 0 and deposits 300. The owner always receives
     * the full amount.
     */
    public void payRent(int amount)
    {
        int target = currentTileOwner();
        funds[currentPlayer] -= amount;
        if(funds[currentPlayer] < 0)
        {
            deposits[currentPlayer] += funds[currentPlayer];
            funds[currentPlayer] = 0;
        }
        funds[target] += amount;
        // A seat pushed out of the game loses every tile it owns, so its houses vanish from the
        // board on the next paint.
        if(funds[currentPlayer] + deposits[currentPlayer] < 0)
            switch(currentPlayer)
            {
            case 0:
                for(int j2 = 0; j2 < tiles.length; j2++)
                    if(tiles[j2] < 10 && tiles[j2] > 0)
                        tiles[j2] = 0;

                break;

            case 1:
                for(int j2 = 0; j2 < tiles.length; j2++)
                    if(tiles[j2] >= 10 && tiles[j2] < 100)
                        tiles[j2] = 0;

                break;

            case 2:
                for(int j2 = 0; j2 < tiles.length; j2++)
                    if(tiles[j2] >= 100)
                        tiles[j2] = 0;

                break;
            }

        kmrichman.endTurn();
    }

    /**
     * Owner seat from the value's size; an empty tile reads as seat 0.
     */
    private int currentTileOwner()
    {
        int owner = 0;
        if(tiles[positions[currentPlayer]] < 10)
            owner = 0;
        else
        if(tiles[positions[currentPlayer]] >= 100)
            owner = 2;
        else
            owner = 1;
        return owner;
    }

    /**
     * Same as currentTileOwner but for any tile index.
     */
    private int tileOwner(int i)
    {
        int owner = 0;
        if(tiles[i] < 10)
            owner = 0;
        else
        if(tiles[i] >= 100)
            owner = 2;
        else
            owner = 1;
        return owner;
    }

    /**
     * Purchase price of a property tile. Special tiles and any index not listed return 0, and
     * callers use 0 to mean the tile cannot be bought or targeted.
     */
    private int tileCost(int tilePosition)
    {
        int cost = 0;
        switch(tilePosition)
        {
        case 29:
        case 34:
        case 12:
            cost = 90;
            break;

        case 0:
            cost = 82;
            break;

        case 1:
        case 13:
            cost = 80;
            break;

        case 24:
        case 30:
        case 17:
        case 46:
        case 47:
        case 23:
            cost = 110;
            break;

        case 8:
        case 3:
            cost = 100;
            break;

        case 18:
            cost = 130;
            break;

        case 22:
        case 40:
            cost = 140;
            break;

        case 7:
        case 9:
        case 4:
        case 31:
        case 38:
        case 44:
            cost = 120;
            break;

        case 19:
            cost = 95;
            break;

        case 39:
            cost = 125;
            break;

        case 43:
        case 21:
            cost = 150;
            break;

        case 2:
        case 5:
        case 6:
        case 10:
        case 11:
        case 14:
        case 15:
        case 16:
        case 20:
        case 25:
        case 27:
        case 28:
        case 32:
        case 36:
        case 37:
        case 41:
        case 42:
        case 45:
        case 48:
        case 49:
        default:
            return 0;


        case 26:
            cost = 105;
            break;

        case 33:
        case 35:
            cost = 85;
            break;
        }
        return cost;
    }

    /**
     * Rent for tile j: walks left without wrapping, then right, through neighbours owned by the
     * same seat (values from level to 4 * level) and adds their chainBonus. With no such neighbour
     * the rent is tileValue(j); otherwise chainBonus(j) is added. Seat 0 owning tile 3 at level 1
     * and tile 4 at level 2: landing on 4 gives 100 + 300 = 400 instead of 240.
     */
    private int computeRentFor(int j)
    {
        int rent = 0;
        int startX = j;
        // level is the owner's unit, 1, 10 or 100, so the range test excludes tiles of other
        // owners.
        int level = tiles[j] >= 10 ? tiles[j] >= 100 ? 100 : 10 : 1;
        if(startX != 0)
            do
            {
                if(tiles[startX - 1] == 0 || tiles[startX - 1] < level || tiles[startX - 1] > level * 4)
                    break;
                rent += chainBonus(tiles[startX - 1], startX - 1);
            } while(--startX != 0);
        int endX = j;
        while(tiles[endX + 1] != 0 && tiles[endX + 1] >= level && tiles[endX + 1] <= level * 4) 
        {
            rent += chainBonus(tiles[endX + 1], endX + 1);
            endX++;
            if(endX == 49)
                break;
        }
        if(rent == 0)
        {
            rent = tileValue(j);
        } else
        {
            rent += chainBonus(tiles[j], j);
        }
        return rent;
    }

    /**
     * Bonus one chained tile adds: its list cost at level 1, or 300, 400 or 500 at levels 2 to 4;
     * an empty tile adds 0.
     */
    private int chainBonus(int j, int k)
    {
        int l = 0;
        switch(j)
        {
        case 1:
        case 10:
        case 100:
            l += tileCost(k);
            break;

        case 2:
        case 20:
        case 200:
            l += 300;
            break;

        case 3:
        case 30:
        case 300:
            l += 400;
            break;

        case 4:
        case 40:
        case 400:
            l += 500;
            break;
        }
        return l;
    }

    /**
     * Value of tile j at its level: cost * 4 / 5, cost * 2, cost * 14 / 5 or cost * 4, so a 120
     * tile is worth 96, 240, 336 or 480; an empty tile is worth 0.
     */
    private int tileValue(int j)
    {
        int l = 0;
        switch(tiles[j])
        {
            case 1:
            case 10:
            case 100:
                l = (tileCost(j) * 4) / 5;
                break;

            case 2:
            case 20:
            case 200:
                l = tileCost(j) * 2;
                break;

            case 3:
            case 30:
            case 300:
                l = (tileCost(j) * 14) / 5;
                break;

            case 4:
            case 40:
            case 400:
                l = tileCost(j) * 4;
                break;
        }
        return l;
    }

    /**
     * Counts tiles whose value is exactly i, meaning one owner at one level.
     */
    private int countTilesWith(int i)
    {
        int j = 0;
        for(int k = 0; k < tiles.length; k++)
            if(tiles[k] == i)
                j++;

        return j;
    }

    /**
     * X pixel of a tile's top-left corner in the 256x160 map, stepping 16 pixels per tile along
     * each side of the loop; tile 22 sits at 160 + 16 = 176.
     */
    private int mapX(int tilePosition)
    {
        int x = 0;
        if(tilePosition >= 2)
        {
            if(tilePosition >= 5)
            {
                if(tilePosition >= 10)
                {
                    if(tilePosition >= 14)
                    {
                        if(tilePosition >= 20)
                        {
                            if(tilePosition >= 25)
                            {
                                if(tilePosition >= 32)
                                {
                                    if(tilePosition >= 45)
                                    {
                                        if(tilePosition >= 48)
                                            x = -200;
                                        else
                                            x = 0;
                                    } else
                                    {
                                        x = 208 - 16 * (tilePosition - 33);
                                    }
                                } else
                                {
                                    x = 240;
                                }
                            } else
                            {
                                x = 160 + 16 * (tilePosition - 21);
                            }
                        } else
                        {
                            x = 128;
                        }
                    } else
                    {
                        x = 96 + 16 * (tilePosition - 12);
                    }
                } else
                {
                    x = 64;
                }
            } else
            {
                x = 32 + 16 * (tilePosition - 3);
            }
        } else
        {
            x = 0;
        }
        return x;
    }

    /**
     * Y pixel of a tile's top-left corner in the map; tile 0 is at 96 and tile 22 at 144.
     */
    private int mapY(int tilePosition)
    {
        int y = 0;
        if(tilePosition >= 2)
        {
            if(tilePosition >= 5)
            {
                if(tilePosition >= 10)
                {
                    if(tilePosition >= 14)
                    {
                        if(tilePosition >= 20)
                        {
                            if(tilePosition >= 25)
                            {
                                if(tilePosition >= 32)
                                {
                                    if(tilePosition >= 45)
                                    {
                                        if(tilePosition >= 48)
                                            y = 0;
                                        else
                                            y = 32 + 16 * (tilePosition - 46);
                                    } else
                                    {
                                        y = 0;
                                    }
                                } else
                                {
                                    y = 112 - 16 * (tilePosition - 26);
                                }
                            } else
                            {
                                y = 144;
                            }
                        } else
                        {
                            y = 80 + 16 * (tilePosition - 17);
                        }
                    } else
                    {
                        y = 64;
                    }
                } else
                {
                    y = 112 - 16 * (tilePosition - 7);
                }
            } else
            {
                y = 144;
            }
        } else
        {
            y = 96 + 16 * tilePosition;
        }
        return y;
    }

    /**
     * X of the piece track for tile j, where player sprites are drawn; tiles above 44 or below 3
     * use 16. Tile 22 gives 176.
     */
    private int cellX(int j)
    {
        int k1 = 0;
        if(j > 44 || j < 3)
            return 16;
        if(j >= 3)
        {
            if(j >= 7)
            {
                if(j >= 12)
                {
                    if(j >= 16)
                    {
                        if(j >= 21)
                        {
                            if(j >= 25)
                            {
                                if(j >= 33)
                                {
                                    if(j >= 45)
                                        k1 = 0;
                                    else
                                        k1 = 208 - 16 * (j - 33);
                                } else
                                {
                                    k1 = 224;
                                }
                            } else
                            {
                                k1 = 160 + 16 * (j - 21);
                            }
                        } else
                        {
                            k1 = 144;
                        }
                    } else
                    {
                        k1 = 96 + 16 * (j - 12);
                    }
                } else
                {
                    k1 = 80;
                }
            } else
            {
                k1 = 32 + 16 * (j - 3);
            }
        } else
        {
            k1 = 16;
        }
        return k1;
    }

    /**
     * Y of the piece track for tile j; tile 0 gives 96 and tile 22 gives 128.
     */
    private int cellY(int j)
    {
        int l1 = 0;
        if(j >= 3)
        {
            if(j >= 7)
            {
                if(j >= 11)
                {
                    if(j >= 16)
                    {
                        if(j >= 20)
                        {
                            if(j >= 26)
                            {
                                if(j >= 32)
                                {
                                    if(j >= 46)
                                    {
                                        if(j >= 50)
                                            l1 = 0;
                                        else
                                            l1 = 32 + 16 * (j - 46);
                                    } else
                                    {
                                        l1 = 16;
                                    }
                                } else
                                {
                                    l1 = 112 - 16 * (j - 26);
                                }
                            } else
                            {
                                l1 = 128;
                            }
                        } else
                        {
                            l1 = 64 + 16 * (j - 16);
                        }
                    } else
                    {
                        l1 = 48;
                    }
                } else
                {
                    l1 = 112 - 16 * (j - 7);
                }
            } else
            {
                l1 = 128;
            }
        } else
        {
            l1 = 96 + 16 * j;
        }
        return l1;
    }

    /**
     * Puts every seat on tile 49 with 2000 funds and 2000 deposits, no jail or sleep and an empty
     * hand, and restarts the round count on seat 0. Tiles, points and characters are left as they
     * are.
     */
    public void resetGame()
    {
        for(int i = 0; i < 3; i++)
        {
            positions[i] = 49;
            funds[i] = 2000;
            deposits[i] = 2000;
            jailCounts[i] = 0;
            sleepCounts[i] = 0;
        }

        menuChoice = 0;
        for(int k = 0; k < 3; k++)
        {
            for(int l = 0; l < 5; l++)
                cards[k][l] = 16;

        }

        gameState = 0;
        gameTime = 0;
        currentPlayer = 0;
        playedAll = false;
    }

    /**
     * Argument 1 shows the win screen and reports the character and round count; any other value
     * shows the loss screen.
     */
    private void showEndScreen(int in)
    {
        if(in == 1)
        {
            gameState = 2;
            repaint();
            serviceRepaints();
            kmrichman.showVictory(characters[0], gameTime);
        } else
        {
            gameState = 3;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Keeps a single record: the first save adds it, later saves overwrite record id 1, which is
     * the first id a record store hands out. Failures are ignored.
     */
    public void saveGame()
    {
        try
        {
            RecordStore rms = RecordStore.openRecordStore("", true);
            byte abyte0[] = serializeState();
            if(rms.getNumRecords() < 1)
                rms.addRecord(abyte0, 0, abyte0.length);
            else
                rms.setRecord(1, abyte0, 0, abyte0.length);
            rms.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    /**
     * Opening without creation throws when no save exists, and that returns false. After a
     * restore, advanceTurn(true) resumes play at seat 0.
     */
    public boolean loadGame()
    {
        try
        {
            RecordStore rms = RecordStore.openRecordStore("", false);
            if(rms == null)
                return false;
            byte abyte0[] = rms.getRecord(1);
            rms.closeRecordStore();
            restoreState(abyte0);
        }
        catch(Exception _ex)
        {
            return false;
        }
        advanceTurn(true);
        return true;
    }

    /**
     * Writes six ints per seat, 15 card ints, 50 tile shorts, the round count and two settings
     * flags: 72 + 60 + 100 + 4 + 2 = 238 bytes. restoreState must read in exactly this order;
     * sleep counts are not stored.
     */
    public byte[] serializeState()
    {
        byte[] data = null;
        try
        {
            ByteArrayOutputStream serialOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(serialOut);
            for(int j = 0; j < 3; j++)
            {
                out.writeInt(positions[j]);
                out.writeInt(funds[j]);
                out.writeInt(deposits[j]);
                out.writeInt(characters[j]);
                out.writeInt(jailCounts[j]);
                out.writeInt(points[j]);
            }

            for(int k = 0; k < 3; k++)
            {
                for(int k1 = 0; k1 < 5; k1++)
                    out.writeInt(cards[k][k1]);

            }

            for(int l = 0; l < tiles.length; l++)
                out.writeShort(tiles[l]);

            out.writeInt(gameTime);
            out.writeBoolean(kmrichman.musicOn);
            out.writeBoolean(kmrichman.backlightOn);
            data = serialOut.toByteArray();
            serialOut.close();
            out.close();
        }
        catch(Exception _ex) { }
        return data;
    }

    /**
     * Reads fields in the order serializeState wrote them; the two settings flags are read only to
     * move past them. A read error is dropped, leaving what was read so far.
     */
    public void restoreState(byte[] data)
    {
        try
        {
            ByteArrayInputStream serialIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(serialIn);
            for(int j = 0; j < 3; j++)
            {
                positions[j] = in.readInt();
                funds[j] = in.readInt();
                deposits[j] = in.readInt();
                characters[j] = in.readInt();
                jailCounts[j] = in.readInt();
                points[j] = in.readInt();
            }

            for(int k = 0; k < 3; k++)
            {
                for(int k1 = 0; k1 < 5; k1++)
                    cards[k][k1] = in.readInt();

            }

            for(int l = 0; l < tiles.length; l++)
                tiles[l] = in.readShort();

            gameTime = in.readInt();
            in.readBoolean();
            in.readBoolean();
            serialIn.close();
            in.close();
        }
        catch(Exception _ex) { }
    }

    /**
     * Charges the current seat for the next level of its tile, then adds one level unit for that
     * seat. Unowned costs the full price, and levels 1 to 3 cost 2/5, 14/25 and 4/5 of it; seat 1
     * at 20 on a 100 tile pays 56 and goes to 30.
     */
    public void developTile()
    {
        switch(tiles[positions[currentPlayer]])
        {
        case 0:
            funds[currentPlayer] -= tileCost(positions[currentPlayer]);
            break;

        case 1:
        case 10:
        case 100:
            funds[currentPlayer] -= (tileCost(positions[currentPlayer]) * 2) / 5;
            break;

        case 2:
        case 20:
        case 200:
            funds[currentPlayer] -= (tileCost(positions[currentPlayer]) * 14) / 25;
            break;

        case 3:
        case 30:
        case 300:
            funds[currentPlayer] -= (tileCost(positions[currentPlayer]) * 4) / 5;
            break;
        }
        tiles[positions[currentPlayer]] += currentPlayer != 0 ? currentPlayer != 1 ? 100 : 10 : 1;
        upgradeTile(positions[currentPlayer]);
        short tileValue = tiles[positions[currentPlayer]];
        // A speech line appears for upgrades, not for a first purchase.
        if(tileValue != 1 && tileValue != 10 && tileValue != 100)
            message = pickPhrase(characters[currentPlayer], 1);
    }

    /**
     * An automated seat with cards plays the first one chooseAction picks, after highlighting the
     * cards entry for a second. Otherwise it rolls the dice.
     */
    void startAiTurn()
    {
        int action = -1;
        if(cards[currentPlayer][0] != 16)
            action = chooseAction();
        if(cards[currentPlayer][0] != 16 && action != -1)
        {
            menuChoice = 1;
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception _ex) { }
            kmrichman.playCard(cards[currentPlayer], action);
        } else
        {
            kmrichman.rollDice();
            playedAll = true;
        }
    }

    /**
     * Fills empty slots of the current seat's hand with random cards while points last. It stops
     * at the first card it cannot afford, even if a cheaper one would fit.
     */
    void drawCards()
    {
        int k = -1;
        for(int l = 0; k == -1 && l < cards[currentPlayer].length; l++)
            if(cards[currentPlayer][l] == 16)
                k = l;

        while(points[currentPlayer] > 0 && k != -1) 
        {
            int card = randomInt(kmrichman.cardNames.length - 1);
            if(points[currentPlayer] < kmrichman.cardPrices[card])
                break;
            cards[currentPlayer][k] = card;
            points[currentPlayer] -= kmrichman.cardPrices[card];
            k = -1;
            for(int i = 0; k == -1 && i < cards[currentPlayer].length; i++)
                if(cards[currentPlayer][i] == 16)
                    k = i;

        }
    }

    /**
     * Returns the slot of the first card worth playing now, or -1 if there is none; for
     * tile-target cards it also sets selection to the target.
     */
    private int chooseAction()
    {
        int numCards = 0;
        byte[] levels = {1, 10, 100};
        for(int m = 0; m < 5; m++)
            if(cards[currentPlayer][m] != 16)
                numCards++;

        for(int i = 0; i < numCards; i++)
        {
            switch(cards[currentPlayer][i])
            {
            case 0:
                // The steal card is chosen unless both other seats have empty hands.
                if(currentPlayer != 0 || cards[1][0] != 16 || cards[2][0] != 16)
                {
                    if(currentPlayer == 1 && cards[0][0] == 16 && cards[2][0] == 16)
                        break;
                    if(currentPlayer != 2 || cards[0][0] != 16 || cards[1][0] != 16)
                        return i;
                }
                break;

            case 1:
                byte[] others = getOtherActivePlayers();
                int total = 0;
                for(int l = 0; l < others.length; l++)
                    total += funds[others[l]];

                // Plays the cash-sharing card only if the even share exceeds current funds by more
                // than 800: funds 200 against 2000 and 1400 give (3400 + 200) / 3 = 1200, a gain
                // of 1000.
                int share = (total + funds[currentPlayer]) / (others.length + 1);
                if(share - funds[currentPlayer] > 800)
                    return i;
                break;

            case 2:
                if(!isOwnedByCurrent() && funds[currentPlayer] >= tileCost(positions[currentPlayer]))
                    return i;
                break;

            case 3:
                return i;

            case 5:
            case 10:
                int j = findBestTile();
                if(j != -1)
                {
                    int tileOwner = tileOwner(j);
                    // Targets the best visible rival tile only when it is above level 1 for its
                    // owner.
                    if(tiles[j] > levels[tileOwner])
                    {
                        selection = j;
                        return i;
                    }
                }
                break;

            // Finds the block holding the current tile and plays when the seat owns more than half
            // of it and the tile is owned. For block 21..24, (24 - 21) / 2 = 1, so at least two
            // tiles must be counted.
            case 6:
                int in1 = 0;
                int in2 = 0;
                int l1 = positions[currentPlayer];
                if(l1 >= 0 && l1 <= 1)
                {
                    in1 = 0;
                    in2 = 1;
                } else
                if(l1 >= 3 && l1 <= 4)
                {
                    in1 = 3;
                    in2 = 4;
                } else
                if(l1 >= 7 && l1 <= 9)
                {
                    in1 = 7;
                    in2 = 9;
                } else
                if(l1 >= 12 && l1 <= 13)
                {
                    in1 = 12;
                    in2 = 13;
                } else
                if(l1 >= 17 && l1 <= 19)
                {
                    in1 = 17;
                    in2 = 19;
                } else
                if(l1 >= 21 && l1 <= 24)
                {
                    in1 = 21;
                    in2 = 24;
                } else
                if(l1 >= 26 && l1 <= 31)
                {
                    in1 = 26;
                    in2 = 31;
                } else
                if(l1 >= 33 && l1 <= 35)
                {
                    in1 = 33;
                    in2 = 35;
                } else
                if(l1 >= 38 && l1 <= 40)
                {
                    in1 = 38;
                    in2 = 40;
                } else
                if(l1 >= 43 && l1 <= 47)
                {
                    in1 = 43;
                    in2 = 47;
                }
                int owned = 0;
                for(int tile = in1; tile <= in2; tile++)
                    if(tileOwner(tile) == currentPlayer)
                        owned++;

                if(owned > (in2 - in1) / 2 && tiles[l1] != 0) {
                    selection = positions[currentPlayer];
                    return i;
                }
                break;

            case 9:
                // Swaps only from a tile the seat owns, and only for a visible rival tile of
                // higher value.
                if(tileOwner(positions[currentPlayer]) != currentPlayer)
                    break;
                j = findBestTile();
                if(j != -1 && tileValue(j) > tileValue(positions[currentPlayer]))
                {
                    selection = j;
                    return i;
                }
                break;

            case 7:
                if(tileOwner(positions[currentPlayer]) == currentPlayer)
                    return i;
                break;

            case 4:
            case 8:
            default:
                break;
            }
        }

        return -1;
    }

    /**
     * Applies target mode i to the selected tile and returns false when it does not apply. Mode 3
     * lowers one level, 2 reduces the selected tile's block to level 1, 0 swaps owners with the
     * current tile and 1 reduces the selected tile to level 1. Any other mode changes nothing and
     * returns true.
     */
    private boolean applyTileAction(int i)
    {
        byte[] levels = {1, 10, 100};
        int j = 0;
        short val = tiles[selection];
        switch(i)
        {
        case 3:
            if(val == 0 || val == 1 || val == 10 || val == 100)
                return false;
            // The step matches the owner's digit: 30 becomes 20 and 300 becomes 200.
            j = 1;
            if(val > 10)
                j = 10;
            if(val > 100)
                j = 100;
            tiles[selection] -= j;
            break;

        case 2:
            if(val == 0)
                return false;
            applyEffectToGroup(selection, 1);
            break;

        case 0:
            if(val == 0 || tileOwner(selection) == currentPlayer)
                return false;
            // shift is the digit distance between the two owners. Seat 0 on its tile 3 against a
            // selected 200 of seat 2 gives shift -2, so the current tile becomes 300 and the
            // selected one 2.
            int shift = currentPlayer - tileOwner(selection);
            if(shift > 0)
            {
                tiles[positions[currentPlayer]] /= levels[shift];
                tiles[selection] *= levels[shift];
            } else
            {
                tiles[positions[currentPlayer]] *= levels[-shift];
                tiles[selection] /= levels[-shift];
            }
            break;

        case 1:
            if(val == 0 || val == 1 || val == 10 || val == 100)
                return false;
            reduceTileRange(selection, selection);
            break;
        }
        return true;
    }

    /**
     * Picks a random phrase id from the set for mood 0..3, or id 25 for mood 4, and looks up the
     * text for the character; any other mood leaves the result null.
     */
    private String pickPhrase(int character, int mood)
    {
        String phrase = null;
        if(mood == 0)
        {
            char[] values = {7, 8, 9, 10};
            phrase = DelayedTask.getPhrase(character, values[randomInt(values.length - 1)]);
        } else
        if(mood == 1)
        {
            byte[] values = {3, 4, 15, 16, 17, 18, 19, 20};
            phrase = DelayedTask.getPhrase(character, values[randomInt(values.length - 1)]);
        } else
        if(mood == 2)
        {
            byte[] values = {21, 22};
            phrase = DelayedTask.getPhrase(character, values[randomInt(values.length - 1)]);
        } else
        if(mood == 3)
        {
            byte[] values = {5, 6};
            phrase = DelayedTask.getPhrase(character, values[randomInt(values.length - 1)]);
        } else
        if(mood == 4)
        {
            phrase = DelayedTask.getPhrase(character, 25);
        }
        return phrase;
    }

    /**
     * Reads exactly 278 bytes of the music resource into a local buffer; a shorter or missing
     * resource is ignored.
     */
    private void loadMusic()
    {
        try
        {
            String s = "/res/music/music1.mu";
            byte[] data = new byte[278];
            InputStream in = getClass().getResourceAsStream(s);
            try
            {
                if(in != null)
                {
                    DataInputStream file = new DataInputStream(in);
                    file.readFully(data);
                    file.close();
                }
            }
            catch(Exception _ex) { }
        }
        catch(Exception _ex) { }
    }

    /**
     * Shows an alert titled with the given code on the app's display.
     */
    public void debug(String s)
    {
        Alert a = new Alert((new StringBuffer()).append("error code ").append(s).toString());
        Display.getDisplay(kmrichman).setCurrent(a);
    }

}
