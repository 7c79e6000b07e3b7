/*
 * Report record that adds nothing to BaseInfo beyond its error code and detail.
 */
package com.dalnorix.tianwei.sdk.bo;

/**
 * 自动采集类
 * 
 *
 */
public class AutoInfo extends BaseInfo {


	public AutoInfo(String errcode, String errdetail) {
		super(errcode, errdetail);
	}

}
