/*
 * Holds a reminder time for a filing item, linked by bgItemStrId and prjId and stored as an xUtils
 * row, with the user id list kept out of the table.
 */
package com.gardevik.field365.module.bg.data;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.ArrayList;
import java.util.List;

@Table(name = "com_gardevik_field365_module_attachment_data_BGReminder")
public class BGReminder {

	public long id;
	/** 服务端ID **/
	public long serverId;
	public String bgItemStrId;
	public long prjId;
	public long reminderTime;
	@Transient
	public List<Long> reminderUserIds = new ArrayList<>();
}
