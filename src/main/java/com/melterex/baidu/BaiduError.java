/*
 * Turns integer error codes from a remote file-storage and sharing API into Chinese user-facing
 * messages, through two separate static lookups: one for general API codes and one for
 * share-related codes. Both are pure switches with no shared state, so they can be called in any
 * order from any thread. A code with no matching label yields a formatted unknown-error text that
 * contains the number. A few share codes are also exposed as named constants for callers that
 * compare against them.
 */
package com.melterex.baidu;

/**
 * Holds only static members, so there is nothing to instantiate.
 */
public final class BaiduError {
    /**
     * Returns a message for a general API code by direct lookup. The label order has no effect
     * because every label returns at once. For example, 205 falls through the grouped labels to
     * the system-error text, while 12345 matches no label and gives "未知错误: 12345".
     */
    public static String GetAPIErrMsg(int errCode)
    {
        switch (errCode)
        {
            case 0:                     return "成功";
            case -1:                    return "用户名和密码验证失败";
            case -2:	                return "备用";
            case -3:	                return "用户未激活";
            case -4:	                return "COOKIE中未找到host_key&user_key（或BDUSS）";
            case -5:	                return "host_key和user_key无效";
            case -6:	                return "bduss无效";
            case 1:	                    return "服务器错误 ";
            // Labels 14 and 201 to 205 have no statements of their own, so each falls through to
            // the shared message on 205.
            case 14:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:	                return "系统错误";
            case 2:	                    return "该文件夹不可以移动";
            case 3:	                    return "一次操作文件不可超过100个";
            case 6:	                    return "备用";
            case 4:	                    return "新文件名错误";
            case 5:	                    return "目标目录非法 ";
            case 7:	                    return "NS非法或无权访问";
            case 8:	                    return "ID非法或无权访问";
            case 9:	                    return "申请key失败 ";
            case 10:	                    return "创建文件的superfile失败";
            case 11:	                    return "user_id(或user_name)非法或不存在";
            case 13:	                    return "此目录无法共享 ";
            case 12:	                    return "批量处理未全部成功";
            case -7:	                    return "文件或目录名错误或无权访问";
            case -8:	                    return "该目录下已存在此文件";
            case -9:	                    return "文件被所有者删除，操作失败";
            case 211:                   return "无权操作或被封禁 ";
            case -10:	                    return "网盘空间已满"; // 网盘空间已满,剩余容量不足
            case -11:	                    return "父目录不存在"; // 父目录不存在
            case -12:	                    return "设备尚未注册";
            case -13:	                    return "设备已经被绑定"; // 重复绑定设备
            case -14:	                    return "帐号已经初始化";
            case 301:	                    return "其他请求出错";
            case 404:	                    return "秒传md5不匹配 rapidupload 错误码";    // rapidupload 失败
            case 7001:	                    return "已经没有体验次数了，明天再来吧";
            case 31075:                 return "一次支持操作999个，减点试试吧";
            case 31080:                 return "我们的服务器出错了，稍候试试吧";
            case 31182:	                return "解压缩失败31182";
            case 31189:	                return "压缩包已损坏";
            case 31116:	                return "你的空间不足了哟，赶紧购买空间吧";

            case 600:	                    return "json解析出错";
            case 601:	                    return "exception抛出异常";
            case 617:	                    return "getFilelist其他错误";
            case 618:	                    return "请求curl返回失败";
            case 619:	                    return "pcs返回错误码";
            case 103:	                    return "提取码错误";
            case 104:	                    return "验证cookie无效";
            case 406:	                    return "秒传创建文件失败 rapidupload 错误码";    //秒传失败
            case 407:	                    return "fileModify接口返回错误，未返回requestid rapidupload 错误码";
            case 501:	                    return "获取的LIST格式非法";
            case 31021:                 return "网络连接失败，请检查网络或稍候再试";
            case 31034:                 return "任务超时";
            case -21:	                    return "预置文件无法进行相关操作";
            case -22:	                    return "被分享的文件无法重命名，移动等操作";
            case -23:	                    return "数据库操作失败，请联系netdisk管理员";
            case -26:                   return "邀请码失效";
            case -24:                   return "要取消的文件列表中含有不允许取消public的文件。";
            // Sitting in the middle of the switch does not change how default works: it is taken
            // only when no label matches, so -25 below is still reached normally.
            default:                    return String.format("未知错误: %d", errCode);
            case -25:	                    return "非公测用户";
        }
    }
    /**
     * Uses a code space separate from GetAPIErrMsg, and the same number can mean different things
     * in the two. For example, 2 gives a parameter error here but a cannot-move-folder message
     * there. Callers must choose the method that matches where the code came from. Unmatched codes
     * are formatted without a space after the colon.
     */
    public static String GetShareErroMsg(int errCode)
    {
        switch (errCode)
        {
            case 0:                             return "成功";
            case 2:	            return "参数错误";
            case 3:	            return "未登录或帐号无效";
            case 4:	            return "存储好像出问题了，请稍候再试";
            case -33:	        return "你的空间不足了哟，赶紧购买空间吧";
            case -17:	        return "文件分享超过限制";
            case -32:	        return "一次支持操作10000个，减点试试吧";
            case -15:	            return "对不起，邮件分享每天限制20封，你今天已经分享完，请明天再来分享吧！"; // 邮件分享
            case -14:	            return "对不起，短信分享每天限制20条，你今天已经分享完，请明天再来分享吧！";    // 短信分享
            case -16:	        return "对不起，该文件已经限制分享!";
            case -6:	        return "请重新登录";
            case -10:           return "分享外链已经达到最大上限100000条，不能再次分享";
            case -12:	        return "连接服务器失败，登录后下载或者过会再试。";
            case -20:	        return "下载文件太多";
            case 108:	        return "文件名有敏感词，优化一下吧";
            case 110:	        return "分享次数超出限制，可以到“我的分享”中查看已分享的文件链接";
            case -70:	        return "你分享的文件中包含病毒或疑似病毒，为了你和他人的数据安全，换个文件分享吧";
            case 115:           return "该文件禁止分享";
            case -1002:         return "无效的分享地址";
            case -1001:         return "链接地址无效";
            case -1:            return "由于您分享了违反相关法律法规的文件，分享功能已被禁用，之前分享出去的文件不受影响。";
            case 12:            return "保存失败，文件数量超出限制";
            case 114:           return "当前任务不存在，保存失败";
            // As in GetAPIErrMsg, this mid-switch default only catches codes that no label
            // matches, so the cases after it still work.
            default:            return String.format("未知错误:%d", errCode);
            case -30:           return "文件已存在";
            case -31:           return "文件保存失败";
            case -9:            return "下载分享达到最大上限";
            case -8:	        return "该分享已经过期"; // 分享已经过期
            case 100:	        return "页面不存在";
            case -7:	        return "该分享已删除或已取消";
            case -11:           return "验证cookie无效";
            case -5:	        return "host_key和user_key无效";
            case -4:            return "登录信息有误，请重新登录试试";
            case -3:	        return "文件不存在";
            case -2:	        return "用户不存在"; // 用户不存在
            case -999:          return "常量设置不正确";
            case -997:          return "该链接已失效";
            case 1004:          return "链接地址无效或网络错误";
            case -50001:        return "验证码错误";
            case -50002:        return "JSON解析失败";
            // -1003 has no statement of its own and falls through to the -104 message. -103
            // returns almost the same text, differing only by a trailing full stop.
            case -1003:
            case -104:          return "获取下载地址超时或失败";
            case -101:          return "提取密码无效";
            case -103:          return "获取下载地址超时或失败。";
            case -102:          return "获取验证码失败";
        }
    }
    /**
     * These four values match labels in GetShareErroMsg, so passing them there returns that
     * method's messages.
     */
    public static final int ERROR_URL_NOT_EXISTS = -1001;
    public static final int ERROR_SHARE_NOT_EXISTS = -1002;
    public static final int ERROR_INPUT_VCODE = -50001;
    public static final int ERROR_JSON_DATA = -50002;
    public static final int ERROR_PASSWORD = -9;
    /**
     * No label in either method matches this value, so both return it through their formatted
     * default text.
     */
    public static final int ERROR_UNKNOWN = -1000000;
}
