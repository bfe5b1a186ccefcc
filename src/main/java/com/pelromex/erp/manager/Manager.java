/*
 * Runs the Swing main window of a manager for an embedded Tomcat server, plus a socket server for
 * remote management. The start and stop buttons launch ServerStartTask and ServerStopTask, and
 * each task's complete callback re-enables the opposite button, shows or hides the enter label in
 * the table's button column, and reloads the app table. The tomcat field is replaced on each start
 * and reused by stop and restart, and the start flag tracks whether the server is running. Menus
 * open configuration, setup, download and about dialogs, and a tray icon can hide and restore the
 * window. main builds and shows the frame, opens the remote port, and then starts the server if
 * the config asks for autorun.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.event.TaskListener;
import com.pelromex.erp.manager.task.ProgressThread;
import com.pelromex.erp.manager.task.ServerRestartTask;
import com.pelromex.erp.manager.task.ServerStartTask;
import com.pelromex.erp.manager.task.ServerStopTask;
import com.pelromex.erp.manager.task.SocketServerThread;
import com.pelromex.erp.manager.util.AppUtil;
import com.pelromex.erp.manager.util.Convert;
import com.pelromex.erp.manager.util.UI;
import com.pelromex.erp.manager.util.UpdateUtil;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class Manager extends JFrame
{
	/**
	 * Anonymous listeners reach the frame through this field; it is set early in the constructor,
	 * before any listener is created.
	 */
	private Manager self=null;
	public JButton btnStart;
	public JButton btnStop;
	/**
	 * Null until the first startService call, and replaced by a fresh instance on each start; stop
	 * and restart act on whichever instance is current.
	 */
	public EmbedTomcat tomcat=null;
	private TableModel tableModel=null;
	private JTable table;
	/**
	 * Set true as soon as the port check in startService passes, before startup finishes, and set
	 * false only when a stop task completes.
	 */
	private boolean start=false;
	private JPanel statusPanel;
	private JLabel lblWebPort;
	private JLabel lblWebPortValue;
	// 提供socket服务
	private SocketServerThread socketServer;
	/**
	 * The renderer draws column 3 and the editor handles clicks in it, so both enter labels must
	 * be toggled together or the painted cell and the clicked cell disagree.
	 */
	private ButtonCellEditor bcEditor;
	private ButtonCellRender bcRender;

	public SocketServerThread getSocketServer()
	{
		return socketServer;
	}

	public boolean isStart()
	{
		return start;
	}

	private class StartListener implements ActionListener
	{
		// 使用动作监听器
		public void actionPerformed(ActionEvent event)
		{
			try
			{
				startService();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	/**
	 * If the web port is taken, it shows a message and returns with no state changed. Otherwise
	 * the stop button stays disabled until the start task's callback runs, so neither button can
	 * be used while startup is in progress.
	 */
	public void startService(){
		
		int webPort=AppConfig.getWebPort();
		if(!AppUtil.isPortFree(webPort)){
			JOptionPane.showMessageDialog(null, "访问端口【"+webPort+"】已占用，请先更改应用端口!");
			return;
		}
		
		// Each start builds a new server on the current configured port, so a port changed in
		// settings takes effect on the next start.
		tomcat=new EmbedTomcat(webPort);
		
		btnStart.setEnabled(false);
		
		start=true;
		
		ServerStartTask task=new ServerStartTask(tomcat,new TaskListener(){

			@Override
			public void complete(Map<String, Object> result)
			{
				btnStop.setEnabled(true);
				
				bcRender.getLblEnter().setVisible(true);
				bcEditor.getLblEnter().setVisible(true);
				
				self.updateTable(); // 更新app表格
				}
			});
		
		task.start();
	}

	private class StopListener implements ActionListener
	{
		// 使用动作监听器
		public void actionPerformed(ActionEvent event)
		{
			try
			{
				// Stop is disabled at once, but start is re-enabled only in the callback, so no
				// new start can race a stop that is still running.
				btnStop.setEnabled(false);

				ServerStopTask task=new ServerStopTask(tomcat,new TaskListener(){
							public void complete(Map<String, Object> result)
							{
								btnStart.setEnabled(true);
								start=false;
								
								bcRender.getLblEnter().setVisible(false);
								bcEditor.getLblEnter().setVisible(false);
								
								self.updateTable(); // 更新app表格
								}
						}
					);

				task.start();

			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public Manager(String title) throws HeadlessException
	{
		super(title);
		// The frame has a fixed 620x500 size and a left-aligned FlowLayout, and the sizes given to
		// the components below are chosen to fit inside it.
		this.setSize(620,500);
		this.setLocationRelativeTo(null);
		this.setLayout(new FlowLayout(FlowLayout.LEFT,5,2));
		//禁止改变窗体的大小
		this.setResizable(false);
		
		self=this;
		
		JMenuBar menuBar=new JMenuBar();
		
		//--常用设置
		JMenu setMenu=new JMenu("设置");
		JMenuItem setPortMenu=new JMenuItem("常用设置");
		setPortMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ConfigDialog dialog = new ConfigDialog(self,"常用设置",true);
				dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);	
			}
		});
		setMenu.add(setPortMenu);
		menuBar.add(setMenu);
		//--
		
		//--应用管理
		JMenu appMenu=new JMenu("应用管理");
		JMenuItem appAddMenu=new JMenuItem("新增应用");
		appAddMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SetupDialog dialog=new SetupDialog(self,"安装应用",true);
				dialog.setModal(true);
				dialog.setVisible(true);
			}
		});
		appMenu.add(appAddMenu);
		
		JMenuItem downMenu=new JMenuItem("下载程序");
		downMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Desktop desktop=Desktop.getDesktop();
				
				// The version lookup doubles as a reachability check: any value of 0 or less is
				// treated as a server that cannot be reached.
				int serverVersion=UpdateUtil.getServerVersion();
				
				if(serverVersion<=0){
					JOptionPane.showMessageDialog(null, "无法连接到下载服务器，请检查网络连接是否正常!");
					return;
				}
				
				String updateUrl=AppConfig.getDownloadUrl(0L); //获取最新程序的下载地址
				 
    	     	// Any failure, including a URL that URI rejects, is reported as a network problem.
    	     	try{ 
					desktop.browse(new URI(updateUrl));
    	     	}catch(Exception ex){
    	     		 JOptionPane.showMessageDialog(null, "请检查网络连接是否正常!");
    	     	}
					
			}
		});
		appMenu.add(downMenu);
		
		JMenuItem patchMenu=new JMenuItem("下载补丁");
		patchMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Desktop desktop=Desktop.getDesktop();
				
				int serverVersion=UpdateUtil.getServerVersion();
				
				if(serverVersion<=0){
					 JOptionPane.showMessageDialog(null, "无法连接到下载服务器，请检查网络连接是否正常!");
					 return;
				}
				
				String version=JOptionPane.showInputDialog("服务端最新版本为【"+serverVersion+"】，请输入旧程序的版本号:");

				// The -1 fallback falls under the check below, so input that cannot be converted
				// is rejected.
				int localVersion=Convert.getInt(version,-1);
				// Only versions from 0 up to one below the server's are accepted; with server
				// version 12, an input of 5 passes, while 12 or 15 is rejected.
				if(localVersion<0||localVersion>=serverVersion){
					 JOptionPane.showMessageDialog(null, "输入的旧程序版本号不合法，必须小于服务端最新版本!");
					 return;
				}
				
				String updateUrl=AppConfig.getDownloadUrl(localVersion);
				
    	     	try{ 
					desktop.browse(new URI(updateUrl));
    	     	}catch(Exception ex){
    	     		 JOptionPane.showMessageDialog(null, "请检查网络连接是否正常!");
    	     	}
			}
		});
		appMenu.add(patchMenu);
		
		menuBar.add(appMenu);
		//--
		
		//--帮助
		JMenu helpMenu=new JMenu("帮助");
		JMenuItem aboutMenu=new JMenuItem("关于...");
		
		aboutMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				AboutDialog dialog=new AboutDialog(self,"关于"+AppConfig.getAppTitle(),true);
				dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
				
			}
		});
		helpMenu.add(aboutMenu);
		
		menuBar.add(helpMenu);
		//--
		
		setJMenuBar(menuBar);

		getContentPane().add(new JLabel("应用列表"));
		// In a FlowLayout, a 3000-pixel strut never fits next to other components, so each strut
		// forces the next component onto a new row.
		getContentPane().add(Box.createHorizontalStrut(3000));
		
		tableModel=new AppTableModel();
		table=new JTable(tableModel);
		
		bcEditor=new ButtonCellEditor(table,this);
		bcRender=new ButtonCellRender();
		
		table.setRowHeight(24);
		
		//设置table 的宽度
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(80);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(140);
		
		// 设置列的按钮显示
		//--第一步:创建Render 
		table.getColumnModel().getColumn(3).setCellRenderer(bcRender);
		 
		//--创建Editor 
		table.getColumnModel().getColumn(3).setCellEditor(bcEditor);
		
		JScrollPane tablePane=new JScrollPane(table);
		tablePane.setPreferredSize(new Dimension(600,120));
		
		getContentPane().add(tablePane);

		
		getContentPane().add(Box.createHorizontalStrut(3000));
		btnStart=new JButton("启动服务");
		getContentPane().add(btnStart);

		btnStop=new JButton("停止服务");
		btnStop.setEnabled(false);
		getContentPane().add(btnStop);

		btnStart.addActionListener(new StartListener());
		btnStop.addActionListener(new StopListener());

		getContentPane().add(Box.createHorizontalStrut(3000));
		
		//--
		ConsolePane logView=ConsolePane.getInstance();
		logView.setPreferredSize(new Dimension(600,220));
		getContentPane().add(logView,BorderLayout.CENTER);

		//--
		getContentPane().add(Box.createHorizontalStrut(3000));
		
		//状态栏
		statusPanel=UI.newPanel();
		
		lblWebPort=UI.newLable("访问端口：");
		statusPanel.add(lblWebPort);

		// The value is read once here, and updatePortLabel must be called after the port changes
		// to refresh it.
		lblWebPortValue=UI.newValueLable(String.valueOf(AppConfig.getWebPort()));
		lblWebPortValue.setPreferredSize(new Dimension(90,20));

		statusPanel.add(lblWebPortValue);
		
		getContentPane().add(statusPanel);
		//--
		
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The close operation does nothing by itself, so only the confirmation below can dispose
		// the window, and disposing triggers windowClosed.
		this.addWindowListener(new WindowAdapter()
		{
			//窗口关闭时提示一下
			public void windowClosing(WindowEvent e)
			{
				int i=JOptionPane.showConfirmDialog(null,"确定要退出系统吗？","退出系统",JOptionPane.YES_NO_OPTION);
				// No or closing the dialog keeps the window open.
				if(i==JOptionPane.YES_OPTION)
				{
					Manager.this.dispose(); //释放当前窗口资源
				}
			}
			// Once hidden, the window comes back only through the tray icon's left click or its
			// "打开" item, so it is hidden only when the tray holds that icon.
			public void windowIconified(WindowEvent e){//最小化时隐藏窗口，只保留托盘图标
				if(SystemTray.isSupported()&&SystemTray.getSystemTray().getTrayIcons().length>0){
					self.setVisible(false);
				}
			}

			// Reached after dispose, from either the close confirmation or the tray's exit item.
			// Calling System.exit ends the JVM, and with it the socket server and Tomcat.
			public void windowClosed(WindowEvent e)
			{
				System.exit(0); //退出虚拟机

			}
		});
		
		systemTray();

	}

	/**
	 * 刷新表格
	 */
	public void updateTable()
	{
		// The model is always built as an AppTableModel, so the cast holds. The first row is
		// selected only when the list is non-empty, because selecting row 0 of an empty table
		// would throw.
		AppTableModel appTableModel=(AppTableModel)tableModel;
		appTableModel.updateDatas();
		if(appTableModel.getAppList().size()>0){
			table.setRowSelectionInterval(0,0);
		}
	}
	public void updatePortLabel(){
		lblWebPortValue.setText(String.valueOf(AppConfig.getWebPort()));
	}

	/**
	 * 启动远程管理服务
	 */
	public void initServer(){
		// Exceptions are printed, so the window stays usable without the remote port.
		try
		{
			// 开放远程管理助手
			int managerPort=AppConfig.getManagerPort();
			startServer(managerPort);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 启动服务
	 * @param port 服务端口
	 */
	public void startServer(int port)
	{
		AppUtil.info("开始在端口【"+port+"】开放远程管理功能......");
		// The thread receives this frame, and any earlier socketServer reference is overwritten.
		socketServer=new SocketServerThread(self,port);

		try
		{
			socketServer.start();
		}
		catch(Exception e)
		{
			// A failure is logged through AppUtil and not rethrown.
			AppUtil.err("远程管理功能打开失败："+e.getMessage());
		}
	}

	/**
	 * Both buttons are disabled while the restart runs. The callback enables only stop, which
	 * matches a running server. The start flag, enter labels and table are not touched.
	 */
	public void restartTomcat(){

		btnStart.setEnabled(false);
		btnStop.setEnabled(false);

		ServerRestartTask task=new ServerRestartTask(tomcat,new TaskListener(){
			public void complete(Map<String, Object> result)
			{
				btnStart.setEnabled(false);
				btnStop.setEnabled(true);
			}
		});

		task.start();
	}
	
	public void configApp(String appName){
		DbSetDialog dbSetDialog=new DbSetDialog(this,"数据库设置",appName,true);
		dbSetDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dbSetDialog.setVisible(true);
	}
	
	public void updateApp(String appName){
		UpdateDialog updateDialog=new UpdateDialog(this,appName,false);
		updateDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		updateDialog.setVisible(true);
	}
	
	public void deleteApp(String appName){
		// Only an explicit Yes proceeds; No or closing the dialog leaves the app in place.
		if(JOptionPane.showConfirmDialog(null, "删除应用【"+appName+"】?", "删除应用",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION){
			return;
		}
		
		// The target path is formed by appending the app name directly to the web root.
		ProgressThread progressThread=new ProgressThread(this,AppUtil.getWebRoot()+appName);
		progressThread.start();
	}

	//托盘
	public void systemTray()
	{
		// Any failure while building the tray is swallowed, so the app runs without one.
		// windowIconified then finds no tray icon and leaves the window iconified instead of
		// hidden.
		try
		{
			if(SystemTray.isSupported())
			{
				SystemTray st=SystemTray.getSystemTray();

				Image image=Toolkit.getDefaultToolkit().getImage(AppUtil.getWorkPath("tomcat/erp.gif"));
				//設置托盤圖標
				TrayIcon ti=new TrayIcon(image);

				//設置圖標上的提示語
				ti.setToolTip(AppConfig.getAppTitle());

				//给托盘添加左键响应
				ti.addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
					{
						// Only the left button restores the window; the right button opens the
						// popup menu.
						if(e.getButton()==MouseEvent.BUTTON1)
						{
							self.setVisible(true);
							// Making the window visible alone would leave it iconified, so its
							// state is also reset.
							self.setState(JFrame.NORMAL);
						}
					}
				});

				//创建托盘菜单
				PopupMenu p=new PopupMenu("OK");
				//添加托盘项
				MenuItem about=new MenuItem("打开");
				about.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						self.setVisible(true);
						self.setState(JFrame.NORMAL); //恢复窗口的正常状态

					}
				});
				p.add(about);
				//添加分隔线
				p.addSeparator();

				MenuItem m=new MenuItem("退出");
				m.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						//----退出前验证!!
							int i=JOptionPane.showConfirmDialog(null,"确定要退出系统吗？","退出系统",JOptionPane.YES_NO_OPTION);
							if(i==JOptionPane.YES_OPTION)
							{
								// As with the window close, disposing leads to windowClosed, which
								// exits the process.
								Manager.this.dispose(); //释放窗口，随后在windowClosed中退出程序
							}
						//----------
					}
				});
				p.add(m);

				//設置托盤的各个屬性
				ti.setPopupMenu(p);

				//添加工作到系統托盤
				st.add(ti);
			}
		}
		catch(Exception e1)
		{
		}
	}

	public static void main(String[] args)
	{
		try
		{
			// Construction must come first, because startService relies on the buttons and cell
			// editors built in the constructor. Autorun then goes through the same port check as a
			// button click.
			Manager mainFrame=new Manager(AppConfig.getAppTitle());

			mainFrame.setVisible(true);
			mainFrame.initServer();
			
			if(AppConfig.getAutoRun()){
				mainFrame.startService();
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

}
