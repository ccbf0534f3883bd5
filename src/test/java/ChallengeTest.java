/*
 * Challenge stages are driven through the shared frame-by-frame harness: enter sets the challenge
 * flags, starts from state 13, waits for play state 5, answers the panel and launch taps, then
 * stops ball 0 so a test can place it by hand. Most tests set the hit counter one short of a win,
 * move the ball onto the target, expect state 50 with levelEndMode 1, then re-enter the stage to
 * check the loss path through state 29 to 8. Game state is static and carries over from test to
 * test.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Challenge mode (state 5 with challengeMode, 27, 28, 29, 45). */
public class ChallengeTest extends GameTestBase {
    @BeforeClass
    public static void toMenu() {
        bootToMenu();
    }

    /** Sets up stage s through state 13 and launches the ball. */
    static Ball enter(int stage, boolean run) {
        Game.challengeMode = true;
        Game.challengeRun = run;
        // Stages from 5 up are flagged as selected, and only they get the extra tap for the boss
        // panel.
        Game.challengeSelected = stage > 4;
        Game.currentStage = stage;
        Game.menuIndex = 0;
        Game.gameState = 13;
        untilState(5, 8);
        if (stage > 4) {
            tap(-5); // the boss panel
        } else {
            frame(); // no panel below stage 5
        }
        tap(-5);
        // With zero velocity the ball stays where a test puts it, so the next frame decides the
        // outcome.
        return stopped(Game.balls[0]);
    }

    static Ball stopped(Ball b) {
        b.velX = 0;
        b.velY = 0;
        return b;
    }

    /** Loses ball 0 and expects state 29, then 8. */
    static void loseBall(int max) {
        // A stopped ball at posY 34000 in 8.8, about 133 pixels down, is expected to count as
        // lost.
        stopped(Game.balls[0]).posY = 34000;
        untilState(29, max);
        frame();
        assertEquals(8, Game.gameState);
    }

    @Test
    public void stage0CreatureDiesAfterSixHitsAndAnyLostBallLoses() {
        Game g = cMIDlet.game;
        Ball b = enter(0, false);
        Game.bossHits = 5;
        // The walker's position is table-relative, so the table corner (2304, 3840) is added, and
        // 3584 puts the ball 14 pixels above it.
        b.posX = g.walkerX + 2304;
        b.posY = g.walkerY + 3840 - 3584;
        frame();
        assertEquals(6, Game.bossHits);
        assertEquals(3, g.walkerPhase);
        assertTrue(Arrays.asList(Game.particles).contains(Game.debris[0]));
        assertNotNull(Game.debris[4]);
        untilState(50, 12);
        assertEquals(1, Game.levelEndMode);
        assertNull(g.walkerAnim);

        enter(0, false);
        loseBall(15);
        // A lost ball ends this stage and is counted once in stageCounter.
        assertEquals(1, Game.stageCounter);
    }

    @Test
    public void stage1HeadExplodesAtSixthCatchAndItsBeamKillsThePaddle() {
        Ball b = enter(1, false);
        Game.bossHits = 5;
        // Three pixels up and left of the scene point.
        b.posX = Game.sceneX - 768;
        b.posY = Game.sceneY - 768;
        frame();
        assertEquals(2, Game.phase);
        untilState(50, 10);
        assertEquals(1, Game.levelEndMode);
        assertNull(Game.headSprite);
        assertNull(Game.debris[0]);

        b = enter(1, false);
        b.posX = Game.sceneX - 768;
        b.posY = Game.sceneY - 768;
        frame();
        // A fresh entry restarts the count, so one catch reads 1.
        assertEquals(1, Game.bossHits);
        Game.paddle.x = Game.sceneX; // under the beam
        untilState(29, 32);
        assertEquals(0, Game.ballCount);
        frame();
        assertEquals(8, Game.gameState);
    }

    @Test
    public void stage2WonAfterTwentyPushesWithNoBricksLostWhenBottomLeftFills() {
        Ball b = enter(2, false);
        Level field = Game.levelScreen;
        // Emptying the field and marking it dirty makes the next recount see no bricks left.
        for (int[] column : field.cells) {
            Arrays.fill(column, 0);
        }
        Level.dirty = true;
        Game.bossHits = 19;
        Game.rowPending = true;
        b.posY = 27000;
        frame();
        assertEquals(20, Game.bossHits);
        assertEquals(50, Game.gameState);
        assertEquals(1, Game.levelEndMode);

        b = enter(2, false);
        Game.money = 25000;
        // A breakable brick in the second-last row of column 0 lands in the bottom row when the
        // pending row is pushed, which loses the stage and costs 10000 of the 25000.
        Game.levelScreen.cells[0][Level.rows - 2] = 4;
        Game.rowPending = true;
        b.posY = 27000;
        frame();
        assertEquals(8, Game.gameState);
        assertEquals(15000, Game.money);
    }

    @Test
    public void stage3SlotMachineDiesAtSixthHitThenStoryAndCredits() {
        Ball b = enter(3, false);
        Game.bossHits = 5;
        b.posX = Game.sceneX;
        b.posY = Game.sceneY;
        untilState(50, 12);
        assertEquals(6, Game.bossHits);
        // Moving the start time back five seconds skips the timed wait before the story.
        Game.startMillis = System.currentTimeMillis() - 5000;
        untilState(27, 20);
        for (int i = 0; i < 12 && Game.gameState != 28; i++) {
            tap(-5);
        }
        assertEquals(28, Game.gameState);
        tap(-5);
        assertEquals(20, Game.gameState);
        assertFalse(Game.challengeMode);

        enter(3, false);
        loseBall(3);
    }

    @Test
    public void stage4OpponentFirstToFivePoints() {
        Ball b = enter(4, false);
        Game.bossHits = 4;
        b.posY = 4000;
        frame();
        assertEquals(5, Game.bossHits);
        frame();
        assertEquals(50, Game.gameState);
        assertEquals(1, Game.levelEndMode);

        // a lost ball respawns on the paddle; the fifth loses the stage
        enter(4, false);
        // The fourth lost ball respawns on the paddle; the fifth, after launching it, loses the
        // stage.
        Game.stageCounter = 3;
        Game.balls[0].posY = 34000;
        frame();
        assertEquals(4, Game.stageCounter);
        for (int i = 0; i < 20 && Game.ballCount == 0; i++) {
            frame();
        }
        assertSame(Game.balls[0], Game.paddle.heldBall);
        tap(-5);
        loseBall(3);
        assertEquals(5, Game.stageCounter);
    }

    @Test
    public void resultsOfLevel48LoadTheLastBossWhichIsAnnounced() {
        // Cleared flags make this a normal level 48 result; the test expects it to switch on
        // challenge mode itself.
        Game.challengeMode = Game.challengeSelected = Level.customTable = false;
        Game.lastStagePaid = true; // the last stage is paid
        Game.currentLevel = 48;
        Game.currentStage = 4;
        Game.gameState = 53;
        untilState(5, 10);
        assertTrue(Game.challengeMode);
        frames(2);
        assertEquals(33, Game.gameState);
        assertEquals(Game.strings[75], Game.dialogLines[0]);
    }

    @Test
    public void challengeRunFromTheSummaryGoesOnToStageNineThenTheEnding() {
        // Bit 8 and every set completed let stage-select cursor 3 open the summary, state 45.
        Game.unlockBits |= 8;
        Arrays.fill(Game.setCompleted, true);
        Game.gameState = 21;
        Game.stageCursor = 3;
        tap(-5);
        assertEquals(45, Game.gameState);
        tap(-5);
        untilState(5, 8);
        assertEquals(5, Game.currentStage);
        assertTrue(Game.challengeRun);
        tap(-5);
        tap(-5);
        long money = Game.money;
        Game.bossHits = 4;
        stopped(Game.balls[0]).posY = 4000;
        // Winning stage 5 from a run moves straight to stage 6, pays 10000, resets the hit count
        // and raises bossDifficulty to 1.
        frames(2);
        assertEquals(6, Game.currentStage);
        assertEquals(5, Game.gameState);
        assertEquals(money + 10000, Game.money);
        assertEquals(0, Game.bossHits);
        assertEquals(1, Game.bossDifficulty);

        enter(9, true);
        // Stage 9 pays 50000 and ends with levelEndMode 2, leading to the ending, state 54.
        Game.startMillis = System.currentTimeMillis() - 60000; // the run took a while
        money = Game.money;
        Game.bossHits = 4;
        Game.balls[0].posY = 4000;
        frames(2);
        assertEquals(money + 50000, Game.money);
        assertEquals(2, Game.levelEndMode);
        untilState(54, 4);
    }
}
