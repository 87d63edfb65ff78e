/*
 * Attachment form of BaseFile; its type code 2 sends downloads to attach/ and keys its download
 * records.
 */
package com.gardevik.field365.module.tuku.info;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 图纸附件(变更)
 */
@Table(name = "com_gardevik_field365_module_mainpage_data_FileAttach")
public class FileAttach extends BaseFile {

    public String attachType;

    @Override
    public int getBaseFileType() {
        return 2;
    }
}
