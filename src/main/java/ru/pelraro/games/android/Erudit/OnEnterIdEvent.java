/*
 * Runnable queued on mView that hands an entered player ID and its dialog type to
 * EruditLib.onEnterId.
 */
package ru.pelraro.games.android.Erudit;

final class OnEnterIdEvent implements Runnable
{
    private String m_id;
    private int m_msgType;

    OnEnterIdEvent(String id, int type) {
        super();
        m_id = id;
        m_msgType = type;
    }

    @Override
    public void run() {
        EruditLib.onEnterId(m_id, m_msgType);
    }
}
