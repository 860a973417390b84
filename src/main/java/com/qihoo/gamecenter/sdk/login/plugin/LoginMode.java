/*
 * Maps each ResKey constant to a fixed Chinese message; getString returns that text directly, with
 * no resource lookup and no choice by locale.
 */
package com.qihoo.gamecenter.sdk.login.plugin;

/** The login plugin's texts for the user. */
public class LoginMode {
	public enum ResKey {
		network_not_connected("网络未连接，请检查网络设置"),
		user360("360帐号"),
		io_exception("网络异常，请稍后再试"),
		reg_name_used("该用户名已被注册"),
		reg_name_vacant("用户名不能为空"),
		reg_name_invalid("用户名包含非法字符"),
		reg_name_too_long("用户名过长"),
		reg_mail_format("邮箱格式不正确"),
		reg_account_vacant("帐号不能为空"),
		reg_account_type("帐号类型错误"),
		reg_account_length("帐号长度不符合要求"),
		reg_account_invalid("帐号包含非法字符"),
		reg_account_used("该帐号已被注册"),
		reg_pwd_invalid("密码不符合要求"),
		reg_req_source("请求来源非法"),
		reg_encryption_invalid("加密方式非法"),
		reg_mid_invalid("设备标识非法"),
		reg_verify_need("请输入验证码"),
		reg_verify_error("验证码错误");

		/**
		 * Package-private, so code outside this package reads it only through getString.
		 */
		final String text;

		ResKey(String text) {
			this.text = text;
		}
	}

	public static String getString(ResKey key) {
		// A null key throws NullPointerException here.
		return key.text;
	}
}
