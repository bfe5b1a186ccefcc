/*
 * Edits the web port, the manager port and the auto-run flag, and writes them to config.properties
 * through AppConfig. Saving first validates both ports. Only if the manager port differs from the
 * stored one does it check the port is free, ask for confirmation and restart the Manager's socket
 * server on it, all before anything is saved. After a save the Manager's port label is refreshed.
 * Any rejection or declined confirmation returns early and leaves the stored settings untouched.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.util.AppUtil;
import com.pelromex.erp.manager.util.Convert;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class ConfigDialog extends JDialog
{
	private JTextField	          txtWebPort;
	private JTextField	          txtManagerPort;
	private JCheckBox             autoRunCheck;
	private JButton	              btnConfig;
	private JButton	              btnCancel;
	private JDialog	              self;
	private Manager	              manager;

	private class ConfigListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			try
			{
				// Text that cannot be read as a number is handed to Convert.getInt with 0 as the
				// fallback, and validatePort then judges the result.
				int webPort = Convert.getInt(txtWebPort.getText(), 0);
				int managerPort = Convert.getInt(txtManagerPort.getText(), 0);
				if (!AppUtil.validatePort(webPort))
				{
					JOptionPane.showMessageDialog(null, "访问端口不合法，必须介于0~65535之间!");
					return;
				}
				if (!AppUtil.validatePort(managerPort))
				{
					JOptionPane.showMessageDialog(null, "管理端口不合法，必须介于0~65535之间!");
					return;
				}

				// The socket server is restarted only when the manager port changed. The restart
				// happens before the new settings are saved. A taken port keeps the old server and
				// saves nothing.
				if (managerPort != AppConfig.getManagerPort())
				{
					if (!AppUtil.isPortFree(managerPort))
					{
						JOptionPane.showMessageDialog(null, "管理端口【" + managerPort + "】已占用，请更换端口!");
						return;
					}
					if (JOptionPane.showConfirmDialog(null, "修改管理端口,将中断客户端连接!", "设置", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					{
						// The old server is marked stopped and its socket closed before a new one
						// is started on the new port.
						manager.getSocketServer().setStoped(true);
						// There is no socket to close when the server could not listen on the old port.
						if (manager.getSocketServer().getServerSocket() != null)
							manager.getSocketServer().getServerSocket().close();
						manager.startServer(managerPort);
					}
					else
					{
						return;
					}
				}

				// All three keys go in one map so saveConfig writes the file once, and the manager
				// port is saved even when unchanged.
				Map<String, String> config = new HashMap<String, String>();
				config.put("web_port", String.valueOf(webPort));
				config.put("manager_port", String.valueOf(managerPort));
				// Stored as 1 or 0, the form AppConfig.getAutoRun parses.
				config.put("auto_run", String.valueOf(autoRunCheck.isSelected() ? 1 : 0));

				AppConfig.saveConfig(config);
				// Reached only after saveConfig succeeds; a failed save jumps to the catch and
				// leaves the label unchanged.
				manager.updatePortLabel();
				JOptionPane.showMessageDialog(null, "保存设置成功!");
			}
			catch (Exception ex)
			{
				// Failures are printed and shown, and the dialog stays open.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null, "保存设置失败：" + ex.getMessage());
			}
		}
	}

	public ConfigDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		this.setSize(350, 280);
		
		this.setLocationRelativeTo(null);
		this.setResizable(false);
		this.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 15));

		// The owner must be a Manager, since the save logic calls its server and label methods;
		// any other Frame fails this cast.
		manager = (Manager) owner;

		self = this;

		getContentPane().add(new JLabel("访问端口:"));
		txtWebPort = new JTextField();
		txtWebPort.setText(String.valueOf(AppConfig.getWebPort()));
		txtWebPort.setPreferredSize(new Dimension(95, 22));
		// The web port cannot be edited while the service runs. The field still holds the stored
		// port, so saving rewrites the same value.
		if (manager.isStart())
		{
			txtWebPort.setEditable(false);
		}
		getContentPane().add(txtWebPort);

		getContentPane().add(Box.createHorizontalStrut(3000));

		getContentPane().add(new JLabel("管理端口:"));
		txtManagerPort = new JTextField();
		txtManagerPort.setText(String.valueOf(AppConfig.getManagerPort()));
		txtManagerPort.setPreferredSize(new Dimension(95, 22));
		getContentPane().add(txtManagerPort);

		getContentPane().add(Box.createHorizontalStrut(3000));
		autoRunCheck = new JCheckBox();
		autoRunCheck.setSelected(AppConfig.getAutoRun());
		getContentPane().add(autoRunCheck);
		JLabel autoRun = new JLabel("开启程序自动运行服务");
		getContentPane().add(autoRun);

		getContentPane().add(Box.createHorizontalStrut(3000));
		btnConfig = new JButton("保存配置");
		
		btnConfig.setPreferredSize(new Dimension(100, 24));
		getContentPane().add(btnConfig);
		btnConfig.addActionListener(new ConfigListener());
	
		btnCancel = new JButton("取  消");
		btnCancel.setPreferredSize(new Dimension(100, 24));
		getContentPane().add(btnCancel);
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Closing saves nothing; only the save button writes settings.
				self.dispose();
			}
		});
	}
}
