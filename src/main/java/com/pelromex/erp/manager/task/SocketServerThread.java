/*
 * Listens on a TCP port for remote commands and runs each connection on a pool of five threads.
 * Each client sends an int code: 1001 makes the Manager restart Tomcat, 1002 is followed by two
 * UTF strings that are read and discarded, and other codes are only logged. The accept loop runs
 * until stoped is set, but accept blocks, so the flag is only seen after the next connection.
 * Closing the socket from getServerSocket makes accept throw and ends the loop. On exit the pool
 * is shut down and the server socket closed.
 */
package com.pelromex.erp.manager.task;

import com.pelromex.erp.manager.Manager;
import com.pelromex.erp.manager.util.AppUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** SocketServer接受线程类 */
public class SocketServerThread extends Thread {
	private ServerSocket serverSocket;
	private Socket socket;
	private int port = 9090; // 服务端口
	private ExecutorService executeService = Executors.newFixedThreadPool(5);
	private volatile boolean stoped = false;
	private static String locked = "locked";
	private Manager manager;

	public boolean isStoped() {
		return stoped;
	}

	public void setStoped(boolean stoped) {
		this.stoped = stoped;
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public SocketServerThread(Manager manager, int port) {
		this.port = port;
		this.manager = manager;
	}

	public void run() {
		// locked is an interned literal shared by all instances, so only one server thread at a
		// time runs this loop.
		synchronized (locked) {
			try {
				serverSocket = new ServerSocket(port);
				AppUtil.info("开始监听端口【" + port + "】......");

				while (!stoped) {
					// 每个连接使用自己的socket，避免被下一次accept覆盖
					final Socket client = serverSocket.accept();
					socket = client;
					executeService.submit(new Runnable() {
						public void run() {
							try {
								DataInputStream in = new DataInputStream(client.getInputStream());
								int code = in.readInt();
								AppUtil.info("接收到远端【" + client.getInetAddress().toString() + "】提交的命令【" + code + "】，开始处理！");

								if (code == 1001) {
									AppUtil.info("接收到远程重启命令，开始重启服务!");
									manager.restartTomcat();
								} else if (code == 1002) {
									in.readUTF();
									in.readUTF();
								}
								AppUtil.info("命令执行完毕!");
								in.close();
							} catch (Exception e) {
								e.printStackTrace();
								AppUtil.err("执行命令过程中发生异常：" + e.getMessage());
							} finally {
								try {
									client.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				executeService.shutdown();
				try {
					if (serverSocket != null && (!serverSocket.isClosed())) {
						serverSocket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
