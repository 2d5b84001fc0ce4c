/*
 * Runnable queued on mView that passes a word to check, empty on cancel, to EruditLib.checkWord.
 */
package ru.pelraro.games.android.Erudit;

final class OnEnterWordEvent  implements Runnable {
    private String m_word;

    OnEnterWordEvent(String word) {
        super();
        m_word = word;
    }

    @Override
    public void run() {
        EruditLib.checkWord(m_word);
    }
}
