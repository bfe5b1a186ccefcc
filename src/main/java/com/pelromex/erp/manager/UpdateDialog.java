/*
 * Shows a dialog that updates one named application, either by downloading a patch from the server
 * or from a local .zip patch file the user picks. The constructor reads the local version and
 * download URL, builds the bottom buttons and the two tabs, then starts a background task that
 * fills in the server version once it answers. The start button runs onlineUpdate or fileUpdate
 * depending on the selected tab. Online updates hand a listener to a DownloadTask whose step codes
 * drive the progress bar and labels, then apply the patch and refresh the owning Manager's table.
 * Both tab builders assign some of the same label fields, so after construction those fields point
 * at the file tab's labels.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.event.DownloadListener;
import com.pelromex.erp.manager.event.TaskListener;
import com.pelromex.erp.manager.task.DownloadTask;
import com.pelromex.erp.manager.task.GetVersionTask;
import com.pelromex.erp.manager.util.AppUtil;
import com.pelromex.erp.manager.util.Convert;
import com.pelromex.erp.manager.util.UI;
import com.pelromex.erp.manager.util.UpdateUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

public class UpdateDialog extends JDialog {

	/**
	 * Same object as UpdateDialog.this; the anonymous listeners use it as the chooser parent and
	 * to call the update methods.
	 */
	private UpdateDialog self = null;

	/**
	 * Set only by onlineUpdate and null until a download starts; the exit button ends it if
	 * present.
	 */
	private DownloadTask downTask = null;

	private String updateUrl;
	private String appName;
	/**
	 * Read once at construction and used for the download URL and the version labels; onlineUpdate
	 * reads the version again instead of using this value.
	 */
	private long localVersion;
	/**
	 * Set by onlineUpdate before the download starts and read by the step 3 callback, so the same
	 * patch that was downloaded is applied.
	 */
	private String patchFileName;

	private JLabel lblAppName;
	private JLabel lblUpdateUrl;

	private JLabel lblServerVersion;
	private JLabel lblLocalVersion;

	private JLabel lblFileSize;
	private JLabel lblDownSize;

	private JLabel lblAppNameValue;
	private JLabel lblUpdateUrlValue;

	private JLabel lblServerVersionValue;
	private JLabel lblLocalVersionValue;

	private JLabel lblFileSizeValue;
	private JLabel lblDownSizeValue;

	// 显示当前进度
	private JLabel lblStep;
	// 进度条
	private JProgressBar bar;
	// 查看更新内容按钮
	private JButton btnShowLog;
	// 开始更新按钮
	private JButton btnStart;
	// 取消按钮
	private JButton btnCancel;

	/**
	 * The owner frame, cast in the constructor; its table is refreshed after a successful online
	 * update.
	 */
	private Manager manager;

	private JButton fileSelect;

	private JTabbedPane tabbedPane;

	/**
	 * Holds the chosen patch path; empty text means no file is chosen, which fileUpdate checks
	 * first.
	 */
	private JLabel lblFileValue;

	/**
	 * Holds the patch version text, which fileUpdate parses as a long.
	 */
	private JLabel patchVersionValue;

	public UpdateDialog(Frame owner, String appName, boolean modal) {
		super(owner, "更新应用【" + appName + "】", modal);
		this.appName = appName;
		localVersion = UpdateUtil.getLocalVersion(appName);
		updateUrl = AppConfig.getDownloadUrl(localVersion);
		// 处理容器
		self = this;
		// Throws ClassCastException if owner is not a Manager.
		manager = (Manager) owner;
		setSize(500, 320);
		setLocationRelativeTo(null);
		setLayout(new BorderLayout());
		// 添加底部面板
		getContentPane().add(this.createSouthPane(), BorderLayout.SOUTH);
		// The online tab is index 0 and the file tab index 1; the start button dispatches on these
		// indices.
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("在线升级", createOnlinePane());
		tabbedPane.addTab("补丁文件升级", createFilePane());
		tabbedPane.setSelectedIndex(0);
		this.add(tabbedPane, BorderLayout.CENTER);
		// 异步获取服务端最新版本
		new GetVersionTask(new TaskListener() {

			@Override
			public void complete(Map<String, Object> result) {
				// Status 1 means the server answered; any other status shows the info text
				// instead. The label already exists because createOnlinePane ran before this task
				// started.
				int status = Convert.getInt(result.get("status"), 0);
				if (status == 1) {
					int version = Convert.getInt(result.get("version"), 0);
					lblServerVersionValue.setText(String.valueOf(version));
				} else {
					String info = Convert.getString(result.get("info"), "");
					lblServerVersionValue.setText("获取失败:" + info);
				}
			}
		}).start();
	}
	
	

	public JPanel createOnlinePane() {
		// 创建本板Panel
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 5));
		lblAppName = UI.newLable("应用名称：");
		lblAppNameValue = UI.newValueLable(appName);
		panel.add(lblAppName);
		panel.add(lblAppNameValue);
		// Each strut is 3000 pixels wide, more than the 500 pixel dialog, so FlowLayout wraps and
		// the next component starts a new row.
		panel.add(Box.createHorizontalStrut(3000));
		lblLocalVersion = UI.newLable("当前版本：");
		lblLocalVersionValue = UI.newValueLable(String.valueOf(localVersion));
		panel.add(lblLocalVersion);
		panel.add(lblLocalVersionValue);
		panel.add(Box.createHorizontalStrut(3000));
		lblUpdateUrl = UI.newLable("补丁地址：");
		panel.add(lblUpdateUrl);
		lblUpdateUrlValue = UI.newValueLable(updateUrl);
		lblUpdateUrlValue.setPreferredSize(new Dimension(324, 20));
		panel.add(lblUpdateUrlValue);
		final JButton copy = new JButton("复制");
		copy.setPreferredSize(new Dimension(60, 20));
		copy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Clipboard clip = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				// 直接将字符串复制到粘贴板
				Transferable tText = new StringSelection(updateUrl);
				// Copies the updateUrl field rather than the label text.
				clip.setContents(tText, null);
			}

		});
		panel.add(copy);
		panel.add(Box.createHorizontalStrut(3000));
		lblServerVersion = UI.newLable("最新版本：");
		panel.add(lblServerVersion);
		lblServerVersionValue = UI.newValueLable("获取中...");
		panel.add(lblServerVersionValue);
		panel.add(Box.createHorizontalStrut(3000));
		lblFileSize = UI.newLable("补丁大小：");
		panel.add(lblFileSize);
		lblFileSizeValue = UI.newValueLable("未知");
		lblFileSizeValue.setPreferredSize(new Dimension(90, 20));
		panel.add(lblFileSizeValue);
		lblDownSize = UI.newLable("已下载：");
		panel.add(lblDownSize);
		lblDownSizeValue = UI.newValueLable("未知");
		lblDownSizeValue.setPreferredSize(new Dimension(90, 20));
		panel.add(lblDownSizeValue);
		btnShowLog = new JButton("查看更新内容");
		btnShowLog.setPreferredSize(new Dimension(120, 20));
		btnShowLog.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				LogDialog logDialog = new LogDialog(null, "更新内容", false);
				logDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE); // 设置窗体关闭方式
				logDialog.setVisible(true);
			}

		});
		panel.add(btnShowLog);
		panel.add(Box.createHorizontalStrut(3000));
		bar = new JProgressBar(JProgressBar.HORIZONTAL);
		bar.setPreferredSize(new Dimension(465, 20));
		bar.setStringPainted(true);
		bar.setMinimum(0);
		// The range is 0 to 120: download progress fills 0 to 100 and a finished update sets 120.
		// The painted percent therefore reads about 83% when the download ends and 100% only after
		// the patch is applied.
		bar.setMaximum(120);
		panel.add(bar);
		panel.add(Box.createHorizontalStrut(3000));
		lblStep = new JLabel(" ");
		panel.add(lblStep);
		panel.add(Box.createHorizontalStrut(3000));

		return panel;
	}

	public JPanel createFilePane() {
		// 创建本板Panel
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 5));
		// These assignments replace the online tab's labels in the same fields, so the
		// lblLocalVersionValue that fileUpdate later reads is this tab's label.
		lblAppName = UI.newLable("应用名称：");
		lblAppNameValue = UI.newValueLable(appName);
		panel.add(lblAppName);
		panel.add(lblAppNameValue);
		panel.add(Box.createHorizontalStrut(3000));
		lblLocalVersion = UI.newLable("当前版本：");
		lblLocalVersionValue = UI.newValueLable(String.valueOf(localVersion));
		panel.add(lblLocalVersion);
		panel.add(lblLocalVersionValue);
		panel.add(Box.createHorizontalStrut(3000));
		JLabel lblFileName = UI.newLable("补丁文件:");
		lblFileValue = UI.newValueLable("");
		lblFileValue.setPreferredSize(new Dimension(290, 20));
		fileSelect = new JButton("选择文件...");
		fileSelect.setPreferredSize(new Dimension(95, 20));
		JLabel patchFileSize = UI.newLable("文件大小：");
		final JLabel patchFileSizeValue = UI.newValueLable("未知");
		patchFileSizeValue.setPreferredSize(new Dimension(155, 20));
		JLabel patchVersion = UI.newLable("文件版本:");
		patchVersionValue = UI.newValueLable("未知");
		patchVersionValue.setPreferredSize(new Dimension(155, 20));
		fileSelect.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final JFileChooser fileChooser = new JFileChooser();
				// Directories can be picked as well; the branch below rejects them with a message
				// and resets the three labels.
				fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fileChooser.setFileFilter(swingFileFilter);
				int sign = fileChooser.showOpenDialog(self);
				if (sign == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fileChooser.getSelectedFile();
					if (selectedFile.isDirectory()) {
						lblFileValue.setText("");
						patchFileSizeValue.setText("未知");
						patchVersionValue.setText("未知");
						JOptionPane.showMessageDialog(null, "未选择补丁文件!");
					} else {
						lblFileValue.setText(selectedFile.getAbsolutePath());
						long size = AppUtil.getDirSize(selectedFile.getAbsolutePath(), "");
						patchFileSizeValue.setText(getSize(size));
						String version = UpdateUtil.getPatchVersion(selectedFile.getAbsolutePath());
						// If no version is read, the label keeps its previous text, such as the
						// placeholder, and fileUpdate will then fail to parse it.
						if(version != null){
							patchVersionValue.setText(version);
						}
					}
				}
			}
		});
		panel.add(lblFileName);
		panel.add(lblFileValue);
		panel.add(fileSelect);
		panel.add(Box.createHorizontalStrut(3000));
		panel.add(patchFileSize);
		panel.add(patchFileSizeValue);
		panel.add(patchVersion);
		panel.add(patchVersionValue);
		return panel;
	}

	/**
	 * Accepts directories so the chooser can navigate into them. A file passes only if its name
	 * ends in .zip in any case and the dot is not at position 0: patch.ZIP passes, .zip alone does
	 * not.
	 */
	private FileFilter swingFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}
			String name = file.getName();
			int index = name.lastIndexOf(".");
			if (index > 0) {
				String type = name.substring(index).toUpperCase();
				if (type.equalsIgnoreCase(".zip")) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return "压缩文件（.zip）";
		}
	};

	public JPanel createSouthPane() {
		// 创建南板Panel
		JPanel panel = new JPanel();
		// 添加"开始更新"按钮
		btnStart = new JButton("开始更新");
		btnStart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any other index does nothing.
				if (tabbedPane.getSelectedIndex() == 0) {
					self.onlineUpdate();
				} else if (tabbedPane.getSelectedIndex() == 1) {
					self.fileUpdate();
				}
			}

		});
		panel.add(btnStart);
		// 添加"退出"按钮
		btnCancel = new JButton("退 出");
		panel.add(btnCancel);
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ends a started download before the dialog is disposed.
				if (downTask != null) {
					downTask.end();
				}
				self.dispose();
			}
		});

		// 返回南板Panel
		return panel;
	}

	private String getSize(long fileSize) {
		// Sizes above 1 MiB are shown in megabytes, others in kilobytes, both rounded to two
		// places. 1572864 bytes is shown as 1.5 megabytes, while exactly 1048576 is not greater
		// and is shown as 1024 kilobytes.
		if (fileSize > 1024 * 1024) {
			return Convert.round(fileSize / 1024.0 / 1024, 2) + "M";
		} else {
			return Convert.round(fileSize / 1024.0, 2) + "K";
		}
	}

	public void fileUpdate() {
		final String fileName = lblFileValue.getText();
		if ("".equals(fileName)) {
			JOptionPane.showMessageDialog(null, "请选择补丁文件!");
			return;
		}
		
		// The patch is applied on a separate thread, so the dialog does not block while
		// UpdateUtil.update runs.
		Thread fileUpdate = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Both labels must hold numbers; placeholder text makes parseLong throw, and
					// the catch reports that as an update failure. With local 5 and patch 5 the
					// user must confirm the overwrite, and any answer but yes stops here.
					long appVersion = Long.parseLong(lblLocalVersionValue.getText().trim());
					long fileVersion = Long.parseLong(patchVersionValue.getText().trim());
					if(appVersion >= fileVersion){
						if(JOptionPane.showConfirmDialog(null, "此补丁文件已升级,确认将覆盖原文件!", "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
							return;
						}
					}
					// The button stays disabled while the patch applies and is re-enabled on
					// success or in the catch.
					btnStart.setEnabled(false);
					UpdateUtil.update(fileName, appName);
					btnStart.setEnabled(true);
					JOptionPane.showMessageDialog(null, "补丁文件更新成功!");
				} catch (Exception e) {
					e.printStackTrace();
					btnStart.setEnabled(true);
					JOptionPane.showMessageDialog(null, "补丁文件更新失败：" + e.getMessage());
				}
			}
		});
		fileUpdate.start();
	}

	// 点击更新按钮
	public void onlineUpdate() {
		// The local version is read again as an int that shadows the field, and the server is
		// asked synchronously; -1 means the server version could not be fetched.
		int localVersion = UpdateUtil.getLocalVersion(appName);
		// 向服务器获取服务端版本值
		int serverVersion = UpdateUtil.getServerVersion();
		if (serverVersion == -1) {
			JOptionPane.showMessageDialog(null, "无法获取到服务端版本，请检查网络连接是否异常!");
			return;
		} else {
			if (localVersion >= serverVersion) {
				JOptionPane.showMessageDialog(null, "软件已经是最新版本，无需更新!");
				return;
			}
		}
		// The name depends on both versions and is kept in the field for the step 3 callback.
		patchFileName = UpdateUtil.getUpdateFileName(localVersion, serverVersion);
		// 启动下载线程下载补丁
		downTask = new DownloadTask(localVersion, patchFileName, new DownloadListener() {

			@Override
			public void step(int step, long fileSize, long downSize, String msg) {
				// Step 0 means connecting, 1 brings the total size, 2 reports progress, 3 means
				// the download is complete and -1 carries a failure message. For step 2, 512000 of
				// 1024000 bytes gives 50.0, so the bar shows 50 of 120.
				if (step == 2) {
					bar.setValue(Convert.getInt(downSize * 100.0 / fileSize, 0));
					lblDownSizeValue.setText(getSize(downSize));
				} else if (step == 0) {
					bar.setValue(0);
					lblStep.setText("开始连接下载服务器...");
				} else if (step == 1) {
					lblFileSizeValue.setText(getSize(fileSize));
					lblStep.setText("开始从服务器下载文件...");
				} else if (step == 3) {
					lblStep.setText("补丁下载完毕，开始更新...");
					// The downloaded patch is applied inside the listener callback. On success the
					// bar is filled to 120 and the Manager's table refreshed; on failure only the
					// step label changes.
					try {
						// 更新补丁
						UpdateUtil.update(patchFileName, appName);
						// 更新完成
						bar.setValue(120);
						lblStep.setText("更新完成!");
						manager.updateTable();
					} catch (Exception e) {
						e.printStackTrace();
						lblStep.setText("更新失败：" + e.getMessage());
					}
				} else if (step == -1) {
					bar.setValue(0);
					lblStep.setText("下载失败：" + msg);
				}
			}
		});
		downTask.start();
	}

}
