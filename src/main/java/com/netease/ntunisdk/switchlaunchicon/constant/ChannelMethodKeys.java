/*
 * Defines the string keys, numeric codes and message texts used when calling and answering channel
 * methods: request parameter names, result and device-info keys, launch-icon config keys, response
 * codes, method names and result tags. Every field is a constant, because interface fields are
 * implicitly public static final, and the nested interfaces only group them by purpose.
 */
package com.netease.ntunisdk.switchlaunchicon.constant;

public interface ChannelMethodKeys {

    // 渠道参数
    String channel = "channel";
    String methodId = "methodId";

    // 返回结果的keys
    interface ResultKeys {
        /**
         * Has the same text as ResultTagKeys.resultKey, so either constant produces the same JSON
         * key.
         */
        String result = "result";
    }
    // 返回设备信息的keys
    interface DeviceInfoKeys {
        String deviceBrand = "brand";          // 设备品牌
        String deviceModel = "model";          // 设备型号
        String systemApiVersion = "systemApiVersion";  // 系统API版本
        String isEmulator = "isEmulator";          // 是否是模拟器
    }

    /**
     * Names of the entries in a launch-icon configuration; the comments on each key give the
     * meaning of its value.
     */
    interface LaunchIconConfigKeys {
        String iconName = "iconName";              // 图标名称
        String executeWhenExit = "executeWhenExit";       // 退出时执行
        String executeWhenBackground = "executeWhenBackground"; // 后台时执行
        String delayTime = "delayTime";              // 延迟时间
        String enableDelayBrands = "enableDelayBrands";       // 启用延迟模式的品牌
        String modelBlacklist = "modelBlacklist";          // 排除延迟模式的机型名单
    }

    /**
     * Holds two parallel sets of codes: respCode/errorCode with the *Code values, and the status*
     * values listed below.
     */
    interface ResponseCodeKeys {
        String respCode = "respCode";
        String respMsg = "respMsg";
        String errorCode = "errorCode";
        String errorMsg = "errorMsg";
        /**
         * successCode, failCode, paramErrorCode and unknownErrorCode have the same numbers as
         * statusSuccess, statusFail, statusParamError and statusUnknownError.
         */
        int successCode = 0;
        int failCode = 1;
        int paramErrorCode = 2;
        int unknownErrorCode = 999;
        String successMessage = "success";
        String methodNotFoundMessage = "method does not exist";
        /**
         * paramErrorMessage and exceptionMessage end in a colon and space, ready to have a detail
         * appended.
         */
        String paramErrorMessage = "parameter error, please check: ";
        String exceptionMessage = "exception: ";
        // ========== 状态码 status ==========
        // status: 0=成功, 1=失败, 2=参数错误, 3=异常, 999=未知错误
        int statusSuccess = 0;
        int statusFail = 1;
        int statusParamError = 2;
        /**
         * Only the status set has a separate exception code (3); the *Code set has no value for
         * it.
         */
        int statusException = 3;
        int statusUnknownError = 999;
        // ========== 消息文本 ==========
        String successText = "success";
        String exceptionText = "exception: ";
        String invalidIconNameText = "invalid iconName";
        String unsupportedDeviceText = "unsupported device";
        String aliasParseErrorText = "failed to parse alias";
    }

    /**
     * Method names a caller passes under the methodId key to choose an operation.
     */
    interface MethodNameKeys {
        String switchIconMethod = "switchIcon";
        String getCurrentLaunchIconInfoMethod = "getCurrentLaunchIconInfo";
        String getAllLaunchIconInfoMethod = "getAllLaunchIconInfo";
        String getDeviceInfoMethod = "getDeviceInfo";
        String isSupportedMethod = "isSupported";  // 设备支持检测
        String cancelDelayMissionMethod = "cancelDelayMission";  // 取消延迟任务
        String checkAppExitAfterIconChangeMethod = "checkAppExitAfterIconChange";  // 检查图标切换后应用是否退出
    }
    /**
     * Keys for tagging a result; defaultCloneKey is defaultKey with the suffix "_clone".
     */
    interface ResultTagKeys {
        String resultKey = "result";
        String defaultKey = "default";
        String defaultCloneKey = "default_clone";
    }
}
