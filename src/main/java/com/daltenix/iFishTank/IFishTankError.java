/*
 * Integer result codes: zero means success, and each failure kind has its own negative value, from
 * -1 for an unknown error down to -9 for a server-side error.
 */
package com.daltenix.iFishTank;

public class IFishTankError {
    /** 成功 */
    public final static int SUCCESS = 0;
    /** 未知错误 */
    public final static int ERR_UNKNOW = -1;
    /** 鉴权错误 */
    public final static int ERR_AUTH_FAIL = -2; 
    /** 超时错误 */
    public final static int ERR_TIMEOUT	= -3;  
    /** 数据格式错误 */
    public final static int ERR_DATA_FORMAT = -4;
    /** 发送失败 */
    public final static int ERR_SEND_FAIL = -5;    
    /** 参数错误 */
    public final static int ERR_PARAM_ERROR = -6;
    /** 缺少参数 */
    public final static int ERR_PARAM_MISSING = -7;
    /** 未知用户 */
    public final static int ERR_UNKNOW_USER = -8;
    /** 服务器端内部错误 */
    public final static int ERR_SERVER = -9;	
}
