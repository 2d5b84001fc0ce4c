package ru.pelraro.games.android.Erudit;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view. The native core runs on its GL thread: queueEvent hands it calls in order, and
 * each lifecycle change is handed over the same way; the isX flags turn true once the GL thread
 * has taken the change. Drawing is the core's.
 */
public class EruditView extends GLSurfaceView {

	private volatile boolean m_paused = false;
	private volatile boolean m_resumed = false;
	private volatile boolean m_stopped = false;
	private volatile boolean m_destroyed = false;

	public EruditView() {
		super(Erudit.Instance());
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				gl.glViewport(0, 0, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			}
		});
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public void onPause() {
		m_paused = false;
		super.onPause();
		queueEvent(new Runnable() {
			public void run() {
				m_resumed = false;
				m_paused = true;
			}
		});
	}

	@Override
	public void onResume() {
		m_resumed = false;
		super.onResume();
		queueEvent(new Runnable() {
			public void run() {
				m_paused = false;
				m_resumed = true;
			}
		});
	}

	public void onStart() {
		queueEvent(new Runnable() {
			public void run() {
				m_stopped = false;
			}
		});
	}

	public void onStop() {
		m_stopped = false;
		queueEvent(new Runnable() {
			public void run() {
				m_stopped = true;
			}
		});
	}

	public void onDestroy() {
		m_destroyed = false;
		queueEvent(new Runnable() {
			public void run() {
				m_destroyed = true;
			}
		});
	}

	public boolean isPaused() {
		return m_paused;
	}

	public boolean isResumed() {
		return m_resumed;
	}

	public boolean isStopped() {
		return m_stopped;
	}

	public boolean isDestroyed() {
		return m_destroyed;
	}

	/**
	 * Hands a push registration id to the core on the GL thread.
	 */
	public void setPushId(final String id, final int type) {
		queueEvent(new Runnable() {
			public void run() {
				EruditLib.setPushId(id, type);
			}
		});
	}

	/**
	 * Hardware Enter and Delete go to the core; other keys take their usual way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		EruditService service = Erudit.Instance().mService;
		if (service != null && service.processKeyEvent(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
