/*
 * Plays floor-1 battles through the running MIDlet, then stops the game loop and calls the
 * engine's battle methods straight from the test thread to check the rules turn by turn. The tests
 * run in name order and share one game, so each one starts where the last left the hero. fight
 * plants a monster code above the hero, rebuilds the floor's units and walks into it. foe reads
 * the engaged unit through world.objIndex. win closes a battle with endBattle and then
 * afterVictory, which returns the game to the map for the next fight.
 */
import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Battles on floor 1 as played; then, with the game loop stopped, the rules turn by turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends MidletHost {
    @Test
    public void a_aBattleIsFoughtRewardedAndTheMonsterGone() throws Exception {
        newGame();
        place(2, 2);
        // Walking up from (2, 2) into the monster at (2, 1) must enter state 1, the battle.
        // pendingEvent 2 marks the win, and the game then goes back to state 0.
        press(UP);
        assertEquals(1, GameEngine.state);
        waitUntil(() -> GameScreen.pendingEvent == 2);
        waitState(0);
        // The beaten monster's cell becomes code 1, the code an opened door also leaves. The fight
        // cost 24 of 1000 life.
        assertEquals(1, cell(0, 2, 1));
        assertEquals(976, world.player.life);
        assertEquals(1, world.player.gold);
        assertEquals(1, world.player.spirit);
    }

    @Test
    public void b_aMonsterTheHeroCannotHurtIsRefused() throws Exception {
        place(7, 2);
        // Code -5 at (7, 1) cannot be hurt at this attack, so pendingEvent 7 is raised, no battle
        // starts and the monster stays.
        press(UP);
        assertEquals(7, GameScreen.pendingEvent);
        waitState(0);
        assertEquals(-5, cell(0, 7, 1));
        // Clearing running stops the loop thread, and the sleep gives it time to see this. Every
        // later test drives the engine alone.
        GameScreen.running = false;
        Thread.sleep(200);
    }

    /** Sets a monster on floor 1 at (2, 1) and walks into it from below. */
    static void fight(int id) {
        world.maps[0].grid[1][2] = (byte)id;
        world.maps[0].buildEntities();
        world.player.col = 2;
        world.player.row = 2;
        GameScreen.heldKey = 1;
        world.onDirectionKey();
        GameScreen.heldKey = 0;
    }

    static UnitTemplate foe() {
        return world.maps[0].entities[world.objIndex];
    }

    static void win() {
        world.endBattle();
        world.afterVictory();
    }

    @Test
    public void c_turnsAlternateAndDamageIsAttackLessDefence() throws Exception {
        world.player.life = 1000;
        // Monster -2 has 70 health, attack 15 and defence 8 against the hero's 12 and 12.
        fight(-2);
        assertEquals(1, GameEngine.state);
        // The display thread paints the battle while the game thread clears its text.
        Method draw = GameScreen.class.getDeclaredMethod("drawBattle");
        Method clear = GameScreen.class.getDeclaredMethod("clearTextBuffers");
        draw.setAccessible(true);
        clear.setAccessible(true);
        draw.invoke(screen);
        Thread game = new Thread(() -> {
            try {
                clear.invoke(screen);
            } catch (Exception e) {
            }
        });
        Graphics2D awt = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB).createGraphics();
        awt.setClip(0, 0, 176, 220);
        // drawString is overridden, so nothing is drawn. The first string painted starts the
        // clearing thread and waits up to 300 ms, so the text buffers are cleared while paint is
        // still writing them. Any exception from paint fails the test.
        screen.paint(new J2SEDisplayGraphics(awt, null) {
            public void drawString(String text, int x, int y, int anchor) {
                if (game.getState() == Thread.State.NEW) {
                    game.start();
                    try {
                        game.join(300);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        // The clearing must be over before the battle turns are run.
        game.join();
        world.runBattleTurn();
        // Turns alternate: the hero's turn takes 12 - 8 = 4 health and leaves his life alone, and
        // the monster's turn takes 15 - 12 = 3 life.
        assertEquals(70 - (12 - 8), foe().health);
        assertEquals(1000, world.player.life);
        world.runBattleTurn();
        assertEquals(1000 - (15 - 12), world.player.life);
        world.player.defense = 20;
        world.runBattleTurn();
        world.runBattleTurn();
        // With defence 20 the monster's attack of 15 no longer passes it, yet its turn still takes
        // 1 life.
        assertEquals(997 - 1, world.player.life);
        world.player.defense = 12;
        win();
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void d_specialsFirstStrikePoisonNoMagic() {
        world.player.attack = 30;
        world.player.life = 1000;
        fight(-4);
        // At attack 30, one turn leaves monster -4 at full health and costs the hero 20 - 12 = 8
        // life, so the monster strikes first.
        world.runBattleTurn();
        assertEquals(1000 - (20 - 12), world.player.life);
        assertEquals(150, foe().health);
        win();
        fight(-5);
        // Monster -5 poisons on contact, before any turn is run.
        assertTrue(world.player.poisoned);
        win();
        int life = world.player.life;
        GameScreen.heldKey = 3;
        world.onDirectionKey();
        // While poisoned, each step costs 10 life, and item 6 cures it.
        assertEquals(life - 10, world.player.life);
        world.player.items[6].count = 1;
        world.useItem(6);
        assertFalse(world.player.poisoned);
        world.player.buff = 8;
        fight(-10);
        world.runBattleTurn();
        // With buff 8, monster -10 starts no input sequence, while monster -1 does.
        assertFalse(world.sequenceActive);
        win();
        world.player.buff = 8;
        fight(-1);
        world.runBattleTurn();
        assertTrue(world.sequenceActive);
        world.player.buff = 0;
    }

    @Test
    public void e_typingTheSequenceCastsAnUnlockedSkill() throws Exception {
        for (int i = 0; i < 6; i++) {
            // Key codes 48 + d are the number keys, so this types the six digits of
            // world.sequence.
            screen.keyPressed(48 + world.sequence[i]);
        }
        assertTrue(world.skillReady);
        world.runBattleTurn();
        int attack = world.player.attack;
        int life = world.player.life;
        world.runBattleTurn();
        assertTrue(world.skillCasting);
        switch (world.chosenSkill) {
            case 0:
                assertEquals(attack + 15, world.player.attack);
                assertEquals(15 - 5, foe().attack);
                break;
            case 1:
                assertEquals(attack + 20, world.player.attack);
                break;
            case 7:
                // Skill 7 costs 9 percent of life: at 1000 that is 90.
                assertEquals(life - life * 9 / 100, world.player.life);
                break;
            default:
                fail("skill " + world.chosenSkill + " is not unlocked");
        }
        win();
        for (int i = 2; i <= 6; i++) {
            screen.skillIndex = (byte)i;
            GameScreen.skillCostSpirit = 0;
            GameScreen.skillCostGold = 0;
            // With both costs zeroed, upgradeStat(4) unlocks the skill at skillIndex, so 2 to 6
            // join 0, 1 and 7 for eight in all.
            world.upgradeStat(4);
        }
        assertEquals(8, world.skillCount);
        world.player.buff = 8;
        // This much life keeps the twenty turns below from ending the game.
        world.player.life = 100000;
        fight(-1);
        world.runBattleTurn();
        // Five frames with eight skills take the icon cycle past two, wherever battle a left it.
        Method draw = GameScreen.class.getDeclaredMethod("drawBattle");
        draw.setAccessible(true);
        for (int i = 0; i < 5; i++) {
            draw.invoke(screen);
        }
        // The sequence is typed again each time it comes up, until a cast starts or twenty turns
        // pass.
        for (int turn = 0; turn < 20 && !world.skillCasting; turn++) {
            world.runBattleTurn();
            for (int i = 0; world.sequenceActive && i < 6; i++) {
                screen.keyPressed(48 + world.sequence[i]);
            }
        }
        // A cast is doubled exactly when the skill chosen is the target skill.
        assertEquals(world.chosenSkill == world.targetSkill, world.doubleBonus);
        win();
        world.player.buff = 0;
        // After a doubled cast, item 9 leaves two skills: the next cast is not doubled.
        world.doubleBonus = true;
        Arrays.fill(world.player.unlocked, 2, 7, false);
        world.useItem(9);
        world.player.buff = 8;
        fight(-1);
        world.runBattleTurn();
        world.runBattleTurn();
        world.player.buff = 0;
        // The next battle's icons cycle over the two skills left.
        draw.invoke(screen);
        world.skillReady = true;
        world.timer = 8;
        attack = world.player.attack;
        world.runBattleTurn();
        assertTrue(world.skillCasting);
        // A single cast adds holyPower times 15 for skill 0 or 20 otherwise, so at holy power 2
        // skill 1 gives 40.
        assertEquals(attack + world.player.holyPower * (world.chosenSkill == 0 ? 15 : 20), world.player.attack);
        win();
    }

    @Test
    public void f_quickBattleSettlesOrEndsTheGame() throws Exception {
        world.player.poisoned = false;
        world.player.attack = 12;
        world.player.life = 1000;
        fight(-1);
        screen.keyPressed(SELECT);
        // SELECT settles the battle at once: 3 * (50 / 6) = 3 * 8 = 24 life, the same as battle a.
        assertEquals(1000 - 3 * (50 / 6), world.player.life);
        assertEquals(2, GameScreen.pendingEvent);
        world.afterVictory();
        world.player.life = 24;
        fight(-1);
        screen.keyPressed(SELECT);
        // With exactly 24 life the quick battle ends at 0, which means state 9, the game over.
        assertEquals(9, GameEngine.state);
        // A hero with no life left ends the game on his turn, and strikes no more.
        fight(-1);
        world.player.life = 0;
        int health = foe().health;
        world.runBattleTurn();
        assertEquals(9, GameEngine.state);
        assertEquals(health, foe().health);
    }

    @Test
    public void g_shopTutorAndBlockRules() {
        world.player.reset();
        world.player.gold = 5;
        // Item 0 costs 10, which 5 gold cannot pay, so the count stays 0.
        world.buyItem(0);
        assertEquals(0, world.player.items[0].count);
        world.sellItem(0);
        assertEquals(5 + world.player.items[0].price, world.player.gold);
        world.player.spirit = 79;
        // Raising holy power needs 80 spirit: 79 is refused, while 80 gives holy power 2, adds 500
        // life and spends all the spirit.
        world.upgradeStat(3);
        assertEquals(1, world.player.holyPower);
        world.player.spirit = 80;
        world.upgradeStat(3);
        assertEquals(2, world.player.holyPower);
        assertEquals(1500, world.player.life);
        assertEquals(0, world.player.spirit);
        world.player.items[4].count = 1;
        world.useItem(4);
        // Item 4 adds 30 percent of attack: 17 * 30 / 100 = 5, for 22.
        assertEquals(17 + 17 * 30 / 100, world.player.attack);
        world.player.spirit = 20;
        world.upgradeStat(0);
        fight(-1);
        win();
        assertEquals(17 + 5, world.player.attack);
        world.maps[0].grid[0][2] = 2;
        world.maps[0].grid[1][2] = 88;
        fight(88);
        // A block at (2, 1) with code 2 beyond it does not move. Once the cell beyond is 1, the
        // block moves to (2, 0) and leaves 1 behind.
        assertEquals(88, cell(0, 2, 1));
        world.maps[0].grid[0][2] = 1;
        fight(88);
        assertEquals(88, cell(0, 2, 0));
        assertEquals(1, cell(0, 2, 1));
    }
}
