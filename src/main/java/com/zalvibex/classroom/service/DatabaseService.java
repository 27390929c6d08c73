/*
 * Declares check-and-update calls for classroom materials and activities by BigDecimal update
 * time, and a material dump.
 */
package com.zalvibex.classroom.service;

import java.math.BigDecimal;

public interface DatabaseService {
	
	public boolean checkAndUpdateMaterial(String classroomId, String materialId, BigDecimal updateTime);
	
	public boolean checkAndUpdateActivity(String classroomId, String activityId, BigDecimal updateTime);
	
	public void dumpMaterial();
	
}
