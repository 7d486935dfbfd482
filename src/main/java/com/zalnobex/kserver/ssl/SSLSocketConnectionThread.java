/*
 * Base for threads that serve one accepted SSL connection: init registers the thread for
 * handshake-completion callbacks before the base class takes the socket, so each subclass must
 * implement handshakeCompleted.
 */
package com.zalnobex.kserver.ssl;

import com.zalnobex.kserver.tcp.SocketConnectionThread;

import java.net.Socket;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

/**
 * SSLSocket 연결을 처리할 쓰레드 작성시 상속할 쓰레드 객체
 * */
public abstract class SSLSocketConnectionThread extends SocketConnectionThread implements HandshakeCompletedListener {

	public SSLSocketConnectionThread() {
		super();
	}

	public SSLSocketConnectionThread(ThreadGroup group, String name) {
		super(group, name);
	}

	@Override
	public void init(Socket socket) {
		((SSLSocket) socket).addHandshakeCompletedListener(this);
		super.init(socket);
	}
}
