package com.zalvibex.oauthutil.interfaces;

/**
 * 没有文件标识的文件下载回调接口
 * */
public interface FileOAuthCallback extends OAuthCallback {
	/**
	 * 进度更新
	 * @param progress 下载进度
	 * @param total 下载内容总量
	 * */
	public void onUpdateProgress(int progress, int total);
}
