package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/** The dialogs that the core opens: player id, name, word, message, crash report. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Before
    public void startGame() {
        GameHost.start();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static EditText input(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    /** Clicks the button and lets its click, which the dialog posts, run. */
    private static void click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        GameHost.settle();
    }

    @Test
    public void playerIdDialogSendsTheIdForEachType() throws Exception {
        EruditService.enterId("42", 0);
        AlertDialog dialog = dialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(Мой ID:42)"));
        input(dialog).setText("777");
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        EruditService.enterId("42", 1);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("черный список"));
        input(dialog()).setText("5");
        input(dialog()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertEquals(Arrays.asList("onEnterId(777, 0)", "onEnterId(5, 1)"), GameHost.callsOf("onEnterId("));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void playerIdDialogSendsZeroOnEmptyOkCancelBackAndOutside() throws Exception {
        EruditService.enterId("42", 0);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        EruditService.enterId("42", 0);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        EruditService.enterId("42", 0);
        dialog().onBackPressed();
        EruditService.enterId("42", 0);
        dialog().cancel();
        EruditService.enterId("42", 0);
        input(dialog()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertEquals(Collections.nCopies(4, "onEnterId(0, 0)"), GameHost.callsOf("onEnterId("));
        assertTrue("Enter with no text keeps the dialog open", dialog().isShowing());
    }

    @Test
    public void nameDialogFiltersCharactersAndSendsTheNameOnce() throws Exception {
        EruditService.beginEnterName();
        AlertDialog nameDialog = dialog();
        EditText name = input(nameDialog);
        name.setText("Иван-1");
        name.append("ё");
        assertEquals("Иван-1", name.getText().toString());
        assertEquals("Вы ввели неправильный символ", shadowOf(dialog()).getTitle().toString());
        click(nameDialog, AlertDialog.BUTTON_POSITIVE);

        EruditService.beginEnterName();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        EruditService.beginEnterName();
        dialog().onBackPressed();

        assertEquals(Arrays.asList("enterName(Иван-1)", "enterName()", "enterName()"), GameHost.callsOf("enterName("));
    }

    @Test
    public void wordDialogTakesOnlyCyrillicAndSendsTheWordOnce() throws Exception {
        EruditService.beginWordCheck();
        AlertDialog wordDialog = dialog();
        EditText word = input(wordDialog);
        word.setText("Слово");
        word.append("s");
        word.append(" ");
        assertEquals("Слово", word.getText().toString());
        assertEquals("Вводите только русские буквы", shadowOf(dialog()).getTitle().toString());
        click(wordDialog, AlertDialog.BUTTON_POSITIVE);

        EruditService.beginWordCheck();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("checkWord(Слово)", "checkWord()"), GameHost.callsOf("checkWord("));
    }

    @Test
    public void messageDialogSendsToTheSocialReadWhenOkIsPressed() throws Exception {
        EruditService.sendMessage("привет", "11", 0);
        AlertDialog first = dialog();
        EruditService.sendMessage("здравствуй", "22", 3);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(first, AlertDialog.BUTTON_POSITIVE);
        EruditService.sendMessage("пока", "33", 0);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        EruditService.sendMessage("хай", "44", 0);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("onMmMessage(здравствуй, 22)", "onMmMessage(привет, 22)"),
                GameHost.callsOf("onMmMessage("));
        assertEquals(Arrays.asList("onVkMessage(хай, 44)"), GameHost.callsOf("onVkMessage("));
    }

    @Test
    public void crashReportDialogShowsUntilEndCrash() throws Exception {
        EruditService.beginCrash();
        AlertDialog crash = dialog();
        assertTrue(crash.isShowing());
        assertTrue(crash == EruditService.Instance().mDialog);

        EruditService.endCrash();
        GameHost.settle();
        assertFalse(crash.isShowing());
    }
}
