/*
 * A business response whose data field holds a list of Project objects, read through getData.
 */
package com.gardevik.field365.module.project;

import com.gardevik.field365.base.BaseBusinessResponse;
import com.gardevik.field365.models.Project;

import java.util.List;

public class GetProjectResponse extends BaseBusinessResponse {
	private List<Project> data;

	public List<Project> getData() {
		return data;
	}
	
}
