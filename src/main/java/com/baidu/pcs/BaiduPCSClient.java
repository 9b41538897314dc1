package com.baidu.pcs;

/**
 * The public face of the storage SDK; every call is BaiduPCSClientBase's.
 */
public class BaiduPCSClient extends BaiduPCSClientBase {
}
