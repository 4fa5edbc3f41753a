/*
 * Asks at runtime for storage, camera and microphone permissions, then closes itself. On Android
 * 6.0 or later it collects the permissions not yet granted and requests them all in one dialog. If
 * none are missing, or on older versions, onCreate finishes the activity at once. Otherwise it
 * stays open until the permission result arrives and then finishes.
 */
package com.evvilio.rtc.dcloud.video;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 专门用动态申请AV系列权限
 */
public class RTCActivity extends Activity {

	private static final String TAG = "RTCActivity";

	private static final int REQ_PERMISSION_CODE = 0x1000; // 权限申请返回
	/**
	 * Reset to 0 after each response so a later request starts counting from zero.
	 */
	private int mGrantedCount = 0;// 申请权限时的返回权限数量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 检查权限
		boolean havePermissions = checkPermission();
		if (havePermissions) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * 检测权限
	 */
	private boolean checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionsList = new ArrayList<>();

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) { // 检测写SD卡权限
				permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			}
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) { // 检测相机权限
				permissionsList.add(Manifest.permission.CAMERA);
			}

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) { // 检测录音权限
				permissionsList.add(Manifest.permission.RECORD_AUDIO);
			}

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) { // 检测读SD卡权限
				permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			// 没有权限的请求权限
			if (permissionsList.size() != 0) {
				ActivityCompat.requestPermissions(this,
						permissionsList.toArray(new String[0]),
						REQ_PERMISSION_CODE); // 请求权限
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Other request codes only reach the superclass. Example: 3 requested and 2 granted gives
		// a count of 2 against a length of 3, and the activity finishes.
		if (requestCode == REQ_PERMISSION_CODE) {
			// 统计已授予的权限数量
			for (int result : grantResults) {
				if (result == PackageManager.PERMISSION_GRANTED) {
					mGrantedCount++;
				}
			}

			if (mGrantedCount == permissions.length) {
				finish();
			} else {
				finish();
			}
			mGrantedCount = 0;
		}
	}
}
