package com.zalvibex.oauthutil.interfaces;

/**
 * 回调函数接口
 * */
public interface OAuthCallback {
	/** 网络访问异常 */
	public final static int CODE_NETWORK_ERROR = 0;
	/** 数据错误 */
	public final static int CODE_DATA_ERROR = 1;
	/** 登陆错误 */
	public final static int CODE_LOGIN_ERROR = 2;

	/**
	 * 执行成功回调方法
	 * @param url 文件的URL
	 * */
	void onSuccess(String url);

	/**
	 * 执行失败回调方法
	 * @param code 错误代码
	 * @param msg 错误信息
	 * */
	void onFailure(int code, String msg);
}
