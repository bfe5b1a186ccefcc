/*
 * Lists installed applications as table rows, one per subdirectory of the web root. Each row is a
 * map whose keys are named by fields, in the same order as the column headers. The constructor and
 * updateDatas rebuild the list from disk, and updateDatas also fires a change event so the table
 * redraws.
 */
package com.pelromex.erp.manager;

import com.pelromex.erp.manager.util.UpdateUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class AppTableModel extends AbstractTableModel {

	private String[] columns = { "应用名称", "数据库名", "程序版本", "" };
	private String[] fields = { "name", "db", "file_version", "update" };
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

	public AppTableModel() {

		datas = getAppList();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return super.getColumnClass(columnIndex);
	}

	@Override
	public String getColumnName(int column) {
		return columns[column];
	}

	@Override
	public int getColumnCount() {

		return columns.length;
	}

	@Override
	public int getRowCount() {
		return datas.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return datas.get(rowIndex).get(fields[columnIndex]);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the last column is editable, which lets the button editor take clicks there.
		if (columnIndex == columns.length - 1) {
			return true;
		} else {
			return false;
		}
	}

	public void updateDatas() {
		datas = getAppList();
		this.fireTableDataChanged();
	}

	/**
	 * 取已安装的应用列表
	 */
	public List<Map<String, String>> getAppList() {
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		File webRoot = new File(AppConfig.getWebRoot());
		// A web root that does not exist yields an empty list, so the table shows no rows.
		if (!webRoot.exists()) {
			return datas;
		}

		File[] apps = webRoot.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}

		});

		for (int i = 0; i < apps.length; i++) {
			// Appending an empty string turns whatever getLocalVersion returns into the text shown
			// in the version column.
			String version = UpdateUtil.getLocalVersion(apps[i].getName())+ "";
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", apps[i].getName());
			row.put("db", UpdateUtil.getDbName(apps[i].getName()));
			row.put("file_version", version);
			row.put("update", "");
			datas.add(row);
		}

		return datas;

	}
}
