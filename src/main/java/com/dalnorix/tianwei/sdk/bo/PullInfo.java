/*
 * Report record for a media playback request. It adds network type, requested domain and HTTP
 * code, play type, live and video identifiers, play history and API name to the base fields, each
 * stored exactly as passed.
 */
package com.dalnorix.tianwei.sdk.bo;

import java.io.Serializable;

/**
 * 播放数据请求采集类。用户上报音视频请求过程中的各类返回信息。
 * 
 *
 */
public class PullInfo extends BaseInfo implements Serializable {

    private String nettype = "";
    private String req_domain = "";
    private String req_httpcode = "";
    /**
     * Shadows BaseInfo's private field of the same name; the constructor fills both with the same
     * value.
     */
    private String errdetail = "";
    private String playtype = "";
    private String liveid = "";
    private String livename = "";
    private String video_id = "";
    private String index_id = "";
    private String playhist = "";
    private String apiname = "";

    public PullInfo(String errcode, String errdetail, String nettype, String req_domain, String req_httpcode, String playtype, String liveid, String livename, String video_id, String index_id, String playhist, String apiname) {
        super(errcode, errdetail);
        this.nettype = nettype;
        this.req_domain = req_domain;
        this.req_httpcode = req_httpcode;
        this.errdetail = errdetail;
        this.playtype = playtype;
        this.liveid = liveid;
        this.livename = livename;
        this.video_id = video_id;
        this.index_id = index_id;
        this.playhist = playhist;
        this.apiname = apiname;
    }





}
