/*
 * Version form of BaseFile; type code 1 saves under version/ and is the only type the presenter
 * links to tree rows for progress.
 */
package com.gardevik.field365.module.tuku.info;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 图纸版本
 */
@Table(name = "com_gardevik_field365_module_mainpage_data_FileVersion")
public class FileVersion extends BaseFile {

    public String versionName;

    @Override
    public int getBaseFileType() {
        return 1;
    }
}
