/*
 * Defines the fixed set of response codes and default messages, each constant pairing a numeric
 * code with a Chinese text that Lombok's @Getter exposes as getCode and getMessage. Every
 * constant's code is distinct, so a code identifies exactly one constant.
 */
package com.dradatro.training.common.result;

import lombok.Getter;

/**
 * 响应状态码枚举
 * <p>Codes below 1000 mirror HTTP statuses. Business codes are grouped in blocks of one hundred
 * per area, so a new code belongs in its area's block.
 */
@Getter
public enum ResultCode {

    // ========== 成功 ==========
    SUCCESS(200, "操作成功"),

    // ========== 客户端错误 (4xx) ==========
    BAD_REQUEST(400, "请求参数错误"),
    UNAUTHORIZED(401, "未登录或登录已过期"),
    FORBIDDEN(403, "没有操作权限"),
    NOT_FOUND(404, "资源不存在"),
    METHOD_NOT_ALLOWED(405, "请求方法不允许"),

    // ========== 服务端错误 (5xx) ==========
    INTERNAL_ERROR(500, "服务器内部错误"),
    SERVICE_UNAVAILABLE(503, "服务暂不可用"),

    // ========== 业务错误码 ==========
    // 用户相关 (1000-1099)
    USER_NOT_FOUND(1001, "用户不存在"),
    USER_DISABLED(1002, "用户已被禁用"),
    PASSWORD_ERROR(1003, "密码错误"),
    USER_EXISTS(1004, "用户已存在"),
    PHONE_EXISTS(1005, "手机号已存在"),
    LECTURER_NOT_FOUND(1006, "讲师不存在"),
    LECTURER_EXISTS(1007, "该用户已是讲师"),
    LECTURER_LEVEL_NOT_FOUND(1008, "讲师级别不存在"),
    LECTURER_LEVEL_EXISTS(1009, "讲师级别已存在"),
    /**
     * The REFERENCED codes here and in the knowledge and exam blocks signal a refused delete of an
     * entry still in use; DATA_REFERENCED is the general form.
     */
    LECTURER_LEVEL_REFERENCED(1010, "讲师级别已被引用，无法删除"),

    // 认证相关 (1100-1199)
    TOKEN_INVALID(1101, "Token无效"),
    TOKEN_EXPIRED(1102, "Token已过期"),
    WECHAT_AUTH_FAILED(1103, "企业微信认证失败"),

    // 知识库相关 (1200-1299)
    KNOWLEDGE_NOT_FOUND(1201, "知识不存在"),
    CATEGORY_NOT_FOUND(1202, "分类不存在"),
    KNOWLEDGE_REFERENCED(1203, "知识已被引用，无法删除"),

    // 考试相关 (1300-1399)
    QUESTION_NOT_FOUND(1301, "题目不存在"),
    PAPER_NOT_FOUND(1302, "试卷不存在"),
    EXAM_NOT_FOUND(1303, "考试不存在"),
    EXAM_NOT_STARTED(1304, "考试未开始"),
    EXAM_ENDED(1305, "考试已结束"),
    EXAM_ATTEMPTS_EXCEEDED(1306, "考试次数已用完"),
    PAPER_REFERENCED(1307, "试卷已被引用，无法删除"),
    QUESTION_REFERENCED(1308, "题目已被引用，无法删除"),
    EXAM_RECORD_NOT_FOUND(1309, "考试记录不存在"),
    EXAM_ALREADY_SUBMITTED(1310, "考试已提交"),
    EXAM_TIMEOUT(1311, "考试已超时"),

    // 培训计划相关 (1400-1499)
    PLAN_NOT_FOUND(1401, "培训计划不存在"),

    // 文件相关 (1500-1599)
    FILE_UPLOAD_FAILED(1501, "文件上传失败"),
    /**
     * The local file service raises FILE_UPLOAD_FAILED for empty files, blank names, a folder
     * resolving outside the upload root, and directory or write failures, and the next two codes
     * for a disallowed suffix or an oversized file.
     */
    FILE_TYPE_NOT_ALLOWED(1502, "文件类型不允许"),
    FILE_SIZE_EXCEEDED(1503, "文件大小超出限制"),
    FILE_NOT_FOUND(1504, "文件不存在"),

    // 数据相关 (1600-1699)
    DATA_NOT_FOUND(1601, "数据不存在"),
    DATA_EXISTS(1602, "数据已存在"),
    DATA_REFERENCED(1603, "数据已被引用，无法操作");

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
