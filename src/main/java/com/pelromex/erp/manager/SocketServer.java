/*
 * Listens on a TCP port and runs one numeric remote command per connection on a pool of five
 * worker threads. The constructor itself holds the accept loop and so does not return while
 * serving. A client sends a four-byte command code: 1001 restarts the server through the Manager,
 * and 1002 is followed by two UTF strings that are read and dropped. Each connection is closed
 * after its command.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.util.AppUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServer {

	private ServerSocket serverSocket;
	private Socket socket;
	private int port = 9090;
	private ExecutorService executeService = Executors.newFixedThreadPool(5);
	private boolean stoped = false;
	
	public boolean isStoped() {
		return stoped;
	}

	public void setStoped(boolean stoped) {
		this.stoped = stoped;
	}

	public SocketServer(final Manager manager, int port){
		this.port = port;
		try {
			serverSocket = new ServerSocket(this.port);
			AppUtil.info("开始监听端口【"+this.port+"】......");
			while(true){
				// The flag is checked only before each accept, so a change takes effect only after
				// the next connection arrives.
				if(this.stoped){
					break;
				}
				//每个任务使用自己接收的连接
				final Socket client = serverSocket.accept();
				this.socket = client;
				executeService.submit(new Runnable(){
					public void run() {
						try{
							DataInputStream in = new DataInputStream(client.getInputStream());
							// DataInputStream.readInt reads four bytes as a big-endian int, so the
							// client must write the code in that format.
							int code = in.readInt();//读取命令代码
							AppUtil.info("接收到远端【"+client.getInetAddress().toString()+"】提交的命令【"+code+"】，开始处理！");
							//根据命令执行
							if(code==1001){//重启命令
								AppUtil.info("接收到远程重启命令，开始重启服务!");
								manager.restartTomcat();
							}
							else if(code == 1002){//读取两个字符串参数，暂未处理
								// Both strings are consumed from the stream but not used.
								in.readUTF();
								in.readUTF();
							}
							
							AppUtil.info("命令执行完毕!");
							//关闭
							in.close();
						}
						catch(Exception e){
							e.printStackTrace();
							AppUtil.err("执行命令过程中发生异常："+e.getMessage());
						} 
						finally {
							try {
								client.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if(serverSocket!=null){
					serverSocket.close();
				}
			}
			catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}
}
