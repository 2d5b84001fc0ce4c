/*
 * Tests the hidden text field that EruditService.showKeyboard creates on the activity, and the
 * hardware keys on EruditView. Edits to the field reach the core as setText calls. Enter sends
 * sendMessage() and removes the field, and back closes it with onKeyboardClose(). setEditCursor,
 * resetKeyboard and hideKeyboard act on the open field.
 */
package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The hidden text field that the core opens for typing, and the hardware keys. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {

    private Erudit erudit;

    @Before
    public void startGame() {
        erudit = GameHost.start().get();
    }

    /**
     * Opens the field and returns its Editable, so that a test can edit the text directly and the
     * edits reach the core as typing would.
     */
    private Editable openField() {
        EruditService.showKeyboard(1);
        assertNotNull(erudit.text_field);
        return erudit.text_field.getText();
    }

    @Test
    public void typingSendsTextAndCursorsAndEnterSendsTheMessage() throws Exception {
        Editable text = openField();
        // The insert is reported as setText(да, 0, 2) and deleting the second letter as
        // setText(да, 2, 1). The Enter key-up then sends the message.
        text.insert(0, "да");
        text.delete(1, 2);
        erudit.text_field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertEquals(Arrays.asList("setText(да, 0, 2)", "setText(да, 2, 1)"), GameHost.callsOf("setText("));
        assertEquals(1, GameHost.callsOf("sendMessage()").size());
        assertNull("Enter removes the field", erudit.text_field);
    }

    @Test
    public void backInTheKeyboardClosesTheField() throws Exception {
        openField();
        erudit.text_field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertNull(erudit.text_field);
        assertEquals(1, GameHost.callsOf("onKeyboardClose()").size());
    }

    @Test
    public void cursorResetAndHideWorkOnTheOpenField() throws Exception {
        Editable text = openField();
        text.insert(0, "слово");
        // On the five-letter word, setEditCursor(4, 2) leaves the selection starting at 3.
        EruditService.setEditCursor(4, 2);
        assertEquals(3, erudit.text_field.getSelectionStart());

        EruditService.resetKeyboard();
        // The reset empties the field and still adds a setText call, with 3 and 0 after the word.
        assertEquals("", erudit.text_field.getText().toString());
        assertEquals(Arrays.asList("setText(слово, 0, 5)", "setText(слово, 3, 0)"), GameHost.callsOf("setText("));

        EruditService.hideKeyboard();
        assertNull(erudit.text_field);
    }

    @Test
    public void setEditCursorOpensTheFieldWhenNoneIsOpen() {
        // When no field is open, setEditCursor creates one.
        EruditService.setEditCursor(0, 0);
        assertNotNull(erudit.text_field);
    }

    @Test
    public void hardwareEnterAndDeleteReachTheCoreOnKeyDownOnly() throws Exception {
        EruditView view = erudit.mView;
        // Key-downs of Enter and Delete are consumed and sent as the codes 13 and 8. An Enter
        // key-up and other keys such as A reach the core with nothing.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        assertEquals(Arrays.asList("onEnterChar(13)", "onEnterChar(8)"), GameHost.callsOf("onEnterChar("));
    }
}
