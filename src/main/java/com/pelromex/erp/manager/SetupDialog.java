/*
 * Shows a fixed-size dialog that creates a new application under the web root, either by cloning
 * an existing application directory or by an online download. The user enters a unique name and
 * picks a mode, and the start button calls copySetup or onlineSetup. Each of these validates the
 * name, asks for confirmation, locks the inputs and starts a task. The task reports numbered steps
 * back through a DownloadListener, which drives the progress bar, the size labels and the step
 * label. Closing the dialog always goes through cancelSetup, which can stop a running task and
 * remove the half-built application before disposing.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.event.DownloadListener;
import com.pelromex.erp.manager.event.TaskEndListener;
import com.pelromex.erp.manager.task.CopySetupTask;
import com.pelromex.erp.manager.task.OnlineSetupTask;
import com.pelromex.erp.manager.task.ProgressThread;
import com.pelromex.erp.manager.util.AppUtil;
import com.pelromex.erp.manager.util.Convert;
import com.pelromex.erp.manager.util.UI;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/***
 * 安装窗口
 */
public class SetupDialog extends JDialog {

	private static final long serialVersionUID = 1929760049390680909L;
	/**
	 * Stay null until the matching setup starts, so cancelSetup only prompts for a task that was
	 * actually launched and has not finished.
	 */
	private OnlineSetupTask onlineTask = null;
	private CopySetupTask copyTask = null;
	private JTextField txtAppName;
	private JComboBox cmbSetupType;
	private JPanel copyPanel;
	private JComboBox appList;
	private JProgressBar bar;
	private JLabel lblStep;
	/**
	 * Lets the anonymous TaskEndListener callbacks dispose this dialog.
	 */
	private SetupDialog self;
	private Manager manager;
	/**
	 * Holds the selected install mode text, which the start button compares against the two combo
	 * entries to choose copySetup or onlineSetup.
	 */
	private String type;
	private JButton btnSetup;
    private JPanel onlinePanel;
	private JLabel lblFileSize;
	private JLabel lblDownSize;
	private JLabel lblFileSizeValue;
	private JLabel lblDownSizeValue;
	private String destDir;
	private String destAppName;
	
	/**
	 * 创建对话框
	 */
	public SetupDialog(Frame owner, String title, boolean modal){
		super(owner, title, modal);
		this.manager = (Manager)owner;
		this.self = this;
		this.setSize(440,300);//宽度440高度300
		this.setResizable(false);
		this.setLocationRelativeTo(null);
		// Closing is handled manually so that the window button goes through cancelSetup, the same
		// path as the close button, and can ask before abandoning a running install.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e) {
				cancelSetup();
			}
		});
		
		this.setLayout(new FlowLayout(FlowLayout.LEFT,6,5));
		
		//应用名称编辑框
		JPanel panel1 = UI.newPanel();
		panel1.add(UI.newLable("应用名称"));
		txtAppName = new JTextField();
		txtAppName.setPreferredSize(new Dimension(120,20));
		panel1.add(txtAppName);
		panel1.add(new JLabel("必填, 应用名称必须唯一"));
		getContentPane().add(panel1);
        // A strut far wider than the 440-pixel dialog fills the rest of the FlowLayout row, so the
        // next panel wraps onto its own line; the later struts repeat this.
        getContentPane().add(Box.createHorizontalStrut(3000));
		
		//安装类型下拉列表
		JPanel panel2 = UI.newPanel();
		panel2.add(UI.newLable("安装方式"));
		cmbSetupType = new JComboBox();
		cmbSetupType.setPreferredSize(new Dimension(120,20));
		cmbSetupType.addItem("克隆安装");
		cmbSetupType.addItem("在线安装");
		panel2.add(cmbSetupType);
		panel2.add(new JLabel("在线安装方式要求电脑必须上网"));
		getContentPane().add(panel2);
		getContentPane().add(Box.createHorizontalStrut(3000));
		
		//安装类型下拉列表事件侦听
		cmbSetupType.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				String itemName = e.getItem().toString();
                if (e.getStateChange() == ItemEvent.SELECTED) {
                	//获取选中的选项
                	type = itemName;
                	// Clone mode refreshes the source list and shows the source picker, and it
                	// relabels the progress value as copied; online mode hides the picker and
                	// labels it as downloaded.
                	if("克隆安装".equals(itemName)){
                		initAppList();
                		copyPanel.setVisible(true);
                		lblDownSize.setText("已复制");
                    }
                    else{
                    	lblDownSize.setText("已下载");
                    	copyPanel.setVisible(false);
                    }
                }
			}
		});
		
		//默认选中
		this.type = cmbSetupType.getItemAt(0).toString();
		
		//克隆操作面板
		copyPanel = UI.newPanel();
		copyPanel.add(UI.newLable("克隆目标"));
		appList = new JComboBox();
		appList.setPreferredSize(new Dimension(120,20));
		copyPanel.add(appList);
		initAppList();
		getContentPane().add(copyPanel);
        getContentPane().add(Box.createHorizontalStrut(3000));
        
        //文件大小和已下载值
        onlinePanel = UI.newPanel();
		lblFileSize = UI.newLable("文件大小：");
		onlinePanel.add(lblFileSize);
		lblFileSizeValue = UI.newValueLable("未知");
		lblFileSizeValue.setPreferredSize(new Dimension(90,20));
		onlinePanel.add(lblFileSizeValue);
        lblDownSize = UI.newLable("已复制：");
        onlinePanel.add(lblDownSize);
        lblDownSizeValue = UI.newValueLable("未知");
        lblDownSizeValue.setPreferredSize(new Dimension(90,20));
        onlinePanel.add(lblDownSizeValue);
        getContentPane().add(onlinePanel);
        
        //进度条
        bar = new JProgressBar(JProgressBar.HORIZONTAL);
        bar.setPreferredSize(new Dimension(420,20));
        bar.setStringPainted(true);
        bar.setMinimum(0);
        bar.setMaximum(100);
        getContentPane().add(bar);
        getContentPane().add(Box.createHorizontalStrut(3000));
        
       //步骤
       lblStep = new JLabel(" ");
       getContentPane().add(lblStep);
       getContentPane().add(Box.createHorizontalStrut(3000));
       
       btnSetup = new JButton("开始安装");
       btnSetup.addActionListener(new ActionListener(){
		   public void actionPerformed(ActionEvent e){
			   if("克隆安装".equals(SetupDialog.this.type)){
				   copySetup();
			   }
			   else if("在线安装".equals(SetupDialog.this.type)){
				   onlineSetup();
			   }
		    }
	   });
       JButton closeBtn = new JButton("关闭");
       closeBtn.addActionListener(new ActionListener(){
		   public void actionPerformed(ActionEvent e){
			   cancelSetup();
		    }
	   });
       this.getContentPane().add(btnSetup);
       this.getContentPane().add(closeBtn);
	   this.getContentPane().add(Box.createHorizontalStrut(3000));
	   
	   // With no directories to clone from, the constructor switches to online mode, which fires
	   // the listener above and hides the clone panel.
	   if(this.appList.getItemCount() <= 0){
		   this.cmbSetupType.setSelectedIndex(1);
	   }
	}
	
	/**
	 * 开启克隆安装任务
	 */
	public void copySetup(){
		//克隆源
		if(this.appList.getItemCount()<=0){
			JOptionPane.showMessageDialog(null, "找不到克隆目标应用!");
			return;
		}
		// The source is the chosen directory name in the clone list; the item-count check above
		// guarantees a selection exists.
		String srcName = this.appList.getSelectedItem().toString();
		//克隆目标
		String destName = this.txtAppName.getText().trim();
		if(destName==null||"".equals(destName)){
			JOptionPane.showMessageDialog(null, "应用名称不能为空!");
			return;
		}
		// Both paths are formed by plain concatenation, so the web root value must already end
		// with a separator.
		final String srcDir = AppConfig.getWebRoot() + srcName;
		final String destDir = AppConfig.getWebRoot() + destName;

		File srcDirFile = new File(srcDir);
		if(!srcDirFile.exists()){
			JOptionPane.showMessageDialog(null,"要克隆的应用【"+srcName+"】不存在!");
			return;
		}
		File destDirFile = new File(destDir);
		// Refusing an existing target keeps the clone from writing into, and the cancel path from
		// deleting, another application's directory.
		if(destDirFile.exists()){
			JOptionPane.showMessageDialog(null, "应用名称已存在，请更改为其他名称!");
			return;
		}

		int res = JOptionPane.showConfirmDialog(null,
				"确定以名称【"+destName+"】创建应用?",
				"克隆安装",
				JOptionPane.YES_NO_OPTION);
		if(res!=JOptionPane.YES_OPTION){
			return;//取消
		}

		// The name field stays read-only from here on, so cancelSetup rebuilds the same target
		// path from it.
		btnSetup.setEnabled(false);
		txtAppName.setEditable(false);
		cmbSetupType.setEnabled(false);
		copyTask = new CopySetupTask(srcDir, destDir, new DownloadListener(){
			@Override
			public void step(int step, long size, long current, String msg) {
				// Step 2 is progress: the percentage is current*100.0/size, for example 512 of
				// 2048 bytes gives 25.
				if(step==2){
					bar.setValue(Convert.getInt(current*100.0/size, 0));
					lblDownSizeValue.setText(getSize(current));
				}
				else if(step==0){
					btnSetup.setEnabled(false);
					cmbSetupType.setEnabled(false);
					bar.setValue(0);
					lblStep.setText(msg);
				}
				else if(step==1){
					// Step 1 carries the total size, which fills the file-size label before
					// progress begins.
					lblFileSizeValue.setText(getSize(size));
					bar.setValue(Convert.getInt(current*100.0/size, 0));
					lblStep.setText(msg);
				}
				else if(step==3){
					bar.setValue(100);
					lblStep.setText(msg);
					btnSetup.setVisible(false);
					initAppList();
					manager.updateTable();
				}
			}
		});
		copyTask.start();
	}
	
	//获取文件大小
	private String getSize(long fileSize){
		// Sizes above 1048576 bytes are shown in megabytes and the rest in kilobytes, each rounded
		// to two places; exactly 1048576 bytes takes the kilobyte branch and shows as 1024 K.
		if(fileSize>1024*1024){
			return Convert.round(fileSize/1024.0/1024.0,2)+"M";
		}
		else{
			return Convert.round(fileSize/1024.0,2)+"K";
		}
	}
	
	/**
	 * 开启在线安装任务
	 */
	public void onlineSetup(){
		String destName = this.txtAppName.getText().trim();
		if(destName==null||"".equals(destName)){
			JOptionPane.showMessageDialog(null, "应用名称不能为空!");
			return;
		}
		
		String destDir = AppConfig.getWebRoot() + destName;
		File destDirFile = new File(destDir);
		if(destDirFile.exists()){
			JOptionPane.showMessageDialog(null, "应用名称已存在，请更改为其他名称!");
			return;
		}
		
		int res = JOptionPane.showConfirmDialog(null, 
				"确定以名称【"+destName+"】创建应用?", 
				"在线安装", 
				JOptionPane.YES_NO_OPTION);
		if(res!=JOptionPane.YES_OPTION){
			return;//取消
		}
		
		btnSetup.setEnabled(false);
		txtAppName.setEditable(false);
		cmbSetupType.setEnabled(false);
		onlineTask = new OnlineSetupTask(destName, new DownloadListener(){
			@Override
			public void step(int step, long size, long current, String msg) {
				// Online steps run from 0 (connecting) and 1 (size known) through 2 (progress) and
				// 3 (downloaded) to 4 and 5 (unpacking and unpacked); step -1 reports failure.
				if(step==2){
					bar.setValue(Convert.getInt(current*100.0/size, 0));
					lblDownSizeValue.setText(getSize(current));
				}
				else if(step==0){
					bar.setValue(0);
					lblStep.setText("开始连接下载服务器...");
				}
				else if(step==1){
					lblFileSizeValue.setText(getSize(size));
					lblStep.setText("开始从服务器下载文件...");
				}
				else if(step==3){//下载完毕
					lblStep.setText(msg);
					bar.setValue(100);
				}
				else if(step==4){//解压缩
					lblStep.setText(msg);
				}
				else if(step==5){//解压缩完毕
					lblStep.setText(msg);
					bar.setValue(120);
					btnSetup.setVisible(false);
					manager.updateTable();
				}
				else if(step==-1){
					txtAppName.setEditable(true);
					btnSetup.setEnabled(true);
					cmbSetupType.setEnabled(true);
					bar.setValue(0);
					lblStep.setText("下载失败："+msg);
				}
			}
		});
		onlineTask.start();
	}
	
	/**
	 * 初始化可克隆应用列表
	 */
	public void initAppList(){
		// Lists only the directories directly under the web root as clone sources; if the web root
		// is missing, the existing items are left unchanged.
		File webRoot = new File(AppUtil.getWebRoot());
		if(webRoot.exists()){
			File[] apps = webRoot.listFiles(new FileFilter(){
				public boolean accept(File file){
					return file.isDirectory();
				}
			});
			// The list is cleared first because this runs again after every mode switch to clone
			// and after a finished copy, and it would otherwise accumulate duplicates.
			this.appList.removeAllItems();
			for(int i = 0; i < apps.length; i++){
				this.appList.addItem(apps[i].getName());
			}
		}
	}
	
	/**
	 * 取消安装
	 */
	public void cancelSetup(){
		// A running task is stopped only after the user confirms; answering no returns and leaves
		// both the task and the dialog running.
		if(onlineTask!=null&&!onlineTask.isFinished()){
			int res = JOptionPane.showConfirmDialog(null,
					"应用正在安装中, 强行停止将删除该应用，是否继续？",
					"",
					JOptionPane.YES_NO_OPTION);
			if(res!=JOptionPane.YES_OPTION){
				return;//如果选【否】返回
			}

			onlineTask.end(new TaskEndListener() {
				public void complete() {
					// The callback derives the directory from the locked name field, the same name
					// that the task was installing to, and hands its removal to a ProgressThread.
					String appName = txtAppName.getText().trim();
					String appDir = AppConfig.getWebRoot() + appName;
					ProgressThread removeTask = new ProgressThread(manager, appDir);
					removeTask.start();
					self.dispose();
				}
			});
		}
		if(copyTask!=null&&!copyTask.isFinished()){
			int res = JOptionPane.showConfirmDialog(null,
					"应用正在安装中, 强行停止将删除该应用，是否继续？",
					"",
					JOptionPane.YES_NO_OPTION);
			if(res!=JOptionPane.YES_OPTION){
				return;//如果选【否】返回
			}

			copyTask.end(new TaskEndListener() {
				public void complete() {
					String appName = txtAppName.getText().trim();
					String appDir = AppConfig.getWebRoot() + appName;
					ProgressThread removeTask = new ProgressThread(manager, appDir);
					removeTask.start();
					self.dispose();
				}
			});
		}
		// Reached when no task is running or after end was requested, so the dialog is disposed in
		// every path except a declined confirmation.
		self.dispose();
	}
}
