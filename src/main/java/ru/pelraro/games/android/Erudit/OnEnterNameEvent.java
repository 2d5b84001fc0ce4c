/*
 * Runnable queued on mView that passes an entered name, empty on cancel, to EruditLib.enterName.
 */
package ru.pelraro.games.android.Erudit;

final class OnEnterNameEvent implements Runnable {
    private String m_name;

    OnEnterNameEvent(String name) {
        super();
        m_name = name;
    }

    @Override
    public void run() {
        EruditLib.enterName(m_name);
    }
}
