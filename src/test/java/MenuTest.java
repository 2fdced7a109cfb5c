/*
 * Walks the offline main menu: the Jogar list and both ways back from it, the Instruções and
 * Créditos dialogs, and exiting.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest {
    @Test
    public void playOpensItsListWhoseBackAndRightSoftKeyReturnToTheMainMenu() throws Exception {
        Phone.startToMainMenu("http://localhost:1/");
        Phone.choose(0);
        Phone.await("Jogar", () -> Phone.screen().state == 5);
        // The items Vector equals the List because both are Lists with the same elements in order.
        assertEquals(Arrays.asList("Singleplayer", "Dois jogadores", "Voltar"), ((ListMenu) Phone.screen()).items);
        Phone.choose(2);
        Phone.await("main menu", () -> Phone.screen().state == 3);
        Phone.press(Phone.FIRE);
        Phone.await("Jogar", () -> Phone.screen().state == 5);
        // Besides Voltar, the right soft key also returns to state 3.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("main menu", () -> Phone.screen().state == 3);
    }

    @Test
    public void instructionsAndCreditsOpenTheirDialogsAndExitEndsTheMidlet() throws Exception {
        Phone.startToMainMenu("http://localhost:1/");
        Phone.choose(3);
        Phone.await("Instruções", () -> "Instru\u00e7\u00f5es".equals(Phone.title()));
        Phone.press(Phone.FIRE);
        Phone.await("main menu", () -> Phone.screen().state == 3);
        Phone.choose(1);
        Phone.await("Créditos", () -> "Cr\u00e9ditos".equals(Phone.title()));
        Phone.press(Phone.FIRE);
        Phone.await("main menu", () -> Phone.screen().state == 3);
        Phone.choose(1);
        // The MIDlet's end shows as ScreenCanvas's private running field turning false.
        Phone.await("the end", () -> !(Boolean) Phone.get(Phone.canvas, ScreenCanvas.class, "running"));
    }
}
