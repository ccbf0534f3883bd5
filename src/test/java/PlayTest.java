/*
 * Drives level 1 one frame at a time through the frame, tap, press, release and untilState helpers
 * inherited from GameTestBase, and checks Game's static fields after each step. Every test first
 * calls start, which resets mode, money and lives and loads the level, because the static state
 * left by the test before would otherwise carry over. Seeding Game.random in start makes the
 * challenge offer repeatable. The class boots to the menu once, before any test.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play, level clear and results, losing a life and game over, pause. */
public class PlayTest extends GameTestBase {
    @BeforeClass
    public static void toMenu() {
        bootToMenu();
    }

    /**
     * Level 1 loaded as state 13 does, intro panel passed, ball still on the paddle. Seed 1 rolls
     * no challenge offer; seed 0 offers challenge 2 (take no power-up).
     */
    static void start(long seed) {
        // A fixed seed makes the challenge offer repeatable, so seed 1 and seed 0 always take the
        // two paths named above.
        Game.random = new java.util.Random(seed);
        Game.challengeMode = false;
        // StageTest shows a stage pick can leave customTable set, so it is cleared before
        // loadLevel reads the level.
        Level.customTable = false;
        Game.lives = 3;
        Game.money = 5000;
        cMIDlet.game.loadLevel(1);
        // Play state 5 is set directly instead of going through state 13's steps.
        Game.gameState = 5;
        frame();
        // At most three fire taps leave the intro panel; the bound stops a stuck panel from
        // looping, and the assert below reports it.
        for (int i = 0; i < 3 && Game.introStep == 0; i++) {
            tap(-5);
        }
        assertEquals(1, Game.introStep);
        assertSame(Game.balls[0], Game.paddle.heldBall);
    }

    @Test
    public void fireLaunchesPaddleStopsAtWallBricksBreakCatchActs() {
        start(1);
        Ball ball = Game.balls[0];
        // Fire with the ball held releases it moving up.
        tap(-5);
        assertNull(Game.paddle.heldBall);
        assertTrue(ball.velY < 0);
        // Holding -4 for 12 frames pushes the paddle into the side; its right edge must rest at
        // 30464 and not go past it.
        press(-4);
        frames(12);
        release(-4);
        assertEquals(30464, Game.paddle.getRight());
        int bricks = Level.bricksLeft;
        // At most 40 frames wait for the launched ball to break a brick, so a miss fails the
        // assert instead of hanging.
        for (int i = 0; i < 40 && Level.bricksLeft == bricks; i++) {
            frame();
        }
        assertTrue(Level.bricksLeft < bricks);
        // Power-up 2 appears 1024 left of and 512 above the paddle origin; one frame later it is
        // counted.
        Game.spawnPowerUp(2, Game.paddle.x - 1024, Game.paddle.y - 512);
        frame();
        assertEquals(1, Game.powerUpCount);
        ball.posX = Game.paddle.x;
        ball.velY = Math.abs(ball.velY);
        // Starting velY above paddle.y - 512 means one frame's move lands the ball exactly there;
        // with velY 900 it starts at paddle.y - 1412.
        ball.posY = Game.paddle.y - 512 - ball.velY;
        frame();
        // The ball is held rather than bounced, which shows the power-up acting.
        assertSame(ball, Game.paddle.heldBall);
        tap(-5);
        assertNull(Game.paddle.heldBall);
        assertTrue(ball.velY < 0);
        // The shown money and lives catch up with the real values on the next frame.
        Game.money += 100;
        frame();
        assertEquals(Game.money, Game.lastShownMoney);
        assertEquals(Game.lives, Game.lastShownLives);
    }

    @Test
    public void fastBallThatStepsIntoThePaddleBouncesUp() {
        start(1);
        tap(-5);
        Ball ball = Game.balls[0];
        ball.posX = 15364; // a frame seen to drop through: 1211 down per frame, above the paddle
        ball.posY = 30660;
        ball.velX = -455;
        ball.velY = 1211;
        frame();
        // The step carries the ball past the paddle top, yet it must come out moving up.
        assertTrue(ball.velY < 0);
    }

    @Test
    public void collideReflectsAndBreaksSolidStaysPassThroughGoesOn() {
        start(1);
        Level level = Game.levelScreen;
        int bricks = Level.bricksLeft;
        level.cellStates[0][2] = 3;
        // column 0, top edge inside row 2 (field origin row 2), moving up
        Ball ball = new Ball(3584, 10752, 100, -900);
        level.collide(ball);
        assertTrue(ball.velY > 0);
        // The brick cell clears and one animator is queued at once.
        assertEquals(0, level.cells[0][2]);
        assertEquals(1, Game.animatorCount);
        // The brick counts only drop when level.update runs, not inside collide.
        level.update();
        assertEquals(bricks - 1, Level.bricksLeft);
        assertEquals(bricks - 1, Level.brickCount);
        // A cell holding 31 reflects the ball and is left as it was.
        level.cells[0][2] = 31;
        ball = new Ball(3584, 10752, 100, -900);
        level.collide(ball);
        assertTrue(ball.velY > 0);
        assertEquals(31, level.cells[0][2]);
        level.cells[2][2] = 5;
        ball = new Ball(8704, 10752, 100, -900);
        // With this type the ball clears cell [2][2] and keeps moving up.
        ball.type = 2305;
        level.collide(ball);
        assertTrue(ball.velY < 0);
        assertEquals(0, level.cells[2][2]);
    }

    @Test
    public void lastBrickGoneClearsPaysAndLoadsNextLevel() {
        start(0);
        // Seed 0 offers a challenge, so it is active here.
        assertTrue(Game.challengeActive);
        for (int[] column : Game.levelScreen.cells) {
            java.util.Arrays.fill(column, 0);
        }
        Level.dirty = true;
        untilState(50, 30);
        // Money traced: 5000 becomes 7000 at state 30, 7600 after fire in state 42, then 9400
        // after -7 in state 14.
        assertEquals(7000, Game.money);
        // Moving startMillis 5000 ms back fixes the elapsed level time at 5 seconds.
        Game.startMillis = System.currentTimeMillis() - 5000;
        untilState(42, 20);
        press(-5);
        frame();
        release(-5);
        assertEquals(7600, Game.money);
        assertEquals(14, Game.gameState);
        tap(-7);
        assertEquals(9400, Game.money);
        untilState(5, 10);
        assertEquals(2, Game.currentLevel);
        assertTrue(Level.bricksLeft > 0);
    }

    @Test
    public void lostBallCostsLifeRespawnsAndGameOverRetries() {
        start(1);
        tap(-5);
        // Dropping the ball below the field; one frame moves play to state 51, with lives 3 to 2
        // and money 5000 to 4000.
        Game.balls[0].posY = 40000;
        frame();
        assertEquals(51, Game.gameState);
        assertEquals(2, Game.lives);
        assertEquals(4000, Game.money);
        untilState(5, 20);
        // The new ball may take several frames to appear, so up to 15 are run.
        for (int i = 0; i < 15 && Game.ballCount == 0; i++) {
            frame();
        }
        assertEquals(1, Game.ballCount);
        assertSame(Game.balls[0], Game.paddle.heldBall);
        assertEquals(31488, Game.paddle.y);
        Game.lives = 1;
        // On the last life the lost ball again costs 1000, so 300000 is recorded as 299000.
        Game.money = 300000;
        tap(-5);
        Game.balls[0].posY = 40000;
        untilState(8, 20);
        assertEquals(299000, Game.highScores[0]);
        // Fire in the game-over box retries level 1 with 10 lives and money 99000.
        tap(-5);
        assertEquals(5, Game.gameState);
        assertEquals(99000, Game.money);
        assertEquals(10, Game.lives);
        assertEquals(1, Game.currentLevel);
        // The box is reopened; -4 moves to the menu choice and fire leaves to the menu.
        Game.gameState = 8;
        tap(-4);
        tap(-5);
        assertEquals(20, Game.gameState);
    }

    @Test
    public void pauseTogglesResumesAndLeaves() {
        start(1);
        // -7 opens the pause menu, state 7.
        tap(-7);
        assertEquals(7, Game.gameState);
        boolean sound = Game.soundOn;
        boolean vibration = Game.vibrationOn;
        // Each down-then-fire pair toggles the next entry, so after both pairs sound and vibration
        // are inverted and the pause menu stays open.
        tap(-2);
        tap(-5);
        tap(-2);
        tap(-5);
        assertEquals(!sound, Game.soundOn);
        assertEquals(!vibration, Game.vibrationOn);
        assertEquals(7, Game.gameState);
        // Two ups and fire resume play.
        tap(-1);
        tap(-1);
        tap(-5);
        assertEquals(5, Game.gameState);
        // Reopened, one up and fire ask the yes/no question of state 40.
        tap(-7);
        tap(-1);
        tap(-5);
        assertEquals(40, Game.gameState);
        Game.gameState = 7;
        Game.menuIndex = 3;
        tap(-5);
        assertEquals(20, Game.gameState);
    }
}
