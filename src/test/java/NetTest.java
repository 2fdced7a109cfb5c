/*
 * Drives the ranking and profile menus against a GameServer that is started on a free port before
 * each test and stopped after it. Extra Wire.post requests put other users on the server. Each
 * flow starts from the main menu of a new user, who must first accept the go-online prompt.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

public class NetTest {
    private GameServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0, 30, 15000, 90000, 900000);
        url = "http://localhost:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Recordes from the main menu of a new user: asks to go online, then lists the ranking. */
    private void openRanking() throws Exception {
        Phone.startToMainMenu(url);
        Phone.choose(2);
        Phone.await("Fique online", () -> Phone.screen().state == 43);
        Phone.press(Phone.FIRE);
    }

    /** A new user with one other user on the server: Recordes, back to the main menu, then "Mudar perfil". */
    private void openProfile() throws Exception {
        openRanking();
        Phone.await("Recordes", () -> Phone.screen().state == 9);
        Phone.choose(2);
        Phone.await("main menu", () -> Phone.screen().state == 3);
        Phone.choose(2);
        Phone.await("Mudar perfil", () -> Phone.screen().state == 6);
    }

    @Test
    public void rankingListsTheUsersScrollsAndAChosenEntryShowsItsText() throws Exception {
        for (int i = 0; i < 9; ++i) {
            // Each sessionless type-1 request adds another user to the ranking.
            Wire.post(url, 1, "");
        }
        openRanking();
        Phone.await("Recordes", () -> Phone.screen().state == 9);
        ListMenu ranking = (ListMenu) Phone.screen();
        assertEquals(11, ranking.items.size());
        assertEquals("1. Jogador 1", ranking.fieldAt(0).label);
        Phone.choose(1);
        Phone.await("entry", () -> Phone.screen().state == 30);
        assertEquals("Jogador 2\n0 pontos", ((DialogBox) Phone.screen()).text);
        Phone.press(Phone.FIRE);
        Phone.await("Recordes", () -> Phone.screen() == ranking);
        // From item 1, two UPs wrap to the last of the eleven items, since (0 + 11 - 1) % 11 = 10,
        // and FIRE there goes back to the main menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", () -> Phone.screen().state == 3);
        assertEquals("Mudar perfil", ((ListMenu) Phone.screen()).items.elementAt(2));
    }

    @Test
    public void profileDialogOpensTheRenameFormWhichARefusedNameKeepsAndAFreeNameCloses() throws Exception {
        Wire.post(url, 1, "");
        openProfile();
        // The profile dialog shows name and points; FIRE on it opens the rename form, state 7.
        assertEquals("Jogador 2\n0 pontos\f", ((DialogBox) Phone.screen()).text);
        Phone.press(Phone.FIRE);
        Phone.await("Renomear conta", () -> Phone.screen().state == 7);
        ListMenu form = (ListMenu) Phone.screen();
        Phone.press(Phone.FIRE);
        Phone.type("Jogador 1");
        // Jogador 1 is the other user's name, so the server refuses it and the form stays open.
        Phone.choose(1);
        Phone.type("segredo");
        Phone.choose(1);
        Phone.await("refused", () -> Phone.screen() == form);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.type("Ana");
        Phone.choose(2);
        Phone.await("main menu", () -> Phone.screen().state == 3);
        // substring(3) drops the three-character position prefix, such as "2. ".
        List<?> entries = (List<?>) Wire.post(url, 1, "").fields.get(0x16);
        assertEquals("Ana", ((String[]) entries.get(1))[0].substring(3));
    }

    @Test
    public void recoverSwitchesToTheUserWithThatNameAndPassword() throws Exception {
        // Sets up the user Bia with password pw, which the recovery form then names.
        Wire.post(url, 3, "", 1, 0, 2, "Bia", 3, "pw");
        openProfile();
        // RIGHT then FIRE in the profile dialog opens the recovery form, state 8.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.await("Recuperar usuário", () -> Phone.screen().state == 8);
        Phone.press(Phone.FIRE);
        Phone.type("Bia");
        Phone.choose(1);
        Phone.type("pw");
        Phone.choose(1);
        Phone.await("main menu", () -> Phone.screen().state == 3);
        Phone.choose(2);
        Phone.await("Mudar perfil", () -> Phone.screen().state == 6);
        // After recovery the profile dialog shows Bia, so the MIDlet switched users.
        assertEquals("Bia\n0 pontos\f", ((DialogBox) Phone.screen()).text);
    }

    @Test
    public void withNoServerARequestEndsInTheNetworkErrorDialog() throws Exception {
        // Stopping the server first makes the very first request fail.
        server.stop();
        openRanking();
        Phone.await("Erro de rede!", () -> "Erro de rede!".equals(Phone.title()));
        Phone.press(Phone.FIRE);
        Phone.await("main menu", () -> Phone.screen().state == 3);
    }
}
