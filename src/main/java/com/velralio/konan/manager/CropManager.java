/*
 * Holds one shared set of camera-screen and hint-screen sizes behind a lazily created instance, so
 * one screen can store sizes with the setters and another read them through getInstance. Each
 * value is 0 until its setter runs, and getInstance is unsynchronized.
 */
package com.velralio.konan.manager;

/**
 * A simple singleton class which holds the
 * camera and hint screen sizes used for cropping.
 */
public class CropManager {
	
	int cameraScreenWidth;
	int cameraScreenHeight;
	int hintScreenWidth;
	int hintScreenHeight;
	
	static CropManager mManager;
	
	private CropManager() {
		
	}
	
	public static CropManager getInstance() {
		if (mManager == null) {
			mManager = new CropManager();
		}
		return mManager;
	}
	
	public void setCameraScreenSize(int width, int height) {
		cameraScreenWidth = width;
		cameraScreenHeight = height;
	}
	
	public void setHintScreenSize(int width, int height) {
		hintScreenWidth = width;
		hintScreenHeight = height;
	}
	
	public int getCameraScreenWidth() {
		return cameraScreenWidth;
	}
	
	public int getCameraScreenHeight() {
		return cameraScreenHeight;
	}
	
	public int getHintScreenWidth() {
		return hintScreenWidth;
	}
	
	public int getHintScreenHeight() {
		return hintScreenHeight;
	}
}
