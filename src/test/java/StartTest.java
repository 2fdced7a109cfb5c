/*
 * Checks that a new user who answers every startup screen reaches a main menu of six items.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void newUserGoesFromTheSoundQuestionThroughIntroAndTitleToTheMainMenu() throws Exception {
        Phone.startToMainMenu("http://localhost:1/");
        assertEquals(6, ((ListMenu) Phone.screen()).items.size());
    }
}
