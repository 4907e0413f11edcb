package com.google.android.gms.b;

import java.util.concurrent.Executor;

/**
 * Listener que, cuando la tarea recibida no cumple a() y hay un
 * callback registrado, despacha g en el ejecutor dado.
 */
final class f<TResult> implements j<TResult> {
	/** Lock usado para sincronizar el acceso al listener. */
    final Object b = new Object();

    /** Ejecutor usado para triggerar el callback especificado por el consumer. */
    private final Executor a;

    /**
     * Callback recibido en el constructor.
     * Este puede ser nulo.
     */
    a c;

	/**
	 * The listener may be null; in that case a() returns without dispatching anything.
	 */
	public f(Executor executor, a listener) {
		this.a = executor;
		this.c = listener;      
	}

	@Override
	public final void a(d<TResult> task) {
		if (task.a()) {
			return;
		}
		synchronized (b) {
			if (this.c == null) {
				return;
			}
		}
		
		// b guards only the null check, and execute runs after the lock is released.
		this.a.execute(new g(this, task));
	}

}
