/*
 * Plays online matches between the MIDlet and a second player that the test drives itself through
 * Wire.post requests to a GameServer. Each test starts the server with its own turn time and
 * replay margin and puts the MIDlet in the waiting state. It then plays the opponent's turns, or
 * lets them time out, while watching the duel's private fields.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import server.GameServer;

/** The MIDlet against the server stand-in, the opponent's side played by the test in the protocol's bytes. */
public class OnlineTest {
    private GameServer server;
    private String url;

    @After
    public void stopServer() {
        server.stop();
    }

    private static int field(DuelScreen duel, String name) {
        return (Integer) Phone.get(duel, name);
    }

    /** Starts the stand-in and has the MIDlet's user search for a match, which leaves it waiting. */
    private void search(int turnSeconds, long replayMargin) throws Exception {
        server = new GameServer(0, turnSeconds, replayMargin, 90000, 900000);
        url = "http://localhost:" + server.port() + "/";
        Phone.startToMainMenu(url);
        Phone.choose(1);
        Phone.await("Fique online", () -> Phone.screen().state == 41);
        Phone.press(Phone.FIRE);
        Phone.await("waiting", () -> Phone.screen().state == 31);
    }

    /** The opponent searches and is paired; both say they are ready; returns the opponent's session and the first player. */
    private String[] pairAndStart() throws Exception {
        // A type-4 request with no session searches as the opponent; status 1 with 0x17 set to 1
        // means it was paired with the waiting MIDlet.
        Wire.Message paired = Wire.post(url, 4, "");
        assertEquals(1, paired.status);
        assertEquals(1, paired.fields.get(0x17));
        Phone.await("online duel", () -> Phone.screen() instanceof DuelScreen);
        Wire.Message start;
        do {
            Thread.sleep(100);
            start = Wire.post(url, 5, paired.session);
        } while (start.command == 4);
        assertEquals(5, start.command);
        // Field 23 of the start reply tells who shoots first; the tests let the MIDlet fire first
        // when it reads 0.
        return new String[] { paired.session, start.fields.get(23).toString() };
    }

    private static void fire(DuelScreen duel) throws InterruptedException {
        // Unlike DuelTest's helper, this also waits for the MIDlet's turn, state 2, before
        // charging.
        Phone.await("its turn", () -> field(duel, "state") == 2 && !(Boolean) Phone.get(duel, "itemsLow"));
        Phone.hold(Phone.FIRE, 400);
    }

    /** Polls as the opponent until the MIDlet's shot comes. */
    private void awaitShot(String session) throws Exception {
        Wire.Message turn;
        do {
            Thread.sleep(200);
            turn = Wire.post(url, 5, session);
        } while (turn.command == 4);
        // Command 1 is the MIDlet's shot arriving.
        assertEquals(1, turn.command);
    }

    private String rankingText(String session, int position) throws Exception {
        return ((String[]) ((List<?>) Wire.post(url, 1, session).fields.get(0x16)).get(position))[1];
    }

    @Test
    public void anOnlineMatchPassesTurnsBetweenThePlayersUntilOneFallsAndMovesAPoint() throws Exception {
        search(30, 15000);
        String[] opponent = pairAndStart();
        DuelScreen duel = (DuelScreen) Phone.screen();
        assertEquals(3, field(duel, "gameMode"));
        if (opponent[1].equals("0")) {
            fire(duel);
            awaitShot(opponent[0]);
        }
        Phone.await("the opponent's turn", () -> field(duel, "state") == 4);
        // Sends the opponent's shot as fields 1 and 2; state 7 then shows the MIDlet replaying it.
        Wire.post(url, 5, opponent[0], 1, -39530384, 2, 300);
        Phone.await("the opponent's shot replayed", () -> field(duel, "state") == 7);
        Phone.await("its turn", () -> field(duel, "state") == 2);
        ((int[]) Phone.get(duel, "healthTarget"))[1] = 0;
        fire(duel);
        Phone.await("game over", () -> field(duel, "state") == 8 && Phone.screen() instanceof DialogBox);
        // The score can lag behind the game-over dialog, so this polls up to 50 times, 100 ms
        // apart, for the winner's point.
        for (int i = 0; i < 50 && !rankingText(opponent[0], 0).equals("Jogador 1\n1 pontos"); ++i) {
            Thread.sleep(100);
        }
        assertEquals("Jogador 1\n1 pontos", rankingText(opponent[0], 0));
        assertEquals("Jogador 2\n-1 pontos", rankingText(opponent[0], 1));
    }

    @Test
    public void anOpponentWhoseTurnTimesOutLeavesTheComputerToPlayItsShots() throws Exception {
        // A five-second turn limit lets the silent opponent's turns expire.
        search(5, 5000);
        String[] opponent = pairAndStart();
        DuelScreen duel = (DuelScreen) Phone.screen();
        if (opponent[1].equals("0")) {
            fire(duel);
            awaitShot(opponent[0]);
        }
        for (int round = 0; round < 2; ++round) {
            // Each expired turn shows as state 7 for player 1, the computer playing its shot, then
            // state 2 for the MIDlet.
            Phone.await("the computer's shot for the opponent", () -> field(duel, "state") == 7 && field(duel, "currentPlayer") == 1);
            Phone.await("its turn again", () -> field(duel, "state") == 2 && field(duel, "currentPlayer") == 0);
            fire(duel);
        }
    }

    @Test
    public void backInTheWaitingDialogCancelsTheSearch() throws Exception {
        search(30, 15000);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", () -> Phone.screen().state == 3);
        // A new search that finds no partner, status 2, shows that the MIDlet left the queue.
        assertEquals(2, Wire.post(url, 4, "").status);
    }
}
